/*
 * Builds the form for a new attractor on top of an AttractorBuilder, stacked as sections: a
 * location row, the awareness and influence settings, the behavior settings, and a Create button,
 * with separators between them. updateFromProps copies the builder's values into the widgets and
 * shows or hides rows according to the chosen awareness and behavior. updateToProps writes every
 * widget value back, hidden or not. Rooms and wait-time edits reach the panel through their own
 * listeners rather than through initValueField.
 */
package merlin.mv.gui;

import java.util.Observable;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.builders.AttractorBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactCurvePnl;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;

public class NewAttractorPanel extends APropEditPanel<AttractorBuilder> {

    private static final long serialVersionUID = 1L;

    /**
     * Shown only when the attractor needs a location; hidden together with d_locSep.
     */
    private final guiPanel d_locPnl;
    private final JSeparator d_locSep;

    private final guiComboBox<Attractor.Awareness> d_awarenessCB;

    private final guiLabel d_radiusLbl;
    private final MerlinUDF d_radiusFld, d_influenceFld;

    private final MerlinComboBox<Behavior> d_behaviorsCB;

    private final guiLabel d_waitTimeLbl;
    private final CompactCurvePnl d_waitTimeFld;
    private final guiLabel d_waitRadiusLbl;
    private final MerlinUDF d_waitRadiusFld;
    private final guiLabel d_roomsLbl;
    private final RoomChooser d_roomsChooser;

    /**
     * Creates every widget first, then lays them into three grids, then adds the sections in their
     * display order.
     */
    public NewAttractorPanel(MerlinData md) {
        super(Attractor.INFLUENCE_RADIUS, Attractor.BEHAVIOR, Attractor.WAIT_TIME, Attractor.WAIT_RADIUS,
            Attractor.INFLUENCE, Attractor.AWARENESS);

        // Each label takes a display text and a tooltip text.
        BiFunction<String, String, guiLabel> lbl = (desc, tt) -> guiUtil.lbl(desc, tt);

        // Each awareness value is presented as an HTML-encoded pair of its name and description.
        d_awarenessCB = initComboBox(
            guiUtil.newCombo(awareness -> new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name), guiUtil.encodeToHtmlLabel(awareness.desc)), Attractor.Awareness.values()));
        d_radiusLbl = lbl.apply(Intl.intl("Influence Radius:"),
            Intl.intl("The maximum distance at which the attractor will influence occupants."));
        d_radiusFld = initValueField(new MerlinUDF(0, DoubleVR.above(0., true)));
        d_radiusFld.setColumns(8);
        d_influenceFld = initValueField(new MerlinUDF(10, DoubleVR.above(0., true)));
        d_influenceFld.setColumns(8);
        d_roomsLbl = lbl.apply(Intl.intl("Rooms:"),
            Intl.intl("The rooms in which an occupant is aware of the attractor."));
        d_roomsChooser = new RoomChooser(md);
        // The room chooser reports edits through an "edit" property change, and only a true new
        // value marks the panel as modified.
        d_roomsChooser.addPropertyChangeListener("edit", e -> {
            if ((boolean)e.getNewValue())
                componentModified(d_roomsChooser, true);
        });

        d_behaviorsCB = initComboBox(new AttractorBehaviorChooser(md));
        // Wait time is a curve panel whose values are in seconds, and it starts at 1.
        d_waitTimeFld = new CompactCurvePnl(Intl.intl("Wait Time"), 1, UnitDoubleVR.above(0., SI.SECOND, true));
        d_waitTimeLbl = lbl.apply(Intl.intl("Wait Time:"), Intl.intl("The amount of time to wait at the attractor."));
        d_waitRadiusFld = initValueField(new MerlinUDF(0, DoubleVR.above(0., false)));
        d_waitRadiusFld.setColumns(8);
        d_waitRadiusLbl = guiUtil.lbl(Intl.intl("Wait Area Radius:"),
            Intl.intl("Defines the radius of the wait area for the attractor."));

        GridBagHelper gb;

        d_locPnl = new guiPanel();
        gb = new GridBagHelper(d_locPnl);
        // Writing the location passes the room, the normal and the point converted to
        // Geometry.LENGTH_UNIT to setLocation; reading wraps LOCATION back into a UnitPoint3D in
        // that same unit.
        gb.addRow(new Object[] { Intl.intl("Location:"),
            new RoomLocPanel<>((props, room, normal, loc) -> props.setLocation(room, normal, loc.getPoint3dValue(Geometry.LENGTH_UNIT)),
                props -> new UnitPoint3D(props.get(Attractor.LOCATION), Geometry.LENGTH_UNIT), Attractor.LOCATION) });

        guiPanel propsPnl = new guiPanel();
        gb = new GridBagHelper(propsPnl);
        gb.rowSpace = 1;
        gb.addRow(new Object[] { lbl.apply(Intl.intl("Awareness:"),
            Intl.intl("Defines how an occupant becomes aware of the attractor.")), d_awarenessCB, 1.0 });
        gb.addRow(new Object[] { d_radiusLbl, d_radiusFld, 1.0 });
        gb.addRow(new Object[] { d_roomsLbl, d_roomsChooser, 1.0 });
        // The leading html tag makes the br tags in the tooltip act as line breaks.
        gb.addRow(new Object[] { lbl.apply(Intl.intl("Influence:"),
            "<html>" + Intl.intl("The influence of this attractor. This is multiplied by an<br>" +
                "occupant's susceptibility to attractors to create a probability<br>" +
                "that this attractor will influence the occupant.")),
            d_influenceFld, 1.0 });
        guiPanel behaviorPnl = new guiPanel();
        gb = new GridBagHelper(behaviorPnl);
        gb.rowSpace = 1;
        guiLabel behaviorLbl = lbl.apply(Intl.intl("Behavior:"),
            Intl.intl("The behavior that occupants will use when influenced by this attractor."));
        gb.addRow(new Object[] { behaviorLbl, d_behaviorsCB, 1.0 });
        gb.addRow(new Object[] { d_waitRadiusLbl, d_waitRadiusFld, 1.0 });
        gb.addRow(new Object[] { d_waitTimeLbl, d_waitTimeFld, 1.0 });

        addSection(d_locPnl);
        // This separator is kept so it can be hidden along with the location panel.
        d_locSep = addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(behaviorPnl);
        addSeparator();
        addSection(new CreatePanel());

        // Wait-time edits go straight to the update command, because the curve panel is not
        // registered through initValueField.
        d_waitTimeFld.addValueListener(e -> getUpdateToCommand().updateProp(d_waitTimeFld, true));
    }

    @Override
    protected void updateFromProps(AttractorBuilder props) {
        d_awarenessCB.setSelectedItem(props.get(Attractor.AWARENESS));

        boolean locVis = Attractor.requiresLocation(props);
        d_locPnl.setVisible(locVis);
        d_locSep.setVisible(locVis);

        // The radius row is shown only for line-of-sight awareness.
        boolean radiusVis = (props.get(Attractor.AWARENESS) == Attractor.Awareness.LINE_OF_SIGHT);
        d_radiusLbl.setVisible(radiusVis);
        d_radiusFld.setVisible(radiusVis);
        // Values are loaded even into hidden fields, so updateToProps writes them back unchanged.
        d_radiusFld.setValue(props.get(Attractor.INFLUENCE_RADIUS));
        d_influenceFld.setValue(props.get(Attractor.INFLUENCE));
        d_behaviorsCB.setSelectedItem(props.get(Attractor.BEHAVIOR));
        // The wait radius and wait time rows are shown only for the wait-at-attractor behavior.
        boolean waitTimeVis = (props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        d_waitRadiusLbl.setVisible(waitTimeVis);
        d_waitRadiusFld.setVisible(waitTimeVis);
        d_waitRadiusFld.setValue(props.get(Attractor.WAIT_RADIUS));
        d_waitTimeLbl.setVisible(waitTimeVis);
        d_waitTimeFld.setVisible(waitTimeVis);
        d_waitTimeFld.setValue(props.get(Attractor.WAIT_TIME));
        d_roomsChooser.setObjs(props.get(Attractor.ROOMS));
        // The rooms row is shown only for room-based awareness.
        boolean roomsVis = (props.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS);
        d_roomsLbl.setVisible(roomsVis);
        d_roomsChooser.setVisible(roomsVis);
    }

    @Override
    protected void updateToProps(AttractorBuilder props) {
        props.set(Attractor.AWARENESS, d_awarenessCB.getSelectedItem());
        props.set(Attractor.INFLUENCE_RADIUS, d_radiusFld.getValue());
        props.set(Attractor.INFLUENCE, d_influenceFld.getValue());
        props.set(Attractor.BEHAVIOR, d_behaviorsCB.getSelectedItem());
        props.set(Attractor.WAIT_RADIUS, d_waitRadiusFld.getValue());
        props.set(Attractor.WAIT_TIME, d_waitTimeFld.getValue());
        props.set(Attractor.ROOMS, d_roomsChooser.getObjs());
    }

    /**
     * Holds the Create button, which hands the builder's create call the triggering component.
     */
    private static class CreatePanel extends APropEditPanel<AttractorBuilder> {
        private static final long serialVersionUID = 1L;

        private final JButton d_createBtn = initButton(new JButton(Intl.intl("Create")), (c, hardValidate) -> {
            // If validation fails, nothing is created.
            if (!validateData(hardValidate, hardValidate))
                return;
            props().create(c);
        });

        public CreatePanel() {
            add(d_createBtn);
        }

        @Override
        public void update(Observable o, Object arg) {
            // On any observed change, the button's enabled state follows the builder's validity.
            d_createBtn.setEnabled(props().isValid());
        }
    }
}
