/*
 * Builds the form for a new corridor on top of a CorridorBuilder, in either one-point or two-point
 * mode. The constructor collects the section panels into a list, using null entries as separator
 * markers, and then adds them in order. One-point mode gets a single location and a termination
 * choice, while two-point mode gets a start and an end location; caller-supplied panels go after
 * the width section. Each inner panel copies values between its widgets and the builder, and
 * Create calls the builder's finish. Termination criteria are described by ITermInfo objects, each
 * pairing a criterion class with an input component and converting between the two.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class NewCorridorPanel<T extends CorridorBuilder> extends APropEditPanel<T> {

    private static final long serialVersionUID = 77256124568028896L;

    /**
     * Set once in the constructor; it decides which location and termination sections are built.
     */
    private CorridorBuilder.Mode d_mode;

    public NewCorridorPanel(CorridorBuilder.Mode mode, List<? extends APropEditPanel<T>> addnlPanels,
        List<? extends ITermInfo> termInfos) {

        super();

        d_mode = mode;

        List<APropEditPanel<T>> panels = new ArrayList<>();
        // One-point mode uses plain X/Y/Z labels, while two-point mode numbers the start and end
        // coordinates.
        if (d_mode == CorridorBuilder.Mode.ONE_POINT) {
            panels.add(new Loc1Panel());
        } else {
            panels.add(new Loc1Panel(Intl.intl("X1"), Intl.intl("Y1"), Intl.intl("Z1")));
            panels.add(new Loc2Panel());
        }
        // A null entry stands for a separator in the loop below.
        panels.add(null);
        panels.add(new WidthPanel());
        // Every extra panel is preceded by its own separator.
        for (APropEditPanel<T> addPanel : addnlPanels) {
            panels.add(null);
            panels.add(addPanel);
        }
        if (d_mode == CorridorBuilder.Mode.ONE_POINT) {
            panels.add(null);
            panels.add(new TerminationPanel(termInfos));
        }
        panels.add(null);
        panels.add(new CreatePanel());

        for (APropEditPanel<T> pnl : panels) {
            if (pnl == null) 
                addSeparator();
            else
                addSection(pnl);
        }
    }

    /**
     * Registers for VALIDITY_CHANGES so the button is enabled whenever the builder is valid; it
     * writes nothing back to the builder.
     */
    private class CreatePanel extends APropEditPanel<T> {
        private static final long serialVersionUID = -2778841604605314061L;

        private final JButton d_createButton = new JButton(Intl.intl("Create"));

        public CreatePanel() {
            super(CorridorBuilder.VALIDITY_CHANGES);
            d_createButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // finish receives the button, the component that triggered it.
                    props().finish(d_createButton);
                }
            });
            add(d_createButton);
        }

        @Override
        public void updateFromProps(T props) {
            d_createButton.setEnabled(props.isValid());
        }

        @Override
        public void updateToProps(T props) {
            // Nothing to do here.
        }
    }

    /**
     * Null passes through, and coordinates are read as Geometry.LENGTH_UNIT in both directions.
     */
    private static UnitPoint3D convert(Point3d p) {
        return (p == null) ? null : new UnitPoint3D(p.x, p.y, p.z, Geometry.LENGTH_UNIT);
    }
    
    private static Point3d convert(UnitPoint3D p) {
        return p == null ? null : p.getValue(Geometry.LENGTH_UNIT);
    }

    /**
     * Edits point 0 of the builder, which is the only location in one-point mode and the start in
     * two-point mode.
     */
    private class Loc1Panel extends LocationPanel<T> {
        private static final long serialVersionUID = -3100574267636535930L;

        public Loc1Panel() {
            this(Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"));
        }

        public Loc1Panel(String x, String y, String z) {
            super(x, y, z, new Object[] { CorridorBuilder.POINT_SET });
        }

        @Override
        public void updateFromProps(T props) {
            // When the builder has no point 0 yet, the fields keep what they show.
            UnitPoint3D loc = convert(props.getPoint(0));
            if (loc != null)
                setValue(loc);
        }

        @Override
        public void updateToProps(T props) {
            props.setPoint(0, convert(getValue()), true);
        }
    }

    /**
     * Edits the end location, which is stored at point index 2, not 1.
     */
    private class Loc2Panel extends LocationPanel<T> {
        private static final long serialVersionUID = -7287101301568951894L;

        public Loc2Panel() {
            super(Intl.intl("X2"), Intl.intl("Y2"), Intl.intl("Z2"), new Object[] { CorridorBuilder.POINT_SET });
        }

        @Override
        public void updateFromProps(T props) {
            // Only built in two-point mode, which the asserts check.
            assert props.getMode() == CorridorBuilder.Mode.TWO_POINT;
            UnitPoint3D loc = convert(props.getPoint(2));
            if (loc != null)
                setValue(loc);
        }

        @Override
        public void updateToProps(T props) {
            assert props.getMode() == CorridorBuilder.Mode.TWO_POINT;
            UnitPoint3D p2 = getValue();
            props.setPoint(2, convert(p2), true);
        }
    }

    private class WidthPanel extends APropEditPanel<T> {
        private static final long serialVersionUID = 2533143350567124026L;

        /**
         * The width starts at 48 inches; the two door fields start at 1 inch but are switched to
         * DOOR_STAIR_WIDTH in the constructor.
         */
        private final guiUnitDoubleField d_width = initValueField(new MerlinUDF(48., NonSI.INCH));
        private final guiUnitDoubleField d_door1Width = initValueField(new MerlinUDF(1., NonSI.INCH));
        private final guiUnitDoubleField d_door2Width;

        public WidthPanel() {
            super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.DOOR1_WIDTH_CHANGED, CorridorBuilder.DOOR2_WIDTH_CHANGED);

            // Registers DOOR_STAIR_WIDTH as an aliased value labelled "WIDTH" and then selects it,
            // so each door defaults to that alias.
            d_door1Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] { Intl.intl("WIDTH"), "" });
            d_door1Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
            
            d_door2Width = initValueField(new MerlinUDF(1., NonSI.INCH));
            d_door2Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] { Intl.intl("WIDTH"), "" });
            d_door2Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);

            d_width.setColumns(9);
            d_door1Width.setColumns(9);
            d_door2Width.setColumns(9);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(new Object[] { Intl.intl("Width:"), d_width });
            gb.addRow(new Object[] { Intl.intl("Door1 Width:"), d_door1Width });
            gb.addRow(new Object[] { Intl.intl("Door2 Width:"), d_door2Width });
        }

        @Override
        protected void updateToProps(T props) {
            // The three width setters are bracketed by pause and resume on the builder so they are
            // applied as one group.
            props.pause();
            props.setWidth((UnitDouble) d_width.getValue());
            props.setDoor1Width((UnitDouble) d_door1Width.getValue());
            props.setDoor2Width((UnitDouble) d_door2Width.getValue());
            props.resume();
        }

        @Override
        protected void updateFromProps(T props) {
            d_width.setValue(props.getWidth());
            d_door1Width.setValue(props.getDoor1Width());
            d_door2Width.setValue(props.getDoor2Width());
        }

    }

    /**
     * Used to store information for the display and processing of a corridor termination criteria
     */
    protected static abstract class ATermInfo<T extends CorridorUtil.ITermCriteria, CompT extends JComponent> implements ITermInfo<T, CompT> {

        /**
         * The criterion class this entry handles; updateFromProps matches the builder's current
         * criterion against it.
         */
        private final Class<T> d_type;
        private final CompT d_component;
        private final String d_desc;

        public ATermInfo(Class<T> type, CompT component, String desc) {
            d_type = type;
            d_component = component;
            d_desc = desc;
        }

        @Override
        public Class<T> getType() {
            return d_type;
        }

        @Override
        public CompT getComponent() {
            return d_component;
        }

        @Override
        public String getDesc() {
            return d_desc;
        }
    }

    /**
     * Total rise defaults to 3 m; save converts the field to Geometry.LENGTH_UNIT before building
     * the criterion, and load reads d_rise back in that unit.
     */
    protected static class RiseTerm extends ATermInfo<CorridorUtil.RiseTermCrit, guiUnitDoubleField> {
        public RiseTerm() {
            super(CorridorUtil.RiseTermCrit.class, new MerlinUDF(3., DoubleVR.above(0., false), SI.METER),
                Intl.intl("Total Rise:"));
            getComponent().setColumns(6);
        }

        @Override
        public CorridorUtil.RiseTermCrit save(NewCorridorPanel<?> pnl) {
            return new CorridorUtil.RiseTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
        }

        @Override
        public void load(CorridorUtil.RiseTermCrit crit) {
            getComponent().setValue(new UnitDouble(crit.d_rise, Geometry.LENGTH_UNIT));
        }
    }

    /**
     * Total run works the same way as rise, with a 5 m default, and maps to d_maxRun.
     */
    protected static class RunTerm extends ATermInfo<CorridorUtil.RunTermCrit, guiUnitDoubleField> {
        public RunTerm() {
            super(CorridorUtil.RunTermCrit.class, new MerlinUDF(5., DoubleVR.above(0., false), SI.METER),
                Intl.intl("Total Run:"));
            getComponent().setColumns(6);
        }

        @Override
        public CorridorUtil.RunTermCrit save(NewCorridorPanel<?> pnl) {
            return new CorridorUtil.RunTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
        }

        @Override
        public void load(CorridorUtil.RunTermCrit crit) {
            getComponent().setValue(new UnitDouble(crit.d_maxRun, Geometry.LENGTH_UNIT));
        }
    }

    /**
     * Total length defaults to 5 m and maps to d_maxLength.
     */
    protected static class LengthTerm extends ATermInfo<CorridorUtil.LengthTermCrit, guiUnitDoubleField> {
        public LengthTerm() {
            super(CorridorUtil.LengthTermCrit.class, new MerlinUDF(5., DoubleVR.above(0., false), SI.METER),
                Intl.intl("Total Length:"));
            getComponent().setColumns(6);
        }

        @Override
        public CorridorUtil.LengthTermCrit save(NewCorridorPanel<?> pnl) {
            return new CorridorUtil.LengthTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
        }

        @Override
        public void load(CorridorUtil.LengthTermCrit crit) {
            getComponent().setValue(new UnitDouble(crit.d_maxLength, Geometry.LENGTH_UNIT));
        }
    }

    /**
     * Each call builds new entries, each with its own input field, in the order run, rise, length.
     */
    protected List<ATermInfo<? extends CorridorUtil.ITermCriteria, guiUnitDoubleField>> getTermInfos() {
        return Arrays.asList(new ATermInfo[] { new RunTerm(), new RiseTerm(), new LengthTerm() });
    }

    private class TerminationPanel extends APropEditPanel<T> {
        private static final long serialVersionUID = 5191817556612448019L;

        private final List<? extends ITermInfo> d_termInfos;
        private final List<guiRadioButton> d_rButtons;

        public TerminationPanel(List<? extends ITermInfo> termInfos) {
            super(CorridorBuilder.TERM_CRITERIA_CHANGED);

            d_termInfos = termInfos;
            d_rButtons = new ArrayList<>(termInfos.size());
            for (ITermInfo ti : termInfos) {
                // Each entry gets a radio button labelled with its description, which is linked to
                // that entry's component.
                guiRadioButton btn = initButton(new guiRadioButton(ti.getDesc()));
                d_rButtons.add(btn);
                LinkStatus.link(btn, ti.getComponent());
                // Value-field components are registered so that editing them is tracked like the
                // panel's other fields.
                if (ti.getComponent() instanceof guiValueField)
                    initValueField((guiValueField)ti.getComponent());
            }
            // The group makes the buttons mutually exclusive; the first one starts selected, so
            // the list must not be empty.
            new guiButtonGroup(d_rButtons.toArray(new guiRadioButton[d_rButtons.size()]));
            d_rButtons.get(0).setSelected(true);

            // Lay the radio buttons and their fields out in a roughly square grid, filling each row in turn
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            // With 3 entries, numRows = ceil(sqrt 3) = 2 and numCols = ceil(3 / 2) = 2, so row 0
            // holds entries 0 and 1 and row 1 holds entry 2.
            int numRows = (int)Math.ceil(Math.sqrt(d_termInfos.size()));
            int numCols = (int)Math.ceil(d_termInfos.size() / (double)numRows);
            assert numRows * numCols >= d_termInfos.size();
            int remaining = d_termInfos.size();
            for (int row = 0; row < numRows; ++row) {
                int offset = d_termInfos.size() - remaining;
                int count = Math.min(remaining, numCols);
                for (int col = 0; col < count; ++col) {
                    // A wider gap goes before each radio button and a narrow one between the
                    // button and its field.
                    gb.colSpace = 9;
                    gb.addCol(d_rButtons.get(offset + col));
                    gb.colSpace = 3;
                    gb.addCol(d_termInfos.get(offset + col).getComponent());
                }
                gb.nextRow();
                remaining -= count;
            }
        }

        @Override
        protected void updateToProps(T props) {
            assert props.getMode() == CorridorBuilder.Mode.ONE_POINT;
            CorridorUtil.ITermCriteria term = null;
            // Only the first selected button's entry is saved; if none is selected, the builder's
            // criterion is left unchanged.
            for (int m = 0; m < d_rButtons.size(); ++m) {
                if (d_rButtons.get(m).isSelected()) {
                    term = d_termInfos.get(m).save(NewCorridorPanel.this);
                    break;
                }
            }
            if (term != null)
                props.setTermCriteria(term);
        }

        @Override
        protected void updateFromProps(T props) {
            assert props.getMode() == CorridorBuilder.Mode.ONE_POINT;
            CorridorUtil.ITermCriteria term = props.getTermCriteria();
            for (int m = 0; m < d_termInfos.size(); ++m) {
                ITermInfo ti = d_termInfos.get(m);
                // A null criterion matches no type and leaves the buttons as they are; every
                // matching entry is selected and loaded.
                if (ti.getType().isInstance(term)) {
                    d_rButtons.get(m).setSelected(true);
                    ti.load(term);
                }
            }
        }
    }

    /**
     * Each implementation's getType must match the class that save returns, because
     * updateFromProps finds the entry to load by that type.
     */
    protected interface ITermInfo<TermT extends CorridorUtil.ITermCriteria, CompT extends JComponent> {
        CompT getComponent();

        void load(TermT crit);

        /**
         * Receives the owning corridor panel; the implementations shown here do not use it.
         */
        TermT save(NewCorridorPanel<?> pnl);

        Class<TermT> getType();

        String getDesc();
    }

}
