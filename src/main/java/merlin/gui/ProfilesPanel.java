/*
 * Builds the tabbed editor for an occupant profile: it loads a profile into Swing controls and
 * writes the edited values back as one undoable operation. init reads the profile under a data
 * read lock and hands it to each tab panel. commit runs an operation that takes the write lock,
 * records an undo entry, writes every tab's values and then refreshes the agents whose profile
 * parent is the edited profile. The nested editors follow one pattern: load or setValue fills the
 * controls, and save, commit or getValue builds a fresh value object from them. Button editors
 * show a one-line summary and open a modal dialog for the detailed panel.
 */
package merlin.gui;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Undo.RestoreOp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.AttractorRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.CompRestrictionsInfo;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Mode;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.FromLevelFundamental;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.OccProfile.ProfileFunctionProp;
import merlin.data.egress.agents.OccProfile.Spacing;
import merlin.data.egress.agents.OccProfile.SpacingType;
import merlin.data.egress.agents.OccProfile.SpeedInSmokeConfig;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp.Var;
import merlin.data.property.INamedProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.AValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.MultiValEditor.Entry;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.OccEditorPanel.ShapePropConn;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Top-level profile editor: a name/description/model/color header above six tabs, each owning one
 * group of OccProfile properties. The header controls are read and written here; the tab panels
 * read and write the rest.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not editable, and commitProfile never writes PROP_NAME, so the name shown here is for
	 * display only.
	 */
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;
	private final CharPanel d_propsPnl;
	private final MovementPanel d_behaviorPnl;
	private final RestrictionsPanel d_restrictionsPnl;
	private final DoorChoicePanel d_doorChoicePnl;
	private final OutputPanel d_outputPnl;
	private final AdvancedPanel d_advancedPnl;
	
	public ProfilesPanel(Window owner)
	{
		setLayout(new GridBagLayout());
		
		this.d_name = new guiTextField();
		this.d_name.setEditable(false);
		this.d_desc = new guiTextField();
		// Description edits are reported through the inherited d_comm listener. The color button
		// has no listener here, so it is picked up only when commit reads it.
		this.d_desc.getDocument().addDocumentListener(this.d_comm);
		this.d_colorBtn = new ColorButton(1);
		this.d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		this.d_model.addValueListener(e -> setModified(true));
		
		// One 12-pixel empty border is shared by all six tab panels, which keeps their contents
		// inset by the same amount.
		Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
		
		this.d_propsPnl = new CharPanel();
		this.d_propsPnl.setBorder(border);
		this.d_behaviorPnl = new MovementPanel();
		this.d_behaviorPnl.setBorder(border);
		this.d_restrictionsPnl = new RestrictionsPanel();
		this.d_restrictionsPnl.setBorder(border);
		this.d_advancedPnl = new AdvancedPanel();
		this.d_advancedPnl.setBorder(border);
		this.d_doorChoicePnl = new DoorChoicePanel();
		this.d_doorChoicePnl.setBorder(border);
		this.d_outputPnl = new OutputPanel();
		this.d_outputPnl.setBorder(border);
		
		// Tab order here sets the visible order; init and commit call the panels in their own
		// order, so reordering tabs does not change data handling.
		JTabbedPane tb = new JTabbedPane();
		tb.addTab(CharPanel.TITLE, this.d_propsPnl);
		tb.addTab(MovementPanel.TITLE, this.d_behaviorPnl);
		tb.addTab(RestrictionsPanel.TITLE, this.d_restrictionsPnl);
		tb.addTab(DoorChoicePanel.TITLE, this.d_doorChoicePnl);
		tb.addTab(OutputPanel.TITLE, this.d_outputPnl);
		tb.addTab(AdvancedPanel.TITLE, this.d_advancedPnl);
		
		GridBagHelper gb = new GridBagHelper(this);
		
		gb.addRow(Intl.intl("Name:"), this.d_name, 
				1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Description:"), this.d_desc, 
				1.0, GridBagHelper.REMAINING);
		// The model row and the tab row get weight 1.0, so the tabs take up the vertical space
		// left over when the dialog grows.
		gb.addRow(Intl.intl("3D Model:"), this.d_model, 1.0, 0);
		gb.addRow(Intl.intl("Color:"), this.d_colorBtn);
		gb.addRow(tb, new int[]{0, 0}, new double[]{1.0, 1.0});
		gb.finalizeRows();
	}

	/**
	 * Creates a label and attaches an HTML tooltip built by setTooltip.
	 */
	private static guiLabel newLbl(String text, String tt)
	{
		guiLabel result = new guiLabel(text);
		return setTooltip(result, tt);
	}

	/**
	 * Wraps non-empty tooltip text in html tags and turns newlines into br tags, so plain
	 * multi-line strings render as several lines. For example "a\nb" becomes
	 * "<html>a<br>b</html>". An empty string is passed through unchanged.
	 */
	private static <T extends JComponent> T setTooltip(T c, String tt)
	{
		if (!tt.isEmpty())
		{
			tt = tt.replace("\n", "<br>");
			tt = "<html>" + tt + "</html>";
		}
		c.setToolTipText(tt);
		return c;
	}
	
	/**
	 * Returns the object it was given and applies no pending edits to it.
	 */
	@Override
	public OccProfile preview(OccProfile previewObj)
	{
		return previewObj;
	}
	
	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}
	
	/**
	 * Holds the application data read lock for the whole load so every tab sees one consistent
	 * profile. A null profile skips loading but still clears the modified flag, which leaves the
	 * controls as they were.
	 */
	@Override
	public void init(OccProfile dataObj)
	{
		if (dataObj != null)
		{
			MerlinData md = MerlinApp.getApp().getData();
			md.beginRead();
			try
			{
				this.d_name.setText(dataObj.getProperty(OccProfile.PROP_NAME));
				this.d_desc.setText(dataObj.getProperty(OccProfile.PROP_DESC));

				Point3f c3f = dataObj.getProperty(OccProfile.PROP_COLOR);
				// The profile stores color as float RGB components in the 0..1 range, and alpha is
				// forced to fully opaque.
				this.d_colorBtn.setColor(new Color(c3f.x, c3f.y, c3f.z, 1f));

				// The avatar editor expects a Property wrapper, so the stored model value is
				// wrapped before it is set.
				this.d_model.setValue(Property.of(
						dataObj.getProperty(OccProfile.PROP_OCCMODEL)));

				this.d_propsPnl.init(dataObj);
				this.d_behaviorPnl.init(dataObj);
				this.d_restrictionsPnl.init(dataObj);
				this.d_advancedPnl.init(dataObj);
				this.d_outputPnl.init(dataObj);
				this.d_doorChoicePnl.init(dataObj);
			}
			finally { md.endRead(); }
		}

		// Runs after the panels' own init calls, which also clear their flags, so the whole editor
		// starts out unmodified.
		setModified(false);
	}
	
	/**
	 * Applies the edits inside a MerlinOp handed to UIHook.run, rather than by mutating the
	 * profile directly on the calling thread's own terms.
	 */
	@Override
	public OccProfile commit(final OccProfile dataObj)
	{
		if (dataObj != null)
		{
			AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					// The undo group is opened before the write lock is taken, and the finally
					// block closes the group before releasing the lock, so the entry is recorded
					// even if a panel throws.
					Undo.begin(Intl.intl("Edit Profile"));
					md.beginWrite();
					try
					{
						// The agents are collected before anything changes, and insertUndoOp
						// captures prof.getRestoreObj() before commitProfile writes, so the undo
						// entry holds the pre-edit state. Moving commitProfile above these calls
						// would record the edited state instead.
						Collection<EgressAgent> agents = getAgentsUsing(md, dataObj);
						//Insert undo op
						ProfilesPanel.insertUndoOp(md, dataObj, agents);
						commitProfile(dataObj, true);
						// Agents take their properties from the profile, so they are refreshed
						// only after all panels have written.
						updateAgents(agents);
					}
					finally
					{
						Undo.end(MerlinApp.getApp().getData());
						md.endWrite();
					}
				}
			};

			UIHook.run(this, "ProfilesPanel.commit", op, 2);
		}
		
		setModified(false);
		return dataObj;
	}
	
	/**
	 * Copies every control value into profile. When changeModified is false the panels' modified
	 * flags are left alone, which lets getChanges use this on a scratch copy without affecting the
	 * live editor.
	 */
	private void commitProfile(OccProfile profile, boolean changeModified)
	{
		if (profile == null) { return; }
		
		profile.setIfNotDefault(OccProfile.PROP_DESC, 
				this.d_desc.getText());
		Color c = this.d_colorBtn.getColor();
		// Converts the 0..255 color channels to floats; for example red 255, green 128, blue 0
		// becomes (1.0, 0.50196, 0.0). Alpha is dropped.
		Point3f c3f = new Point3f(c.getRed()/255f, 
				c.getGreen()/255f, c.getBlue()/255f);
		profile.setIfNotDefault(OccProfile.PROP_COLOR, c3f);

		profile.setIfNotDefault(OccProfile.PROP_OCCMODEL,
				this.d_model.getValue().get());

		this.d_propsPnl.commit(profile, changeModified);
		this.d_behaviorPnl.commit(profile, changeModified);
		this.d_restrictionsPnl.commit(profile, changeModified);
		this.d_advancedPnl.commit(profile, changeModified);
		this.d_outputPnl.commit(profile, changeModified);
		this.d_doorChoicePnl.commit(profile, changeModified);
	}
	
	/**
	 * Reports which properties the current edits would change without touching origProf. It
	 * commits onto a clone, then compares each Prop listed by getPropTypes(0) between the clone
	 * and the original with Objects.equals. If only the description was edited, the result holds
	 * just PROP_DESC. Props that are not INamedProp are skipped, and the assert flags them when
	 * assertions are on.
	 */
	public Collection<INamedProp> getChanges(OccProfile origProf)
	{
		OccProfile tempProf = origProf.clone();
		commitProfile(tempProf, false);
		
		Collection<INamedProp> changes = new ArrayList<>();
		
		for (Object o : tempProf.getPropTypes(0))
		{
			if (!(o instanceof Prop)) { continue; }
			
			Prop<?> prop = (Prop<?>)o;
			
			if (!Objects.equals(tempProf.getProperty(prop), 
					origProf.getProperty(prop)))
			{
				assert prop instanceof INamedProp;
				
				if (prop instanceof INamedProp)
				{
					changes.add((INamedProp)prop);
				}
			}
		}
		
		return changes;
	}
	
	/**
	 * The Op records the restore object, whether the profile is currently selected, and the agent
	 * list, so undo can put back both the data and the selection.
	 */
	private static void insertUndoOp(MerlinData md, OccProfile prof, Collection<EgressAgent> agents)
	{
		Op op = new Op(prof, prof.getRestoreObj(), md.selection.isSelected(prof),
				agents);
		Undo.insertEntry(md, op);
	}
	
	/**
	 * Searches all nested agents and keeps those whose profile's getProfParent() is this exact
	 * instance (compared by reference). An empty list is returned when no agent uses it.
	 */
	private static Collection<EgressAgent> getAgentsUsing(
			MerlinData md, OccProfile profile)
	{
		List<EgressAgent> agents = new ArrayList<>();
		for (EgressAgent agent : md.agents.getDeepMembers(
				EgressAgent.class))
		{
			if (agent.getProfile().getProfParent() == profile)
			{
				agents.add(agent);
			}
		}
		
		return agents;
	}
	
	/**
	 * Has each agent recompute its properties from its current profile.
	 */
	private static void updateAgents(Collection<EgressAgent> agents)
	{
		for (EgressAgent agent : agents)
		{
			agent.updateProps();
		}
	}
	
	/**
	 * Undo op for profiles.  Keeps track of the agents using the profile so
	 * we might update their properties when it's performed/unperformed.
	 */
	public static class Op extends RestoreOp
	{
		/**
		 * The agent list is captured once when the edit is committed and is shared by every Op
		 * produced from this one; agents added to the profile later are not refreshed by undo or
		 * redo.
		 */
		private Collection<EgressAgent> d_agentsUsing;
		
		public Op(OccProfile prof, Object restoreObj, boolean selected,
				Collection<EgressAgent> agentsUsing)
		{
			super(prof, restoreObj, selected);
			
			this.d_agentsUsing = agentsUsing;
		}
		
		/**
		 * After the base class restores the profile, the affected agents are refreshed. The
		 * returned RestoreOp is rewrapped as a ProfilesPanel.Op carrying the same agent list, so
		 * the opposite step (redo after undo, or undo after redo) refreshes the agents as well.
		 */
		@Override
		public RestoreOp perform(MerlinSelectionModel sel)
		{
			RestoreOp op = super.perform(sel);
			updateAgents(this.d_agentsUsing);
			return new ProfilesPanel.Op((OccProfile)op.getObj(), 
					op.getMomento(), op.getSelect(), this.d_agentsUsing);
		}
	}
	
	
	/**
	 * Asks the user to confirm resetting values to their defaults.
	 * @param comp		component whose window is the dialog's parent
	 * @param valType	name of the values being reset
	 * @return true if the user confirmed the reset, else false
	 */
	public static boolean checkReset(Component comp, String valType) {
		// valType is inserted in bold inside an HTML message. Only an explicit Yes returns true;
		// No or closing the dialog returns false.
		int option = JOptionPane.showConfirmDialog(
				SwingUtilities.getWindowAncestor(comp),
				String.format("<html>" + Intl.intl("Are you sure you want to reset to"
						+ " the default <b>%s</b> values?") 
						+ "</html>",
						valType),
				Intl.intl("Confirm Reset"),
				JOptionPane.YES_NO_OPTION);
		return option == JOptionPane.YES_OPTION;
	}
			 
	/**
	 * Characteristics tab: priority level, maximum speed (simple or advanced) and body shape.
	 */
	private static class CharPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = 
				Intl.intl("Characteristics");
		
		/**
		 * Its value is a whole OccProfile that carries only the advanced speed properties, not a
		 * single curve; see getSpeedVal and saveSpeed.
		 */
		private final IValEditor<OccProfile> d_speed;
		private final guiIntField d_priorityFld;
		private final JButton d_resetBtn;
		private final ShapePnl d_shapePnl;
		
		public CharPanel()
		{
			guiLabel speedLbl = newLbl(Intl.intl("Speed:"), 
					Intl.intl("The occupant's maximum velocity"));
			this.d_speed = newSpeedEditor();
			
			guiLabel priorityLbl = newLbl(Intl.intl("Priority Level:"), 
					Intl.intl("The priority of the occupant.  "
					+ "Higher values indicate higher priority."));
			// Accepts integers above 0; the true flag is passed to IntVR.above along with the
			// bound.
			this.d_priorityFld = new guiIntField(IntVR.above(0, true));
			this.d_priorityFld.setColumns(6);
			
			// ShapePnl is given the option mask 15; ShapePnl disables its curve-type combos only
			// when this value is exactly 1.
			this.d_shapePnl = new ShapePnl(15);
			
			this.d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			// The reset loads a fresh OccProfile, which holds default values, into this tab only,
			// and then marks the tab modified so the reset is committed like any other edit.
			this.d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (!checkReset(CharPanel.this, TITLE))
					{ return; }
					
					init(new OccProfile());
					setModified(true);
				}
			});

            GridBagHelper gb = new GridBagHelper(this);
            
			// The speed editor and shape panel add their own cells to the same GridBagHelper so
			// they line up with the priority row. The glue row takes spare height and keeps the
			// reset button at the bottom.
			gb.addRow(priorityLbl, this.d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL);
			gb.add(speedLbl);
			this.d_speed.add(gb);
			this.d_shapePnl.add(gb, this);
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			gb.addRow(this.d_resetBtn, 0);
		}
		
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			
			// Priority is stored as an urn of values; the editor shows only the dominant one, and
			// commit writes back a single-value urn built by toUrn.
			this.d_speed.setValue(getSpeedVal(dataObj));
			this.d_priorityFld.setValue(UrnUtil.getDominant(
					dataObj.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
			this.d_shapePnl.load(dataObj.getProperty(OccProfile.PROP_SHAPE));
			setModified(false);
		}
		
		/**
		 * Wraps one value in an Urn; used when writing single-value controls back into urn-valued
		 * properties.
		 */
		private static <T> IUrn<T> toUrn(T value)
		{
			return new Urn<>(value);
		}
		
		public void commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			
			// The speed editor's profile holds only the advanced speed props; saveSpeed copies
			// each of them onto dataObj.
			saveSpeed(dataObj, this.d_speed.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, 
					toUrn(this.d_priorityFld.getValue()));
			dataObj.setIfNotDefault(OccProfile.PROP_SHAPE, 
					this.d_shapePnl.save());

			if (changeModified) { setModified(false); }
		}
		
		/**
		 * Builds a fresh OccProfile and copies the advanced speed properties into it, so the speed
		 * editor gets those ten properties and nothing else from the profile.
		 */
		private OccProfile getSpeedVal(OccProfile val)
		{
			OccProfile adv = new OccProfile();
			copyAdvancedVals(val, adv);
			return adv;
		}

		private void saveSpeed(OccProfile val, OccProfile speed)
		{
			copyAdvancedVals(speed, val);
		}
		
		/**
		 * Copies each of the ADVANCED_SPEED_PROPS from src to target through setIfNotDefault;
		 * other properties of either profile are not touched.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private static void copyAdvancedVals(OccProfile src, OccProfile target)
		{
			for (Prop prop : ADVANCED_SPEED_PROPS)
			{
				target.setIfNotDefault(prop, src.getProperty(prop));
			}
		}

		/**
		 * Runs the inherited checks first, then the shape panel's diameter check.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
			{ return false; }
			
			if (!this.d_shapePnl.validateData(showWarn, allowModify))
			{ return false; }
			
			return true;
		}
	}
	
	
	/**
	 * Adapts a curve editor into an OccProfile editor for the simple speed entries: it reads and
	 * writes only PROP_MAXVEL.
	 */
	private static class ProfileSpeedEditor 
		extends AValEditor<OccProfile>
	{
		private static final long serialVersionUID = 1L;
		
		private final IValEditor<? extends ICurve> d_curveEditor;
		
		public ProfileSpeedEditor(IValEditor<? extends ICurve> curveEditor)
		{
			super(OccProfile.class);
			
			this.d_curveEditor = curveEditor;
			// Any change in the curve editor triggers updateValue, so this adapter reports a new
			// value whenever the curve changes.
			this.d_curveEditor.addValueListener(e -> updateValue());
			add(this.d_curveEditor.getComponent());
		}

		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this.d_curveEditor.getComponent(), 1d);
		}

		@Override
		protected void loadValue(OccProfile value)
		{
			((IValEditor<ICurve>) this.d_curveEditor).setValue(value.getProperty(OccProfile.PROP_MAXVEL));
		}

		@Override
		protected OccProfile saveValue()
		{
			// Returns a fresh profile with only PROP_MAXVEL set, so the other advanced speed
			// properties stay at their defaults in the result.
			OccProfile result = new OccProfile();
			result.setProperty(OccProfile.PROP_MAXVEL, 
					this.d_curveEditor.getValue());
			
			return result;
		}
	}
	
	/**
	 * Builds the speed editor as a MultiValEditor: one entry per simple curve type from
	 * VerboseCurveEditor, each wrapped to edit only PROP_MAXVEL, followed by one Advanced entry
	 * that opens a popup.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static IValEditor<OccProfile> newSpeedEditor()
	{
		// A profile counts as advanced when any advanced speed property other than PROP_MAXVEL
		// differs from its default. For example a custom stair-up speed makes it advanced, so
		// every simple entry's filter rejects it and only the Advanced entry accepts it.
		Predicate<OccProfile> isAdvanced = (prof) -> 
		{
			return ADVANCED_SPEED_PROPS.stream().anyMatch(
					(prop) -> (prop != OccProfile.PROP_MAXVEL)
					&& !Objects.equals(prof.getProperty(prop), prop.defVal));
		};
		
		Collection<Entry<ICurve, ? extends ICurve>> curveEntries = 
				VerboseCurveEditor.getEntries(5, 15, false, 
						UnitDoubleVR.above(0.0, SIUS.unit(5), true));
		
		List<Entry<OccProfile, ? extends OccProfile>> speedEntries = 
				new ArrayList<>();
		
		for (Entry<ICurve, ? extends ICurve> entry : curveEntries)
		{
			// Each simple curve entry is adapted to profiles. Its filter accepts a profile only if
			// the profile is not advanced, its max-velocity curve is of the editor's type, and the
			// curve passes the original entry filter. Its converter builds a new profile holding
			// just the converted curve, which drops any other advanced settings.
			Entry<OccProfile, ? extends OccProfile> newEntry = 
					new Entry<>(entry.key, entry.tooltip, 
					new ProfileSpeedEditor(entry.editor), 
					(prof) -> 
					{
						if (prof == null || isAdvanced.test(prof))
						{ return false; }
						
						ICurve curve = prof.getProperty(OccProfile.PROP_MAXVEL);
						return entry.editor.getType().isInstance(curve) && 
								((Predicate)entry.filter).test(curve);
					}, entry.init, 
					(prof) -> 
					{
						OccProfile result = new OccProfile();
						
						ICurve newCurve = entry.converter.apply(
								prof.getProperty(OccProfile.PROP_MAXVEL));
						result.setProperty(OccProfile.PROP_MAXVEL, newCurve);
						return result;
					});
			speedEntries.add(newEntry);
		}
		
		
		//Add advanced entry
		PopupValEditor<OccProfile> advSpeedEditor = new PopupValEditor<>(
				PopupValEditor.Mode.BUTTON, OccProfile.class, 
				Intl.intl("Advanced Speed Properties"), 
				AdvancedSpeedEditor::new,
				AdvancedSpeedEditor::format);
		// The Advanced entry accepts any non-null profile, opens the popup editor as its init
		// step, and passes the profile through unchanged. It is added last, after the simple curve
		// entries.
		speedEntries.add(new Entry<>(
				Intl.intl("Advanced"), 
				"<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile"
				+ "<br>and ramp and stair speeds."), 
				advSpeedEditor, (o) -> (o != null), 
				() -> advSpeedEditor.editValue(), (o) -> o));
		
		return new MultiValEditor<OccProfile>(OccProfile.class, 
				speedEntries, false);
	}
	
	/**
	 * The properties that make up a profile's speed: level max velocity and speed-density profile,
	 * plus up and down speed and speed-density for stairs and ramps. The list drives
	 * copyAdvancedVals, and isAdvanced checks every entry except PROP_MAXVEL.
	 */
	private static List<Prop<?>> ADVANCED_SPEED_PROPS = 
			Arrays.asList(OccProfile.PROP_MAXVEL, 
					OccProfile.PROP_FUNDAMENTAL, 
					OccProfile.PROP_STAIR_SPEED_UP, 
					OccProfile.PROP_STAIR_FUNDAMENTAL_UP, 
					OccProfile.PROP_STAIR_SPEED_DOWN, 
					OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
					OccProfile.PROP_RAMP_SPEED_UP, 
					OccProfile.PROP_RAMP_FUNDAMENTAL_UP, 
					OccProfile.PROP_RAMP_SPEED_DOWN, 
					OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
	
	/**
	 * The label shows the prop's desc followed by a colon; the tooltip is set only when longDesc
	 * is non-null.
	 */
	private static guiLabel newLabel(Function1dProp prop)
	{
		guiLabel lbl = new guiLabel(prop.desc+":");
		if (prop.longDesc != null)
		{ lbl.setToolTipText(prop.longDesc); }
		
		return lbl;
	}
	
	/**
	 * Popup editor for all ten advanced speed properties, arranged in Level Terrain, Stairs and
	 * Ramps tabs.
	 */
	private static class AdvancedSpeedEditor extends AValEditor<OccProfile>
	{
		private static final long serialVersionUID = 1L;
		
		private final VerboseCurveEditor d_levelSpeed;
		private final IValEditor<IFunction1d> d_levelFundamental;
		private final SlopedSpeedEditor d_stairEditor;
		private final SlopedSpeedEditor d_rampEditor;
		
		public AdvancedSpeedEditor()
		{
			super(OccProfile.class);
			
			this.d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
			
			// The stair and ramp editors get a supplier that reads this editor's current value
			// when called, not when it is built, so their From Level Terrain conversion always
			// starts from the latest level function.
			this.d_levelFundamental = registerEd(
					Function1dEditorFactory.nonNullable(
					OccProfile.PROP_FUNDAMENTAL, false, ()->null, 7));
			
			//Stair
			this.d_stairEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Stair"), 
					()->this.d_levelFundamental.getValue(), 
					OccProfile.PROP_STAIR_SPEED_UP, 
					OccProfile.PROP_STAIR_FUNDAMENTAL_UP, 
					OccProfile.PROP_STAIR_SPEED_DOWN, 
					OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, 
					OccProfile.SFPE_STAIR_FUNCTION));
			
			//Ramp
			this.d_rampEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"), 
					()->this.d_levelFundamental.getValue(), 
					OccProfile.PROP_RAMP_SPEED_UP, 
					OccProfile.PROP_RAMP_FUNDAMENTAL_UP, 
					OccProfile.PROP_RAMP_SPEED_DOWN, 
					OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, 
					OccProfile.SFPE_RAMP_FUNCTION));
			
			
			//Add entries to layout
			guiPanel levelPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(levelPnl, true);
			gb.add(Intl.intl("Speed:"));
			this.d_levelSpeed.add(gb);
			gb.nextRow();
			gb.add(newLabel(OccProfile.PROP_FUNDAMENTAL));
			this.d_levelFundamental.add(gb);
			gb.nextRow();
			gb.finalizeRows();
			
			guiPanel stairsPnl = new guiPanel();
			gb = new GridBagHelper(stairsPnl, true);
			gb.addFilledRow(this.d_stairEditor);
			gb.finalizeRows();
			
			guiPanel rampsPnl = new guiPanel();
			gb = new GridBagHelper(rampsPnl, true);
			gb.addFilledRow(this.d_rampEditor);
			gb.finalizeRows();
			
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
			tabs.addTab(Intl.intl("Stairs"), stairsPnl);
			tabs.addTab(Intl.intl("Ramps"), rampsPnl);
			
			JButton resetButton = new JButton(Intl.intl("Reset to Defaults..."));
			resetButton.setToolTipText(Intl.intl("Resets the advanced speed properties."));
			// The reset applies a fresh OccProfile through setValue, which puts every advanced
			// speed property back to its default.
			resetButton.addActionListener((e)->{
				if (!checkReset(AdvancedSpeedEditor.this, Intl.intl("Speed"))) { return; }
				setValue(new OccProfile());
			});
			
			gb = new GridBagHelper(this);
			gb.addFilledRow(tabs);
			gb.addFilledRow("<html>" + Intl.intl("NOTE: When simulating in SFPE mode, all advanced "
					+ "speed properties are ignored except for <i>Speed</i>."));
			gb.addRow(resetButton, 0);
			gb.finalizeRows();
		}
		
		@Override
		protected void updateValue()
		{
			super.updateValue();
		}
		
		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this, 1d);
		}

		/**
		 * Fills each sub-editor from the matching property; the sloped editors read their own four
		 * properties.
		 */
		@Override
		protected void loadValue(OccProfile value)
		{
			this.d_levelSpeed.setValue(value.getProperty(OccProfile.PROP_MAXVEL));
			this.d_levelFundamental.setValue(value.getProperty(OccProfile.PROP_FUNDAMENTAL));
			
			this.d_stairEditor.load(value);
			this.d_rampEditor.load(value);
		}

		/**
		 * Builds a fresh profile with only the advanced speed properties, written through
		 * setIfNotDefault.
		 */
		@Override
		protected OccProfile saveValue()
		{
			OccProfile adv = new OccProfile();
			adv.setIfNotDefault(OccProfile.PROP_MAXVEL, this.d_levelSpeed.getValue());
			adv.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, this.d_levelFundamental.getValue());
			
			this.d_stairEditor.save(adv);
			this.d_rampEditor.save(adv);
			
			return adv;
		}
		
		/**
		 * Summary shown on the popup button: the speed is always listed, and a note follows for
		 * each group holding a non-default value. For example a custom stair speed with default
		 * ramp and speed-density values yields "Speed=<curve>; Custom stair speed".
		 */
		public static String format(OccProfile adv)
		{
			StringBuilder str = new StringBuilder();
			str.append(String.format(Intl.intl("Speed=%s"), 
					guiCurveUtil.format(adv.getProperty(OccProfile.PROP_MAXVEL))));
			
			if (isCustom(adv, OccProfile.PROP_FUNDAMENTAL))
			{
				str.append("; ");
				str.append(Intl.intl("Custom speed-density profile"));
			}
			
			if (isCustom(adv, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, 
					OccProfile.PROP_STAIR_FUNDAMENTAL_UP, 
					OccProfile.PROP_STAIR_SPEED_DOWN, 
					OccProfile.PROP_STAIR_SPEED_UP))
			{
				str.append("; ");
				str.append(Intl.intl("Custom stair speed"));
			}
			
			if (isCustom(adv, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, 
					OccProfile.PROP_RAMP_FUNDAMENTAL_UP, 
					OccProfile.PROP_RAMP_SPEED_DOWN, 
					OccProfile.PROP_RAMP_SPEED_UP))
			{
				str.append("; ");
				str.append(Intl.intl("Custom ramp speed"));
			}
			
			return str.toString();
		}

		/**
		 * True when any listed property differs from its declared default by Objects.equals; false
		 * when every one matches or when no props are given.
		 */
		private static boolean isCustom(OccProfile profile, 
				Prop<?>... props)
		{
			for (Prop<?> prop : props)
			{
				if (!Objects.equals(profile.getProperty(prop), prop.defVal))
				{ return true; }
			}
			
			return false;
		}
	}
	
	/**
	 * Edits the up and down speed functions and speed-density profiles for one kind of sloped
	 * terrain. The four property keys are supplied by the caller, so one class serves both stairs
	 * and ramps.
	 */
	private static class SlopedSpeedEditor extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private final Function1dProp d_upSpeedProp;
		private final ProfileFunctionProp d_upFundProp;
		private final Function1dProp d_downSpeedProp;
		private final ProfileFunctionProp d_downFundProp;
		
		private final IValEditor<IFunction1d> d_upEditor;
		private final IValEditor<IProfileFunction> d_upFundEditor;
		private final IValEditor<IFunction1d> d_downEditor;
		private final IValEditor<IProfileFunction> d_downFundEditor;
		
		public SlopedSpeedEditor(String compDesc, 
				Supplier<IFunction1d> levelFund,
				Function1dProp upSpeedProp,
				ProfileFunctionProp upFundProp, 
				Function1dProp downSpeedProp,
				ProfileFunctionProp downFundProp,
				IFunction1d sfpeFunc)
		{
			this.d_upSpeedProp = upSpeedProp;
			this.d_upFundProp = upFundProp;
			this.d_downSpeedProp = downSpeedProp;
			this.d_downFundProp = downFundProp;
			
			// The speed editors are non-nullable function editors whose null-supplier returns
			// null. The speed-density editors also get the level-terrain supplier so they can
			// offer From Level Terrain.
			this.d_upEditor = registerEd(Function1dEditorFactory.nonNullable(
					upSpeedProp, false, ()->null, 7));
			this.d_upFundEditor = registerEd(newSlopedFundEditor(
					this.d_upFundProp, levelFund));
			
			this.d_downEditor = registerEd(Function1dEditorFactory.nonNullable(
					downSpeedProp, false, ()->null, 7));
			this.d_downFundEditor = registerEd(newSlopedFundEditor(
					this.d_downFundProp, levelFund));
			
			//Add comps to layout
			guiLabel fracUp = newLabel(upSpeedProp);
			guiLabel densUp = newLabel(upFundProp.fprop);
			guiLabel fracDown = newLabel(downSpeedProp);
			guiLabel densDown = newLabel(downFundProp.fprop);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.add(fracUp); this.d_upEditor.add(gb); gb.nextRow();
			gb.add(densUp); this.d_upFundEditor.add(gb); gb.nextRow();
			gb.add(fracDown); this.d_downEditor.add(gb); gb.nextRow();
			gb.add(densDown); this.d_downFundEditor.add(gb); gb.nextRow();
			gb.finalizeRows();
		}
		
		/**
		 * Re-fires every sub-editor change as a "value" property change on this panel, so a
		 * listener on the panel sees edits in any of its four editors.
		 */
		private <T extends IValEditor<?>> T registerEd(T editor)
		{
			editor.addValueListener(
					(e)->firePropertyChange("value", 
							e.getOldValue(), e.getNewValue()));
			return editor;
		}

		public void load(OccProfile profile)
		{
			this.d_upEditor.setValue(profile.getProperty(this.d_upSpeedProp));
			this.d_upFundEditor.setValue(profile.getProperty(this.d_upFundProp));
			this.d_downEditor.setValue(profile.getProperty(this.d_downSpeedProp));
			this.d_downFundEditor.setValue(
					profile.getProperty(this.d_downFundProp));
		}
		
		/**
		 * Writes the four values back through setIfNotDefault; the other properties of profile are
		 * left as they are.
		 */
		public void save(OccProfile profile)
		{
			profile.setIfNotDefault(this.d_upSpeedProp, this.d_upEditor.getValue());
			profile.setIfNotDefault(this.d_upFundProp, this.d_upFundEditor.getValue());
			profile.setIfNotDefault(this.d_downSpeedProp, this.d_downEditor.getValue());
			profile.setIfNotDefault(this.d_downFundProp, this.d_downFundEditor.getValue());
		}
	}
	
	/**
	 * Builds the editor for a sloped speed-density profile. The first entry, From Level Terrain,
	 * holds the shared FromLevelFundamental instance. Each further entry wraps one plain function
	 * editor and stores its result as a ConstProfileFunction.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static IValEditor<IProfileFunction> newSlopedFundEditor(
			ProfileFunctionProp prop, Supplier<IFunction1d> levelFund)
	{
		List<Entry<IFunction1d, ? extends IFunction1d>> fentries = 
				Function1dEditorFactory.getEntries(prop.fprop, 
						false, levelFund, 7);
		
		List<Entry<IProfileFunction, ? extends IProfileFunction>> entries = 
				new ArrayList<>(fentries.size()+1);
		// This entry's filter accepts any non-null value, and its converter always returns the
		// shared FromLevelFundamental instance.
		entries.add(new Entry<>(Intl.intl("From Level Terrain"), 
				Intl.intl("Use the same speed-density function as for level terrain."), 
				new FixedValEditor<>(FromLevelFundamental.class, 
						FromLevelFundamental.INSTANCE), 
				(f)->(f != null), 
				()->true, 
				(f)->FromLevelFundamental.INSTANCE));
		
		for (Entry<IFunction1d, ? extends IFunction1d> fentry : fentries)
		{
			// The filter accepts a value only when its wrapped function is of the editor's type
			// and passes the original entry's filter.
			entries.add(new Entry<>(fentry.key, fentry.tooltip, 
					new ProfileFunctionEditor(fentry.editor), 
					(f)->((f != null) && 
							fentry.editor.getType().isInstance(f.function) && 
							((Predicate)fentry.filter).test(f.function)), 
					()->fentry.init.getAsBoolean(), 
					(f)->
					{
						// Conversion when switching to this entry: null starts from the entry's
						// own converter output; FromLevelFundamental starts from the current
						// level-terrain function, so the user edits a copy of it; an existing
						// ConstProfileFunction is reused when the converter returns its function
						// unchanged, and is otherwise wrapped anew.
						if (f == null) 
						{ 
							return new ConstProfileFunction(
									fentry.converter.apply(null));
						}
						else if (f instanceof FromLevelFundamental)
						{
							return new ConstProfileFunction(
									fentry.converter.apply(levelFund.get()));
						}
						else if (f instanceof ConstProfileFunction)
						{
							ConstProfileFunction pf = (ConstProfileFunction)f;
							IFunction1d cfunc = fentry.converter.apply(pf.function);
							return (cfunc == pf.function) ? pf : 
								new ConstProfileFunction(cfunc);
						}
						else
						{ assert(false); return null; }
					}
					));
		}
		
		return new MultiValEditor<>(IProfileFunction.class, entries, false);
	}
	
	/**
	 * Adapts a plain function editor to ConstProfileFunction values by unwrapping the function on
	 * load and wrapping it again on save.
	 */
	public static class ProfileFunctionEditor 
		extends AValEditor<ConstProfileFunction>
	{
		private static final long serialVersionUID = 1L;
		
		private final IValEditor<? extends IFunction1d> d_fed;
		
		public ProfileFunctionEditor(IValEditor<? extends IFunction1d> fed)
		{
			super(ConstProfileFunction.class);
			
			// The inner editor is registered with the base class and laid out on this panel
			// through add.
			this.d_fed = registerEd(fed);
			
			GridBagHelper gb = new GridBagHelper(this);
			add(gb);
			gb.finalizeRows();
		}
		
		@Override
		public void add(GridBagHelper gb)
		{
			this.d_fed.add(gb);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void loadValue(ConstProfileFunction value)
		{
			((IValEditor)this.d_fed).setValue(value.function);
		}

		/**
		 * Always returns a new wrapper around the inner editor's current value.
		 */
		@Override
		protected ConstProfileFunction saveValue()
		{
			return new ConstProfileFunction(this.d_fed.getValue());
		}
	}
	
	/**
	 * Restrictions tab: a reset button plus one CompRestrictionsPanel holding a row for each kind
	 * of component.
	 */
	public static class RestrictionsPanel 
		extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		public static final String TITLE = Intl.intl("Restrictions");
		
		private final JButton d_resetBtn;
		private final CompRestrictionsPanel d_restrictionsPnl = 
				new CompRestrictionsPanel();
		
		public RestrictionsPanel()
		{
			final RestrictionsPanel pnl = this;
			
			this.d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			this.d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (!checkReset(pnl, TITLE))
					{ return; }
					
					init(new OccProfile());
					setModified(true);
				}
			});

            GridBagHelper gb = new GridBagHelper(this);
            
            this.d_restrictionsPnl.addToLayout(gb);
            
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			gb.addRow(this.d_resetBtn, 0);
		}
		
		public void init(OccProfile dataObj)
		{
			this.d_restrictionsPnl.init(dataObj);
		}
		
		public void commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			// The panel builds a new CompRestrictions object from all its rows on each commit, so
			// the stored value is replaced as a whole.
			dataObj.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, 
					this.d_restrictionsPnl.commit());
			
			if (changeModified) { setModified(false); }
		}
	}
	
	
	/**
	 * One restriction row: a label, a mode combo, and an Accept/Reject combo with an object
	 * chooser. The last two are shown only when the mode is the from-list mode. ModeT is the mode
	 * enum, ObjT the restricted object type.
	 */
	private static class ObjsRestriction<ModeT, ObjT extends IMerlinObj>
	{
		public final Class<ObjT> clazz;
		public final guiLabel d_compLbl;
		public final guiComboBox<ModeT> d_modeCB;
		public final SetChooser<ObjT> d_chooser;
		public final guiComboBox<Boolean> d_acceptCB;
		public final ModeT d_fromListMode;
		
		public ObjsRestriction(MerlinData md, 
				String compLbl, String chooserLbl, 
				Class<ObjT> objType, 
				Composite<?> objRoot, 
				Predicate<? super ObjT> allowedObjs,
				Function<ModeT, Pair<String, String>> restrFormat,
				ModeT fromListMode,
				@SuppressWarnings("unchecked") ModeT... allowedModes)
		{
			this.clazz = objType;
			this.d_fromListMode = fromListMode;
			
			this.d_compLbl = new guiLabel(compLbl);
			this.d_modeCB = guiUtil.newCombo(restrFormat, 
					allowedModes);
			
			// The chooser option is fixed at 1 and passed to SetChooser as given.
			int chooserOpt = 1;
			this.d_chooser = new SetChooser<>(md, chooserLbl, Intl.intl("none"), chooserOpt, objRoot,
					objType, allowedObjs);
			
			this.d_acceptCB = guiUtil.newCombo(Boolean.valueOf(true), Intl.intl("Accept"),
					Boolean.valueOf(false), Intl.intl("Reject"));
			
			// Visibility follows the mode by reference equality with d_fromListMode. The runnable
			// is also called once here, so the initial state is right before any selection event.
			Runnable updateVis = ()->
			{
				boolean visible = this.d_modeCB.getSelectedItem() == this.d_fromListMode;
				this.d_acceptCB.setVisible(visible);
				this.d_chooser.setVisible(visible);
			};
			this.d_modeCB.addItemListener((e)->updateVis.run());
			updateVis.run();
		}
		
		/**
		 * The accept combo and chooser sit in a placeholder with a fixed 220x24 preferred size, so
		 * that cell keeps its width whether or not its contents are visible and the row does not
		 * change width when the mode changes.
		 */
		public void addToLayout(GridBagHelper gb)
		{
			final Dimension d = new Dimension(220, 24);
			
			guiPanel doorPlaceHolder = new guiPanel();
			doorPlaceHolder.setPreferredSize(d);
			
			// Add selection stuff into its place holder
			GridBagHelper tempGB = new GridBagHelper(doorPlaceHolder);
			tempGB.addRow(this.d_acceptCB, this.d_chooser, new double[]{1, 0});
			
			gb.addRow(this.d_compLbl, this.d_modeCB, doorPlaceHolder, 
					new double[]{1, 0});
		}
		
		/**
		 * Fails when no mode is selected, which happens after load(null, ...) for null
		 * restrictions; the error dialog appears only when allowWarn is true.
		 */
		public boolean validateData(Component parent, boolean allowWarn, boolean allowEdit)
		{
			if (this.d_modeCB.getSelectedItem() == null)
			{
				if (allowWarn)
				{
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(parent), 
							Intl.intl("An empty selection is not allowed."), 
							Intl.intl("Invalid data"), 
							JOptionPane.ERROR_MESSAGE);
				}
				
				return false;
			}
			
			return true;
		}
		
		/**
		 * mode may be null; the combo then shows no selection until the user picks one.
		 */
		public void load(ModeT mode, boolean accepted, Set<ObjT> fromListObjs)
		{
			this.d_modeCB.setSelectedItem(mode);
			this.d_acceptCB.setSelectedItem(accepted);
			this.d_chooser.setObjs(fromListObjs);
		}
		
		/**
		 * In from-list mode the accept choice and chosen objects are returned. In any other mode
		 * the result is accepted with an empty set, so list selections made earlier are not
		 * stored.
		 */
		@SuppressWarnings("unchecked")
		public Data save()
		{
			ModeT mode = (ModeT)this.d_modeCB.getSelectedItem();
			if (mode == this.d_fromListMode)
			{
				return new Data(mode, (Boolean)this.d_acceptCB.getSelectedItem(),
						this.d_chooser.getObjs());
			}
			else
			{
				//Discard list if not used
				return new Data(mode, true, Collections.emptySet());
			}
		}
		
		/**
		 * Immutable result of save: the chosen mode, the accept flag and the objects.
		 */
		protected class Data
		{
			public final ModeT mode;
			public final boolean accepted;
			public final Set<ObjT> objs;
			
			public Data(ModeT mode, boolean accepted, Set<ObjT> objs)
			{
				this.mode = mode;
				this.accepted = accepted;
				this.objs = objs;
			}
		}
	}
	
	/**
	 * Restriction row for one component kind in CompRestrictions. The getter and setter choose
	 * which info field of CompRestrictions this row reads and writes.
	 */
	private static class CompRestriction<T extends IMerlinObj> extends ObjsRestriction<Mode, T>
	{
		public final Function<CompRestrictions, CompRestrictionsInfo> d_getInfo;
		public final BiConsumer<CompRestrictions, CompRestrictionsInfo> d_setInfo;
		
		public CompRestriction(MerlinData md, String compLbl, String chooserLbl,
				Composite<?> objRoot, Class<T> objType,
				Predicate<? super T> allowedObjs, 
				Function<CompRestrictions, CompRestrictionsInfo> getInfo,
				BiConsumer<CompRestrictions, CompRestrictionsInfo> setInfo, 
				Mode... allowedModes)
		{
			// Mode names and descriptions are HTML-encoded before they are used as combo labels
			// and tooltips.
			super(md, compLbl, chooserLbl, objType, objRoot, allowedObjs, 
					(mode)->new Pair<>(guiUtil.encodeToHtmlLabel(mode.name), 
							guiUtil.encodeToHtmlLabel(mode.desc)),
					Mode.FROM_LIST, allowedModes);
			
			this.d_getInfo = getInfo;
			this.d_setInfo = setInfo;
		}
		
		/**
		 * A null restrictions object loads a null mode, accepted, with no objects, so validation
		 * fails until a mode is chosen. Otherwise the stored objects of this row's class are
		 * filtered to those that pass the chooser's filter and whose domain is the current
		 * MerlinData.
		 */
		public void initCompRestrictions(CompRestrictions restrictions)
		{
			MerlinData md = MerlinApp.getApp().getData();
			
			if (restrictions == null)
			{
				load(null, true, Collections.emptySet());
				return;
			}
			
			CompRestrictionsInfo compInfo = this.d_getInfo.apply(restrictions);
			load(compInfo.mode, !compInfo.rejected, theUtil.filter(
					restrictions.<T>getObjs(this.clazz), 
					this.d_chooser.getFilter().and((obj)->
					(obj instanceof AMerlinObj && 
					((AMerlinObj)obj).getDomain() == md))));
		}
		
		/**
		 * Maps the row's mode to the stored rejected flag. NONE and FROM_BEHAVIOR store false;
		 * ALL, DOWN_ONLY and UP_ONLY store true; FROM_LIST stores the inverse of the Accept/Reject
		 * choice and adds the chosen objects. For example FROM_LIST with Reject and two doors
		 * gives rejected=true and adds both doors.
		 */
		public void commitRestrictions(CompRestrictions restrictions)
		{
			ObjsRestriction<Mode, T>.Data data = save();
			CompRestrictionsInfo info = new CompRestrictionsInfo();
			info.mode = data.mode;
			switch (data.mode)
			{
			case NONE:
			case FROM_BEHAVIOR:
				info.rejected = false;
				break;
				
			case ALL:
			case DOWN_ONLY:
			case UP_ONLY:
				info.rejected = true;
				break;
				
			case FROM_LIST:
				info.rejected = !data.accepted;
				// Every row adds its objects to the same shared CompRestrictions, so one object
				// set collects entries from all component kinds.
				restrictions.addAll(data.objs);
				break;
			}
			
			this.d_setInfo.accept(restrictions, info);
		}
	}
	
	/**
	 * Holds the seven component restriction rows and runs init, commit, validation and layout over
	 * all of them in list order.
	 */
	public static class CompRestrictionsPanel
	{
		private CompRestriction<EgressDoor> d_doorChooser;
		private CompRestriction<EgressRoom> d_roomChooser;
		private CompRestriction<EgressStair> d_stairChooser;
		private CompRestriction<EgressStair> d_escalatorChooser;
		private CompRestriction<EgressCorridor> d_rampChooser;
		private CompRestriction<EgressCorridor> d_movingWalkwayChooser;
		private CompRestriction<Elevator> d_elevatorChooser;
		
		private final List<CompRestriction> d_allRestrictions = 
				new ArrayList<>();
		
		public CompRestrictionsPanel()
		{
			MerlinData md = MerlinApp.getApp().getData();
			
			this.d_doorChooser = new CompRestriction<>(md, 
					Intl.intl("Use Doors:"), Intl.intl("Restricted Doors"), md.floors, 
					EgressDoor.class, Predicates.alwaysTrue(), 
					(cr)->cr.doorInfo, (cr, info)->cr.doorInfo = info, 
					Mode.ALL, Mode.NONE, Mode.FROM_LIST);
			this.d_allRestrictions.add(this.d_doorChooser);
			

			this.d_roomChooser = new CompRestriction<>(md, 
					Intl.intl("Use Rooms:"), Intl.intl("Restricted Rooms"), md.floors, 
					EgressRoom.class, Predicates.alwaysTrue(), 
					(cr)->cr.roomInfo, (cr, info)->cr.roomInfo = info,
					Mode.ALL, Mode.NONE, Mode.FROM_LIST);
			this.d_allRestrictions.add(this.d_roomChooser);

			// Stairs and escalators are both EgressStair objects; the isEscalator predicate splits
			// them between the two rows, and only the escalator row offers UP_ONLY and DOWN_ONLY.
			this.d_stairChooser = new CompRestriction<>(md, Intl.intl("Use Stairs:"), 
					Intl.intl("Restricted Stairs"), md.floors,
					EgressStair.class, (stair)->!stair.isEscalator(),
					(cr)->cr.stairInfo, (cr, info)->cr.stairInfo = info,
					Mode.ALL, Mode.NONE, Mode.FROM_LIST);
			this.d_allRestrictions.add(this.d_stairChooser);

			this.d_escalatorChooser = new CompRestriction<>(md, 
					Intl.intl("Use Escalators:"), 
					Intl.intl("Restricted Escalators"), md.floors,
					EgressStair.class, (stair)->stair.isEscalator(),
					(cr)->cr.escalatorInfo, (cr, info)->cr.escalatorInfo = info,
					Mode.ALL, Mode.NONE, Mode.UP_ONLY, Mode.DOWN_ONLY, Mode.FROM_LIST);
			this.d_allRestrictions.add(this.d_escalatorChooser);

			// Ramps and moving walkways are EgressCorridor objects other than EgressStair, split
			// by isMovingWalkway.
			this.d_rampChooser = new CompRestriction<>(md, Intl.intl("Use Ramps:"), 
					Intl.intl("Restricted Ramps"), md.floors,
					EgressCorridor.class, comp->!(comp instanceof EgressStair) && 
										!comp.isMovingWalkway(),
					(cr)->cr.rampInfo, (cr, info)->cr.rampInfo = info,
					Mode.ALL, Mode.NONE, Mode.FROM_LIST);
			this.d_allRestrictions.add(this.d_rampChooser);

			this.d_movingWalkwayChooser = new CompRestriction<>(md, 
					Intl.intl("Use Moving Walkways:"), 
					Intl.intl("Restricted Moving Walkways"), md.floors,
					EgressCorridor.class, comp->!(comp instanceof EgressStair) && 
										comp.isMovingWalkway(),
					(cr)->cr.movingWalkwayInfo, (cr, info)->cr.movingWalkwayInfo = info,
					Mode.ALL, Mode.NONE, Mode.FROM_LIST);
			this.d_allRestrictions.add(this.d_movingWalkwayChooser);
			
			// Elevators are chosen from md.elevators rather than md.floors, and only this row
			// offers FROM_BEHAVIOR.
			this.d_elevatorChooser = new CompRestriction<>(md, 
					Intl.intl("Use Elevators:"), 
					Intl.intl("Restricted Elevators"), md.elevators,
					Elevator.class, Predicates.alwaysTrue(),
					(cr) -> cr.elevatorInfo, (cr, info) -> cr.elevatorInfo = info,
					Mode.ALL, Mode.NONE, Mode.FROM_LIST, Mode.FROM_BEHAVIOR);
			
			this.d_allRestrictions.add(this.d_elevatorChooser);

			//Make mode combo boxes wide enough for all restrictions
			int maxModeWidth = this.d_allRestrictions.stream().mapToInt(
					(r)->r.d_modeCB.getPreferredSize().width).max().getAsInt();
			this.d_allRestrictions.stream().forEach((r)->
			r.d_modeCB.setPreferredSize(new Dimension(maxModeWidth, 
					r.d_modeCB.getPreferredSize().height)));
		}
		
		@SuppressWarnings({"unchecked"})
		public boolean validateData(Component parent, boolean allowWarn, boolean allowEdit)
		{
			// allMatch stops at the first failing row, so at most one error dialog is shown.
			return this.d_allRestrictions.stream().allMatch(
					(r)->r.validateData(parent, allowWarn, allowEdit));
		}
		
		public void init(OccProfile dataObj)
		{
			CompRestrictions compRestrictions = dataObj.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
			init(compRestrictions);
		}
		
		public void init(CompRestrictions compRestrictions)
		{
			for (CompRestriction<?> restr : this.d_allRestrictions)
			{
				restr.initCompRestrictions(compRestrictions);
			}
		}
		
		/**
		 * Starts from an empty CompRestrictions and lets each row add its objects and set its
		 * info.
		 */
		public CompRestrictions commit()
		{
			CompRestrictions restrictions = new CompRestrictions();
			
			for (CompRestriction<?> restr : this.d_allRestrictions)
			{
				restr.commitRestrictions(restrictions);
			}
			
			return restrictions;
		}
		
		public void addToLayout(GridBagHelper gb)
		{
			for (CompRestriction<?> restr : this.d_allRestrictions)
			{
				restr.addToLayout(gb);
			}
		}
	}
	
	/**
	 * Restriction row for attractors; it offers every AttractorRestrictions.Mode, and a null mode
	 * is shown as "<mixed>".
	 */
	public static class AttractorsRestriction
		extends ObjsRestriction<AttractorRestrictions.Mode, Attractor>
	{
		public AttractorsRestriction(MerlinData md)
		{
			super(md, Intl.intl("Allowed Attractors:"), 
					Intl.intl("Attractors"), Attractor.class, md.attractors, 
					Predicates.alwaysTrue(), 
					(mode)->mode == null ? new Pair<>(Intl.intl("<mixed>"), null) : 
						guiUtil.encodeToHtmlLabel(mode.name, mode.desc), 
					AttractorRestrictions.Mode.FROM_LIST, 
					AttractorRestrictions.Mode.values());
		}
		
		/**
		 * A null value loads a null mode, accepted, with no attractors.
		 */
		public void setValue(AttractorRestrictions attrRestr)
		{
			if (attrRestr == null)
			{
				load(null, true, Collections.emptySet());
				return;
			}
			
			load(attrRestr.mode, !attrRestr.rejected, attrRestr.attractors);
		}
		
		/**
		 * The stored rejected flag is the inverse of the Accept choice.
		 */
		public AttractorRestrictions getValue()
		{
			ObjsRestriction<AttractorRestrictions.Mode, Attractor>.Data attrRestr = save();
			return new AttractorRestrictions(attrRestr.mode, !attrRestr.accepted, 
					attrRestr.objs);
		}
	}
	
	/**
	 * Movement tab: assistance flags, one-way door handling, escalator preference, initial
	 * orientation, attractor susceptibilities and attractor restrictions.
	 */
	private static class MovementPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = 
				Intl.intl("Movement");
		
		private final JButton d_resetBtn;
		private final guiCheckBox d_assisted;
		private final guiCheckBox d_requiresAssistance;
		private final guiCheckBox d_ignoreOnewayDoors; 
		private final guiComboBox<EscalatorPreference> d_escalatorPreference;
		private final VerboseCurveEditor d_orient;
		private final VerboseCurveEditor d_attractorSuscSeek;
		private final VerboseCurveEditor d_attractorSuscWait;
		private final AttractorsRestriction d_attrRestrictions;
		
		public MovementPanel()
		{
			final MerlinData md = MerlinApp.getApp().getData();
			
			guiLabel orientLbl = new guiLabel(Intl.intl("Initial Orientation:"));
			orientLbl.setToolTipText(Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"));
			this.d_orient = new VerboseCurveEditor(7, false, UnitDoubleVR.unbounded());
			
			this.d_assisted = new guiCheckBox(Intl.intl("Requires Assistance"), false);
			this.d_assisted.setToolTipText(Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."));
			
			this.d_requiresAssistance = new guiCheckBox(Intl.intl("Requires Assistance to Move"), false);
			this.d_requiresAssistance.setToolTipText(Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."));
			
			this.d_ignoreOnewayDoors = new guiCheckBox(Intl.intl("Ignore One-way Door Restrictions"), true);
			String ignoreOnewayTT = Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>stairs, and ramps. If they ignore it, they will go through in either <br>direction; if not, they will go only in the required direction.");
			ignoreOnewayTT = "<html>" + ignoreOnewayTT + "</html>";
			this.d_ignoreOnewayDoors.setToolTipText(ignoreOnewayTT);
			
			guiLabel escalatorPrefLabel = new guiLabel(Intl.intl("Escalator Preference:"));
			this.d_escalatorPreference = guiUtil.newCombo(
					val -> new Pair<>(val.name, null), EscalatorPreference.values());
			String EscPrefTT = Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand");
			escalatorPrefLabel.setToolTipText(EscPrefTT);
			
			Supplier<VerboseCurveEditor> newSuscEditor = ()->new VerboseCurveEditor(
					10, false, 
					UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
			
			this.d_attractorSuscSeek = newSuscEditor.get();
			this.d_attractorSuscWait = newSuscEditor.get();
			
			this.d_attrRestrictions = new AttractorsRestriction(md);
			
			this.d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			this.d_resetBtn.addActionListener(evt ->
			{
				if (!checkReset(this, TITLE)) { return; }
						
				init(new OccProfile());
				setModified(true);
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			// The Requires Assistance row is added to the layout only when MerlinApp.isFP() is
			// true, but the box is still loaded and committed every time.
			if (MerlinApp.isFP()) { gb.addRow(this.d_assisted, 1d, 0); }
			gb.addRow(orientLbl, this.d_orient, 1d, 0);
			gb.addRow(this.d_requiresAssistance, 0);
			gb.addRow(this.d_ignoreOnewayDoors, 0);
			gb.addRow(escalatorPrefLabel, this.d_escalatorPreference, 0);
			gb.addRow(guiUtil.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.displayName,
					OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()),
					this.d_attractorSuscSeek, 0);
			gb.addRow(guiUtil.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.displayName,
					OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()), 
					this.d_attractorSuscWait, 0);
			this.d_attrRestrictions.addToLayout(gb);
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			gb.addRow(this.d_resetBtn, 0);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify)) { return false; }
			
			// The attractor row fails when its mode is null, for example after loading a profile
			// with no attractor restrictions.
			if (!this.d_attrRestrictions.validateData(this, showWarn, allowModify))
			{ return false; }

			return true;
		}
		
		public void init(OccProfile dataObj)
		{
			assert(dataObj != null);
			
			this.d_orient.setValue(dataObj.getProperty(OccProfile.PROP_INIT_ORIENT));
			// Urn-valued properties show only their dominant value here, and commit writes back a
			// single-value urn.
			this.d_assisted.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ASSIST)));
			this.d_requiresAssistance.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
			// The checkbox is the inverse of the stored property: a profile that obeys one-way
			// doors shows the box unchecked.
			this.d_ignoreOnewayDoors.setSelected(!UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
			this.d_escalatorPreference.setSelectedItem(
					UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ESCALATOR_PREF)));
			this.d_attractorSuscSeek.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK));
			this.d_attractorSuscWait.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE));
			this.d_attrRestrictions.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
			setModified(false);
		}
		
		public void commit(OccProfile dataObj, boolean changeModified)
		{
			assert(dataObj != null);
			
			dataObj.setIfNotDefault(OccProfile.PROP_ASSIST, 
					toUrn(this.d_assisted.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, 
					toUrn(this.d_requiresAssistance.isSelected()));
			// Negated again when saving, so a checked box stores obey=false.
			dataObj.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, 
					toUrn(!this.d_ignoreOnewayDoors.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_ESCALATOR_PREF, 
					toUrn(this.d_escalatorPreference.getSelectedItem()));
			dataObj.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, 
					this.d_orient.getValue());
			
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, 
					this.d_attractorSuscSeek.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, 
					this.d_attractorSuscWait.getValue());
			
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, 
					this.d_attrRestrictions.getValue());
			
			if (changeModified) { setModified(false); }
		}
	}
	
	/**
	 * Wraps one value in an Urn for the urn-valued properties written by MovementPanel and
	 * OutputPanel.
	 */
	private static <T> IUrn<T> toUrn(T value)
	{
		return new Urn<>(value);
	}
	
	/**
	 * Output tab with one checkbox for extra CSV output.
	 */
	private static class OutputPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = 
				Intl.intl("Output");
		
		private final guiCheckBox d_extraOutput = new guiCheckBox(
				Intl.intl("Print CSV Data"), false);
		
		public OutputPanel()
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(this.d_extraOutput, 0);
			gb.finalizeRows();
		}
		
		public void init(OccProfile dataObj)
		{
			assert (dataObj != null);
			this.d_extraOutput.setSelected(UrnUtil.getDominant(
					dataObj.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
			setModified(false);
		}
		
		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert (dataObj != null);
			dataObj.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, 
					toUrn(this.d_extraOutput.isSelected()));
			
			if (changeModified) { setModified(false); }
			
			return dataObj;
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
			{ return false; }
			
			// The confirmation appears only when the checkbox was changed in this session, is now
			// checked, and warnings are allowed. Choosing anything other than Yes fails
			// validation, so the edit is not accepted.
			if (this.d_extraOutput.isModified() && 
					this.d_extraOutput.isSelected() && showWarn)
			{
				//Show notice about CSV printing using significant computing 
				//resources
				String msg = Intl.intl(
						"WARNING: Enabling CSV output for many occupants may use significant computing\n"
						+ "resources and/or disk space during simulation. Are you sure you want to enable\n"
						+ "this feature?");
				
				int opt = JOptionPane.showConfirmDialog(
						SwingUtilities.getWindowAncestor(OutputPanel.this), 
						msg, Intl.intl("CSV Output"), 
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				
				if (opt != JOptionPane.YES_OPTION)
				{ return false; }
			}
			
			return true;
		}
	}
	
	/**
	 * Door Choice tab: the cost-factor curves and the advanced door-preference settings.
	 */
	private static class DoorChoicePanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = 
				Intl.intl("Door Choice");
		
		private final IValEditor<ICurve> d_localTime;
		private final IValEditor<ICurve> d_queueTime;
		private final IValEditor<ICurve> d_tailTime;
		private final IValEditor<ICurve> d_elevatorWaitTime;
		private final IValEditor<ICurve> d_currDoorPref;
		private final IValEditor<ICurve> d_doubleDist;
		private final JButton d_resetBtn;
		
		public DoorChoicePanel()
		{
			this.d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			this.d_resetBtn.addActionListener(new ActionListener()
			{				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (!checkReset(DoorChoicePanel.this, TITLE))
					{ return; }
					
					init(new OccProfile());
					setModified(true);
				}
			});
			
			guiLabel localTimeLbl = newLbl(
					Intl.intl("Current Room Travel Time:"), 
					Intl.intl("This value affects the cost of travelling to a door in the occupant's\n"
					+ "current room.  Higher values increase a door's cost in this category."));
			this.d_localTime = new VerboseCurveEditor(11, false);
			
			guiLabel queueLbl = newLbl(
					Intl.intl("Current Room Queue Time:"), 
					Intl.intl("This value affects the cost of waiting in a queue at a door in the\n"
					+ "occupant's current room.  Higher values increase a door's cost in\n"
					+ "this category."));
			this.d_queueTime = new VerboseCurveEditor(11, false);
			guiLabel tailLbl = newLbl(
					Intl.intl("Global Travel Time:"), 
					Intl.intl("This value affects the cost of travelling from a door in the occupant's\n"
					+ "current room to an exit or the occupant's next goal. Higher values increase\n"
					+ "a door's cost in this category."));
			this.d_tailTime = new VerboseCurveEditor(11, false);
			
			guiLabel elevatorWaitTimeLbl = newLbl(
					Intl.intl("Elevator Wait Time:"), 
					Intl.intl("This value determines for how long occupants wait for an elevator even if there\n"
					+ "is a faster alternative.\n"));			
			this.d_elevatorWaitTime = new VerboseCurveEditor(1, false);

			guiLabel currDoorPrefLbl = newLbl(
					Intl.intl("Current Door Preference:"), 
					Intl.intl("This value is used to help occupants stick to their currently chosen\n"
					+ "doors, preventing excessive switching.  A value of 100 % will cause\n"
					+ "occupants to never switch doors, and a value of 0 % will allow occupants\n"
					+ "to freely change their selected doors."));
			this.d_currDoorPref = new VerboseCurveEditor(10, false);
			
			guiLabel doubleLbl = newLbl(
					Intl.intl("Current Room Distance Penalty:"), 
					Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
					+ "This value is used as a simple way to model fatigue.  The further an occupant\n"
					+ "travels in a room, the more the occupant prefers shorter distances over shorter\n"
					+ "times.<br>"
					+ "More precisely, every time the occupant travels this distance in the current\n"
					+ "room, the overall travel time cost will have doubled."));
			this.d_doubleDist = new VerboseCurveEditor(0, false);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
			
			gb.indent();
			gb.addRow(localTimeLbl, this.d_localTime, 1d, 0);
			gb.addRow(queueLbl, this.d_queueTime, 1d, 0);
			gb.addRow(tailLbl, this.d_tailTime, 1d, 0);
			gb.addRow(elevatorWaitTimeLbl, this.d_elevatorWaitTime, 1d, 0);
			gb.unindent();
			
			gb.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
			gb.indent();
			gb.addRow(currDoorPrefLbl, this.d_currDoorPref, 1d, 0);
			gb.addRow(doubleLbl, this.d_doubleDist, 1d, 0);
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			gb.unindent();
			gb.addRow(this.d_resetBtn, 0);
		}
		
		/**
		 * Loads each curve editor from its property and clears the modified flag.
		 */
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			
			this.d_localTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
			this.d_queueTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
			this.d_tailTime.setValue(dataObj.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
			this.d_elevatorWaitTime.setValue(dataObj.getProperty(
					OccProfile.PROP_ELEVATOR_WAIT_TIME));
			this.d_currDoorPref.setValue(dataObj.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
			this.d_doubleDist.setValue(dataObj.getProperty(
					OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));
			setModified(false);
		}
		
		/**
		 * Writes each curve back through setIfNotDefault.
		 */
		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, 
					this.d_localTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, 
					this.d_queueTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, 
					this.d_tailTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, 
					this.d_elevatorWaitTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, 
					this.d_currDoorPref.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, 
					this.d_doubleDist.getValue());
			
			if (changeModified) { setModified(false); }
			return dataObj;
		}
	}
	
	/**
	 * Dialog panel for choosing one spacing rule: personal distance, queue density or queue area,
	 * each with its own curve editor.
	 */
	private static class SpacingPnl extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private final IValEditor<ICurve> d_personalDist;
		private final IValEditor<ICurve> d_queueDensity;
		private final IValEditor<ICurve> d_queueArea;
		
		private final guiRadioButton d_comfortDistRB;
		private final guiRadioButton d_queueDensityRB;
		private final guiRadioButton d_queueAreaRB;
		
		public SpacingPnl(int curveOpts)
		{
			BiFunction<String, String, guiRadioButton> newRB = (lbl, tt) ->
			setTooltip(new guiRadioButton(lbl), tt);
			
			// Each editor is given a constant starting value before any load, so a type that is
			// not loaded still shows a value when its button is picked.
			BiFunction<Double, Unit, ConstantCurve> cc = 
					(val, unit)->new ConstantCurve(new UnitDouble(val, unit));
			
			//personal distance
			this.d_comfortDistRB = newRB.apply(Intl.intl("Personal Distance:"), 
					Intl.intl("The desired separation distance to maintain with other occupants."));
			this.d_personalDist = new VerboseCurveEditor(0, false, curveOpts);
			this.d_personalDist.setValue(cc.apply(0.08, SI.METER));
			
			LinkStatus.link(this.d_comfortDistRB, this.d_personalDist.getComponent());
			
			//density
			this.d_queueDensityRB = newRB.apply(Intl.intl("From Queue Density:"), 
					Intl.intl("An approximate occupant density to maintain."));
			this.d_queueDensity = new VerboseCurveEditor(3, false, curveOpts);
			this.d_queueDensity.setValue(cc.apply(4d, SIUS.unit(3)));
			
			LinkStatus.link(this.d_queueDensityRB, this.d_queueDensity.getComponent());
			
			//area
			this.d_queueAreaRB = newRB.apply(Intl.intl("From Queue Area:"), 
					Intl.intl("An approximate amount of area to maintain around the occupant."));
			this.d_queueArea = new VerboseCurveEditor(2, false, curveOpts);
			this.d_queueArea.setValue(cc.apply(0.25, SIUS.unit(2)));
			
			LinkStatus.link(this.d_queueAreaRB, this.d_queueArea.getComponent());
			
			//group options
			guiUtil.group(this.d_comfortDistRB, this.d_queueDensityRB, this.d_queueAreaRB);

			//layout
			GridBagHelper gb = new GridBagHelper(this);
			gb.addIdentRow(this.d_comfortDistRB, this.d_personalDist, 1d, 0);
			gb.addIdentRow(this.d_queueDensityRB, this.d_queueDensity, 1d, 0);
			gb.addIdentRow(this.d_queueAreaRB, this.d_queueArea, 1d, 0);
			gb.finalizeRows();
		}
		
		/**
		 * Selects the radio button for the stored type and loads the value into that type's
		 * editor. The other editors keep their starting values. A null spacing calls
		 * setSelected(false) on each button.
		 */
		public void load(Spacing spacing)
		{
			if (spacing == null)
			{
				this.d_queueAreaRB.setSelected(false);
				this.d_queueDensityRB.setSelected(false);
				this.d_comfortDistRB.setSelected(false);
			}
			else
			{
				switch (spacing.type)
				{
				case AREA:
					this.d_queueAreaRB.setSelected(true);
					this.d_queueArea.setValue(spacing.val);
					break;
				case DENSITY:
					this.d_queueDensityRB.setSelected(true);
					this.d_queueDensity.setValue(spacing.val);
					break;
				case COMFORT_DIST:
					this.d_comfortDistRB.setSelected(true);
					this.d_personalDist.setValue(spacing.val);
					break;
				}
			}
		}
		
		/**
		 * Checks the buttons in the order comfort distance, area, density, which differs from
		 * their display order. Returns null when none is selected.
		 */
		public Spacing save()
		{
			SpacingType type;
			ICurve val;
			if (this.d_comfortDistRB.isSelected())
			{
				type = SpacingType.COMFORT_DIST;
				val = this.d_personalDist.getValue();
			}
			else if (this.d_queueAreaRB.isSelected())
			{
				type = SpacingType.AREA;
				val = this.d_queueArea.getValue();
			}
			else if (this.d_queueDensityRB.isSelected())
			{
				type = SpacingType.DENSITY;
				val = this.d_queueDensity.getValue();
			}
			else { return null; }
			
			return new Spacing(type, val);
		}
	}
	
	/**
	 * Dialog panel for speed-in-smoke settings: a mode, a threshold visibility, and a custom
	 * function that is used either as given or as a factor.
	 */
	private static class SpeedInSmokePnl extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final IFunction1d DEFAULT_CUSTOM_ASGIVEN = 
				PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF);
		
		private static final IFunction1d DEFAULT_CUSTOM_ASFACTOR = 
				PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF_ASFACTOR);
		
		private final guiRadioButton d_rbDisabled;
		private final guiRadioButton d_rbFridolf;
		private final guiRadioButton d_rbUserFuncVis;
		
		private final MerlinUDF d_thresholdVis;
		
		private final guiPanel d_userFuncCardPanel;
		private final IValEditor<IFunction1d> d_userFuncVis;
		private final IValEditor<IFunction1d> d_userFuncAsFactor;
		
		private final guiRadioButton d_userFuncTypeAsIs;
		private final guiRadioButton d_userFuncTypeFactor;

		public SpeedInSmokePnl()
		{
			//Create components
			this.d_rbDisabled = new guiRadioButton(Intl.intl("Disabled"));
			this.d_rbDisabled.setToolTipText(Intl.intl("Occupant speed not influenced by smoke."));
			
			this.d_rbFridolf = new guiRadioButton(Intl.intl("Fridolf et al - Method 3"));
			this.d_rbFridolf.setToolTipText(Intl.intl("Function based on both visibility and smoke-free max speed."));
			
			this.d_rbUserFuncVis = new guiRadioButton(Intl.intl("Custom Function of Visibility"));
			this.d_rbUserFuncVis.setToolTipText(Intl.intl("Calculate maximum speed using a user defined function of visibility."));
			
			guiUtil.group(this.d_rbDisabled, this.d_rbFridolf, this.d_rbUserFuncVis);
			
			guiLabel lblThresholdVis = newLbl(Intl.intl("Threshold Visibility:"), 
					Intl.intl("Maximum value for visibility to influence occupant speed."));
			this.d_thresholdVis = new MerlinUDF(0);
			
			guiLabel lblUserFuncVis = newLbl(Intl.intl("Function:"), Intl.intl("Custom maximum speed function."));
			this.d_userFuncVis = funcEditorVisibility();
			this.d_userFuncAsFactor = funcEditorAsFactor();
			
			final String funcOptionVis = Intl.intl("Use as Given");
			final String funcOptionFactor = Intl.intl("Use as Factor");
			
			// The two function editors share one CardLayout panel; the type radio buttons pick the
			// card by the same strings used as card names when the editors were added.
			this.d_userFuncCardPanel = new guiPanel(new CardLayout());
			this.d_userFuncCardPanel.add(this.d_userFuncVis.getComponent(), funcOptionVis);
			this.d_userFuncCardPanel.add(this.d_userFuncAsFactor.getComponent(), funcOptionFactor);
			
			guiLabel lblUserFuncVisType = newLbl(Intl.intl("Function Type:"), "");
			this.d_userFuncTypeAsIs = new guiRadioButton(funcOptionVis);
			this.d_userFuncTypeAsIs.setToolTipText(Intl.intl("Maximum speed value will be used as given."));
			this.d_userFuncTypeFactor = new guiRadioButton(funcOptionFactor);
			this.d_userFuncTypeFactor.setToolTipText(Intl.intl("Value will be used as a factor to scale smoke-free max speed."));
			
			ButtonGroup bgFuncType = guiUtil.group(this.d_userFuncTypeAsIs, this.d_userFuncTypeFactor);
			// Only SELECTED events switch cards, so the deselect event from the other button in
			// the group does not trigger a second switch.
			guiUtil.addItemListener(bgFuncType, (evt) -> { 
				if (evt.getStateChange() == ItemEvent.SELECTED && evt.getSource() == d_userFuncTypeAsIs) {
					CardLayout cards = (CardLayout) d_userFuncCardPanel.getLayout();
					cards.show(d_userFuncCardPanel, funcOptionVis);
				} else if (evt.getStateChange() == ItemEvent.SELECTED && evt.getSource() == d_userFuncTypeFactor) {
					CardLayout cards = (CardLayout) d_userFuncCardPanel.getLayout();
					cards.show(d_userFuncCardPanel, funcOptionFactor);
				}
				
			});
			
			// The threshold, function type and function controls are linked to the custom-function
			// radio button; guiUtil.link is handed that button and the list of components.
			guiUtil.link(this.d_rbUserFuncVis, new Component[] { lblThresholdVis, this.d_thresholdVis,
					lblUserFuncVis, this.d_userFuncCardPanel, lblUserFuncVisType, this.d_userFuncTypeAsIs,
					this.d_userFuncTypeFactor });
			
			//Layout components
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(this.d_rbDisabled, 1d, 0);
			gb.addRow(this.d_rbFridolf, 1d, 0);
			gb.addRow(this.d_rbUserFuncVis, 1d, 0);
			gb.addIdentRow(lblThresholdVis, +1, this.d_thresholdVis, 1d, 0);
			gb.addIdentRow(lblUserFuncVisType, this.d_userFuncTypeAsIs, this.d_userFuncTypeFactor, 1d, 0);
			gb.addIdentRow(lblUserFuncVis, this.d_userFuncCardPanel, 1d, 0);
			gb.finalizeRows();
		}
		
		/**
		 * The function maps visibility to maximum speed, both with lower bounds of 0.0, and uses
		 * DEFAULT_CUSTOM_ASGIVEN as the non-null fallback.
		 */
		private static IValEditor<IFunction1d> funcEditorVisibility()
		{
			return Function1dEditorFactory.nonNullable(
					new Function1dProp("speedInSmoke", DEFAULT_CUSTOM_ASGIVEN, 
							Intl.intl("Max Speed Function"), 
							Intl.intl("Occupant speed limit as a function of visibility."), 
							Intl.intl("Speed in Smoke:"), 
							new Var(Intl.intl("Visibility"), 0,
									UnitDoubleVR.above(SIUS.newud(0.0, 0), true)),
							new Var(Intl.intl("Max Speed"), 5,
									UnitDoubleVR.above(SIUS.newud(0.0, 5), true)),
							new UnitDouble[] { 
									SIUS.newud(0.0, 0), null,
									SIUS.newud(0.0, 5), null}), false, 
					() -> DEFAULT_CUSTOM_ASGIVEN, 7);
		}
		
		/**
		 * Same visibility input, but the output is a unitless fraction of the smoke-free maximum
		 * speed, with DEFAULT_CUSTOM_ASFACTOR as fallback.
		 */
		private static IValEditor<IFunction1d> funcEditorAsFactor()
		{
			return Function1dEditorFactory.nonNullable(
					new Function1dProp("speedInSmoke", DEFAULT_CUSTOM_ASFACTOR, 
							Intl.intl("Max Speed Function"), 
							Intl.intl("Occupant speed limit as a factor."), 
							Intl.intl("Speed in Smoke:"), 
							new Var(Intl.intl("Visibility"), 0,
									UnitDoubleVR.above(SIUS.newud(0.0, 0), true)),
							new Var(Intl.intl("Fraction of Max Speed"), 11,
									UnitDoubleVR.above(new UnitDouble(0.0, Unit.ONE), true)),
							new UnitDouble[] { 
									SIUS.newud(0.0, 0), null,
									new UnitDouble(0.0, Unit.ONE), null}), false, 
					() -> DEFAULT_CUSTOM_ASFACTOR, 7);
		}
		
		/**
		 * A null config is replaced with the default config before loading. The editor for the
		 * stored function type gets the stored function, and the other editor gets its default, so
		 * switching type starts from a sensible curve.
		 */
		public void load(SpeedInSmokeConfig data)
		{
			if (data == null)
			{
				data = new SpeedInSmokeConfig(
						SpeedInSmoke.Data.DEFAULT);
			}
			
			this.d_rbDisabled.setSelected(data.mode == SpeedInSmoke.Mode.DISABLED);
			this.d_rbFridolf.setSelected(data.mode == SpeedInSmoke.Mode.FRIDOLF);
			this.d_rbUserFuncVis.setSelected(data.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY);

			this.d_thresholdVis.setValue(data.customFuncVisThreshold);
			if (data.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN && data.customFuncVis != null)
			{
				this.d_userFuncVis.setValue(data.customFuncVis);
			}
			else
			{
				this.d_userFuncVis.setValue(DEFAULT_CUSTOM_ASGIVEN);
			}
			
			if (data.customFuncVisType == SpeedInSmoke.FuncType.AS_FACTOR && data.customFuncVis != null)
			{
				this.d_userFuncAsFactor.setValue(data.customFuncVis);
			}
			else
			{
				this.d_userFuncAsFactor.setValue(DEFAULT_CUSTOM_ASFACTOR);
			}
			
			this.d_userFuncTypeAsIs.setSelected(data.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN);
			this.d_userFuncTypeFactor.setSelected(data.customFuncVisType == SpeedInSmoke.FuncType.AS_FACTOR);
		}
		
		/**
		 * Throws IllegalStateException when no mode or no function type is selected. Only the
		 * editor for the selected type is saved; the other editor's contents are dropped.
		 */
		public SpeedInSmokeConfig save()
		{
			SpeedInSmoke.Mode mode;
			if (this.d_rbDisabled.isSelected())
			{
				mode = SpeedInSmoke.Mode.DISABLED;
			}
			else if (this.d_rbFridolf.isSelected())
			{
				mode = SpeedInSmoke.Mode.FRIDOLF;
			}
			else if (this.d_rbUserFuncVis.isSelected())
			{
				mode = SpeedInSmoke.Mode.CUSTOM_VISIBILITY;
			}
			else
			{
				throw new IllegalStateException("unknown mode");
			}
			
			SpeedInSmoke.FuncType customFuncType;
			IFunction1d customFunc;
			if (this.d_userFuncTypeAsIs.isSelected())
			{
				customFuncType = SpeedInSmoke.FuncType.AS_GIVEN;
				customFunc = this.d_userFuncVis.getValue();
			}
			else if (this.d_userFuncTypeFactor.isSelected())
			{
				customFuncType = SpeedInSmoke.FuncType.AS_FACTOR;
				customFunc = this.d_userFuncAsFactor.getValue();
			}
			else
			{
				throw new IllegalStateException("unknown custom function type");
			}
			
			return new SpeedInSmokeConfig(mode,
					(UnitDouble)this.d_thresholdVis.getValue(),
					customFuncType, customFunc);
		}
	}
	
	/**
	 * Shape panel: a combo chooses cylinder or polygon, and a card panel shows the matching
	 * settings. It is embedded in the Characteristics tab and also opened on its own by
	 * ShapeEditor.
	 */
	private static class ShapePnl extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private MerlinComboBox<VehicleShape> d_cbVehicleShape;
		private VerboseCurveEditor d_shoulderWidth;
		private VerboseCurveEditor d_height;

		private final guiPanel d_cardPanel;
		private final guiComboBox<ShapeTypeEnum> d_cbShapeType;
		private final guiCheckBox d_reduceDiamOccsCyl;
		private final guiCheckBox d_reduceDiamOccsPol;
		private final guiCheckBox d_reduceDiamGeom;
		private final guiDoubleField d_redFactorOccsCyl;
		private final guiDoubleField d_redFactorOccsPol;
		private final MerlinUDF d_minDiamGeom;
		private Component d_parent;
		
		
		public ShapePnl(int curveOpts)
		{
			guiLabel shoulderWidthLbl = newLbl(Intl.intl("Diameter:"), 
					Intl.intl("The occupant diameter used when performing collisions with other occupants."));
			this.d_shoulderWidth = new VerboseCurveEditor(6, false, curveOpts);
			
			guiLabel heightLbl = newLbl(Intl.intl("Height:"), 
					Intl.intl("The height used when performing collisions with other occupants."));
			this.d_height = new VerboseCurveEditor(0, false, curveOpts);
			
			// With curve option 1 the curve-type combos of both diameter and height are disabled,
			// so the editors stay on their current curve type.
			if (curveOpts == 1)
			{
				this.d_shoulderWidth.getComboBox().setEnabled(false);
				this.d_height.getComboBox().setEnabled(false);
			}
			
			guiLabel vehicleShapeLbl = 
					newLbl(Intl.intl("Vehicle Shape:"), 
							Intl.intl("Shape of the vehicle agent."));
			this.d_cbVehicleShape = new MerlinComboBox<VehicleShape>(
					MerlinApp.getApp().getData(), VehicleShape.class);
			this.d_cbVehicleShape.setPreferredSize(new Dimension(150, 
					this.d_cbVehicleShape.getPreferredSize().height));
			
			final String reduceDiamOccs = Intl.intl("Reduce diameter to resolve congestion");
			guiLabel squeezeLblCyl = newLbl(Intl.intl("Reduction Factor:"), 
							Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));
			guiLabel squeezeLblPol = newLbl(Intl.intl("Reduction Factor:"), 
					Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));
			guiLabel minDiamLbl = 	newLbl(Intl.intl("Minimum Diameter:"), 
					Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."));
			
			this.d_reduceDiamOccsCyl = new guiCheckBox(reduceDiamOccs);
			this.d_reduceDiamOccsPol = new guiCheckBox(reduceDiamOccs);
			this.d_reduceDiamGeom = new guiCheckBox(Intl.intl("Reduce diameter to move through narrow geometry"));
			this.d_reduceDiamGeom.setToolTipText(Intl.intl("Reduced diameter applies only to steering-mode simulations "
					+ "and is not used by SFPE-mode simulations."));
			this.d_redFactorOccsCyl = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			this.d_redFactorOccsPol = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			this.d_minDiamGeom = new MerlinUDF(SI.CENTI(SI.METER));

			int prefWidth = 90;
			this.d_redFactorOccsCyl.setPreferredSize(new Dimension(prefWidth, this.d_redFactorOccsCyl.getPreferredSize().height));
			this.d_redFactorOccsPol.setPreferredSize(new Dimension(prefWidth, this.d_redFactorOccsPol.getPreferredSize().height));
			this.d_minDiamGeom.setPreferredSize(new Dimension(prefWidth, this.d_minDiamGeom.getPreferredSize().height));
			
			HTMLBtn editVehicleShape = new HTMLBtn(Intl.intl("Edit..."));
			// Vehicle shapes are edited through a MerlinOp run by UIHook, starting at the shape
			// now selected in the combo.
			editVehicleShape.addActionListener((e) ->
			{
				MerlinOp op = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						EditProps.editVehicleShapes(
								MerlinApp.getApp(), MerlinApp.getApp().getData(), 
								Optional.of(d_cbVehicleShape.getSelectedItem()));
					}
				};
				UIHook.run(this, "Edit Vehicle Shapes", op, 0);
			});
			
			//Link components
			LinkStatus.link(this.d_reduceDiamOccsCyl, this.d_redFactorOccsCyl, squeezeLblCyl);
			LinkStatus.link(this.d_reduceDiamOccsPol, this.d_redFactorOccsPol, squeezeLblPol);
			LinkStatus.link(this.d_reduceDiamGeom, this.d_minDiamGeom, minDiamLbl);

			//Cylinder Panels layout
			guiPanel cylinderPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(cylinderPnl);
			gb.add(shoulderWidthLbl);
			this.d_shoulderWidth.addTwoComps(gb, false);
			gb.add(heightLbl);
			this.d_height.addTwoComps(gb, false);
			gb.addRow(this.d_reduceDiamOccsCyl, GridBagHelper.REMAINING);
			gb.addIdentRow(squeezeLblCyl, +2, this.d_redFactorOccsCyl);
			gb.addRow(this.d_reduceDiamGeom, GridBagHelper.REMAINING);
			gb.addIdentRow(minDiamLbl, +2, this.d_minDiamGeom);
			gb.finalizeRows();

			//Polygon Panel layout
			guiPanel polygonPnl = new guiPanel();
			gb = new GridBagHelper(polygonPnl);
			gb.addRow(vehicleShapeLbl, this.d_cbVehicleShape, GridBagHelper.Fill.HORIZONTAL, editVehicleShape);
			gb.addRow(this.d_reduceDiamOccsPol, GridBagHelper.REMAINING);
			gb.addIdentRow(squeezeLblPol, this.d_redFactorOccsPol);
			gb.finalizeRows();
			
			//Create combo box with tooltip
			this.d_cbShapeType = new guiComboBox<ShapeTypeEnum>(ShapeTypeEnum.values());
	        // Shows each shape type's name and puts its tooltip on the list cell; the second
	        // listener copies the chosen type's tooltip onto the closed combo.
	        this.d_cbShapeType.setRenderer(new DefaultListCellRenderer() {
				
				private static final long serialVersionUID = 1L;

				@Override
	            public Component getListCellRendererComponent(JList<?> list,
	                    final Object value, final int index, final boolean isSelected, 
	                    final boolean cellHasFocus) {

	            	super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	            	
                    ShapeTypeEnum p = (ShapeTypeEnum) value;
                    this.setText(p.name);
                    this.setToolTipText(p.tt);
                    return this;
	            }
	        });
	        this.d_cbShapeType.addItemListener(e ->
	        {
	        	if (e.getStateChange() != ItemEvent.SELECTED) { return; }
	        	
	        	this.d_cbShapeType.setToolTipText(((ShapeTypeEnum)
	        			this.d_cbShapeType.getSelectedItem()).tt);
	        });
			
			//Layout Card on main panel
			CardLayout cardLayout = new CardLayout();
			// Cards are keyed by the enum's name text, which the switching listener uses again, so
			// the two constants need distinct names.
			this.d_cardPanel = new guiPanel(cardLayout);
			this.d_cardPanel.add(cylinderPnl, ShapeTypeEnum.CYLINDER.name);
			this.d_cardPanel.add(polygonPnl, ShapeTypeEnum.POLYGON.name);
			this.d_cbShapeType.addItemListener(e -> 
			{
				if (e.getStateChange() != ItemEvent.SELECTED) { return; }
				
				ShapeTypeEnum selItem = (ShapeTypeEnum) this.d_cbShapeType.getSelectedItem();
				cardLayout.show(this.d_cardPanel, selItem.name);
			});
			
        	
			//Layout main panel
			gb = new GridBagHelper(this);
			// Lays itself out through add with itself as the parent; CharPanel calls add with its
			// own GridBagHelper instead.
			add(gb, this);
			
			loadDefaults();
		}
		
		/**
		 * Remembers parent as the owner for validation error dialogs, so add must run before
		 * validateData can show a message.
		 */
		public void add(GridBagHelper gb, Component parent)
		{
			gb.addRow(Intl.intl("Shape:"), this.d_cbShapeType, GridBagHelper.Fill.HORIZONTAL);
			gb.addIdentRow(this.d_cardPanel, 1d, 5);
			this.d_parent = parent;
		}
		
		/**
		 * Resets to defaults first, so fields missing from shape show default values. Only
		 * non-null fields are applied. The reduction checkboxes are ticked when the matching
		 * optional value is present.
		 */
		public void load(OccShape shape)
		{
			loadDefaults();
			if (shape == null) return;
			
			if (shape.shoulderWidth != null) 
				this.d_shoulderWidth.setValue(shape.shoulderWidth);
			if (shape.geomShoulderWidth != null)
				this.d_minDiamGeom.setValue(shape.geomShoulderWidth);
			if (shape.height != null) 
				this.d_height.setValue(shape.height);
			
			if (shape.minSqueezeFactor != null)
			{
				this.d_redFactorOccsCyl.setValue(shape.minSqueezeFactor);
				this.d_redFactorOccsPol.setValue(shape.minSqueezeFactor);
			}
			
			switch (shape.type)
			{
			case CYLINDER:
				this.d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
				this.d_reduceDiamGeom.setSelected((shape.geomShoulderWidth != null));
				this.d_reduceDiamOccsCyl.setSelected(shape.minSqueezeFactor != null);
				break;
			case POLYGON:
				this.d_cbShapeType.setSelectedItem(ShapeTypeEnum.POLYGON);
				this.d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
				this.d_reduceDiamOccsPol.setSelected(shape.minSqueezeFactor != null);
				break;
			}
		}
		
		/**
		 * A null default for the geometry diameter falls back to 33 cm in the field, and the
		 * geometry-reduction box is then left unticked.
		 */
		private void loadDefaults()
		{
			this.d_shoulderWidth.setValue(OccProfile.PROP_DIAMETER.defVal);
			this.d_height.setValue(OccProfile.PROP_HEIGHT.defVal);
			this.d_redFactorOccsCyl.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			this.d_redFactorOccsPol.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);

			this.d_minDiamGeom.setValue(OccProfile.PROP_GEOM_DIAMETER.defVal != null 
					? (UnitDouble) OccProfile.PROP_GEOM_DIAMETER.defVal
					: new UnitDouble(33d, SI.CENTI(SI.METER)));
			this.d_reduceDiamOccsCyl.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			this.d_reduceDiamOccsPol.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			this.d_reduceDiamGeom.setSelected(OccProfile.PROP_GEOM_DIAMETER.defVal != null);
			this.d_cbVehicleShape.setSelectedIndex(0);

			this.d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
		}
		
		/**
		 * Only the fields for the selected type are filled; the rest stay null. A cylinder also
		 * leaves out the geometry diameter or squeeze factor whose checkbox is clear.
		 */
		public OccShape save()
		{
			VehicleShape vehicleShape = null;
			ICurve shoulderWidth = null;
			UnitDouble minDiamGeom = null;
			ICurve height = null;
			Double minSqueezeFactor = null;
			
			ShapeTypeEnum selection = (ShapeTypeEnum) this.d_cbShapeType.getSelectedItem();
			
			boolean isSelectedCylinder = selection.equals(ShapeTypeEnum.CYLINDER);
			boolean isSelectedPolygon  = selection.equals(ShapeTypeEnum.POLYGON);
			

			if (isSelectedCylinder)
			{
				shoulderWidth = this.d_shoulderWidth.getValue();
				minDiamGeom = this.d_reduceDiamGeom.isSelected()
						? (UnitDouble) this.d_minDiamGeom.getValue()
						: null;
				height = this.d_height.getValue();
				minSqueezeFactor = this.d_reduceDiamOccsCyl.isSelected()
						? (Double) this.d_redFactorOccsCyl.getValue()
						: null;
			}
			else if (isSelectedPolygon)
			{
				vehicleShape = (VehicleShape) this.d_cbVehicleShape.getSelectedItem();
				minSqueezeFactor = this.d_reduceDiamOccsPol.isSelected()
						? (Double) this.d_redFactorOccsPol.getValue()
						: null;
			}
			
			return new OccShape(vehicleShape, shoulderWidth, minDiamGeom, height, minSqueezeFactor);
		}
		
		/**
		 * Validates Data
		 * @param showWarn			Show warnings?
		 * @param allowModify		Allow for data to be modified if in the wrong
		 * @return true if no errors, else false
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
			{ return false; }
			
			OccShape shape = save();
			// Only checks cylinders that have a geometry diameter, comparing it in metres with the
			// minimum of the diameter curve through theUtil.ge. A case that passes that check
			// fails validation, with a message requiring the geometry diameter to be smaller than
			// the regular diameter.
			if (shape.type == VehicleShape.ShapeType.CYLINDER && shape.geomShoulderWidth != null
					&& theUtil.ge(shape.geomShoulderWidth.get(SI.METER), 
							shape.shoulderWidth.getMin().get(SI.METER), 0))
			{
				if (showWarn)
				{
					String msg = Intl.intl("Minimum diameter for movement through "
							+ "narrow geometry must be smaller than the regular diameter.");
					JOptionPane.showMessageDialog(this.d_parent, 
							msg, Intl.intl("Invalid Minimum Diameter"), JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Shape choices offered in the shape combo; name is used both as the displayed text and as the
	 * card key, and tt as the tooltip.
	 */
	private enum ShapeTypeEnum
	{
		CYLINDER(Intl.intl("Cylinder"), 
				Intl.intl("A shape of a regular occupant.")),

		POLYGON(Intl.intl("Polygon"), 
				Intl.intl("A shape of a vehicle occupant."));	
		
		public final String name;
		public final String tt;
		
		private ShapeTypeEnum(String name, String tt)
		{
			this.name = name;
			this.tt = tt;
		}
	}
	
	/**
	 * Corridor kinds, each with a localized description.
	 */
	public enum CorridorType
	{
		STAIR(Intl.intl("Stair")),
		RAMP(Intl.intl("Ramp"));
		
		public final String desc;
		
		private CorridorType(String desc)
		{
			this.desc = desc;
		}
	}
	
	/**
	 * Button editor for a Spacing value: its text summarizes the value, and clicking it opens a
	 * SpacingPnl dialog.
	 */
	public static class PersonalDistanceEditor
		extends HTMLBtn
		implements Modifiable, IValEditor<Spacing>
	{
		private static final long serialVersionUID = 1L;

		private final Comm d_comm;
		private Spacing d_spacing;
		private boolean d_modified;
		
		
		public PersonalDistanceEditor(Comm comm)
		{
			this(comm, 15);
		}
		
		public PersonalDistanceEditor(Comm comm, int options)
		{
			super("");
			
			this.d_comm = comm;
			this.d_modified = false;
			
			addActionListener((e) ->
			{
				// A new SpacingPnl is created for each click and loaded from the current value, so
				// closing the dialog without saving leaves nothing behind.
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), 
						Intl.intl("Personal Distance"), 9);
				
				SpacingPnl pnl = new SpacingPnl(options);
				pnl.load(this.d_spacing);
				dlg.getDialogPane().add(pnl);
				
				// The edit is applied only when doModal returns 1 and the value changed.
				// setModified(true) must follow setValue, because setValue clears the flag. touch
				// then reports the change through the shared Comm.
				if (dlg.doModal() == 1)
				{
					Spacing newSpacing = pnl.save();
					if (!Objects.equals(newSpacing, this.d_spacing))
					{
						setValue(newSpacing);
						setModified(true);

						this.d_comm.touch(e);
					}
				}
			});
			
			update();
		}
		
		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this, 1d);
		}
		
		@Override
		public JComponent getComponent()
		{
			return this;
		}
		
		@Override
		public Class<Spacing> getType()
		{
			return Spacing.class;
		}
		
		@Override
		public boolean isModified()
		{
			return this.d_modified;
		}
		
		@Override
		public void setModified(boolean modified)
		{
			this.d_modified = modified;
		}
		
		/**
		 * Equal values are ignored, so an unchanged value does not redraw the text or clear the
		 * flag.
		 */
		@Override
		public void setValue(Spacing spacing)
		{
			if (Objects.equals(spacing, this.d_spacing)) { return; }
			
			this.d_spacing = spacing;
			update();
			setModified(false);
		}
		
		@Override
		public Spacing getValue()
		{
			return this.d_spacing;
		}
				
		/**
		 * A null value shows the escaped text "&lt;mixed&gt;".
		 */
		private void update()
		{
			setText((this.d_spacing != null) ? format(this.d_spacing) : 
				Intl.intl("&lt;mixed&gt;"));
		}
		
		/**
		 * Personal distance shows only the value; the other types add their description, for
		 * example "<desc>=<value>".
		 */
		private static String format(Spacing spacing)
		{
			if (spacing.type == SpacingType.COMFORT_DIST)
			{
				return String.format("%s", guiCurveUtil.format((IDistributedVal)spacing.val));
			}
			else
			{
				return String.format("%s=%s", spacing.type.desc, 
						guiCurveUtil.format((IDistributedVal)spacing.val));
			}
		}
	}
	
	/**
	 * Button editor for the speed-in-smoke config; it works like PersonalDistanceEditor but opens
	 * a SpeedInSmokePnl.
	 */
	public static class SpeedInSmokeEditor
		extends HTMLBtn
		implements Modifiable, IValEditor<SpeedInSmokeConfig>
	{
		private static final long serialVersionUID = 1L;

		private final Comm d_comm;
		private boolean d_modified;
		private SpeedInSmokeConfig d_data;
		
		public SpeedInSmokeEditor(Comm comm)
		{
			super("");
			this.d_comm = comm;
			this.d_modified = false;
			
			addActionListener((e) ->
			{
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), 
						Intl.intl("Speed in Smoke"), 9);
				
				SpeedInSmokePnl pnl = new SpeedInSmokePnl();
				pnl.load(this.d_data);
				dlg.getDialogPane().add(pnl);
				
				// As in the other button editors, setModified(true) comes after setValue, which
				// clears the flag.
				if (dlg.doModal() == 1)
				{
					SpeedInSmokeConfig newData = pnl.save();
					if (!Objects.equals(newData, this.d_data))
					{
						setValue(newData);
						setModified(true);

						this.d_comm.touch(e);
					}
				}
			});

			update();
		}
		
		public void update()
		{
			String text;
			if (this.d_data != null)
			{
				text = format(this.d_data);
			}
			else
			{
				text = Intl.intl("&lt;mixed&gt;");
			}
			
			setText(text);
		}
		
		/**
		 * Disabled returns at once. Otherwise the mode text comes first, then the threshold and
		 * the function type, each added only when it differs from the default config. A custom
		 * function that is a ConstFunction1d is shown as its formatted value instead of "Custom
		 * Function".
		 */
		private static String format(SpeedInSmokeConfig data)
		{
			assert data != null;
			
			StringBuilder sb = new StringBuilder();
			
			if (data.mode == SpeedInSmoke.Mode.DISABLED)
			{
				return Intl.intl("Disabled");
			}
			
			if (data.mode == SpeedInSmoke.Mode.FRIDOLF)
			{
				sb.append(Intl.intl("Fridolf et al"));
			}
			else if (data.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY 
					&& data.customFuncVis instanceof ConstFunction1d)
			{
				//Speed unit when used as given, unitless fraction when used as factor
				int unit = (data.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN) ? 5 : 11;
				sb.append(guiUtil.format(((ConstFunction1d)data.customFuncVis).val, unit));
			}
			else if (data.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY)
			{
				sb.append(Intl.intl("Custom Function"));
			}
			
			if (!Objects.equals(SpeedInSmoke.Data.DEFAULT.customFuncVisThreshold, 
					data.customFuncVisThreshold))
			{
				sb.append(String.format(Intl.intl(", threshold=%s"), 
						guiUtil.format(data.customFuncVisThreshold, 0)));
			}
			
			if (!Objects.equals(SpeedInSmoke.Data.DEFAULT.customFuncVisType, 
					data.customFuncVisType))
			{
				sb.append(String.format(Intl.intl(", %s"), data.customFuncVisType));
			}
			return sb.toString();
		}
		
		@Override
		public Class<SpeedInSmokeConfig> getType()
		{
			return SpeedInSmokeConfig.class;
		}

		@Override
		public SpeedInSmokeConfig getValue()
		{
			return this.d_data;
		}

		@Override
		public void setValue(SpeedInSmokeConfig value)
		{
			if (!Objects.equals(this.d_data, value))
			{
				this.d_data = value;
				update();
				setModified(false);
			}
		}

		@Override
		public JComponent getComponent()
		{
			return this;
		}

		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this, 1d);
		}
		
		@Override
		public boolean isModified()
		{
			return this.d_modified;
		}

		@Override
		public void setModified(boolean modified)
		{
			this.d_modified = modified;
		}
	}
	
	/**
	 * Button editor for OccShape that opens a ShapePnl dialog. It can notify an attached
	 * ShapePropConn after a change and can refresh its text when units change.
	 */
	public static class ShapeEditor
		extends HTMLBtn
		implements Modifiable, IValEditor<OccShape>, UnitUpdatableComponent
	{
		private static final long serialVersionUID = 1L;

		private final Comm d_comm;
		private OccShape d_shape;
		private boolean d_modified;
		private ShapePropConn d_shapePropConn;
		private ShapePnl d_pnl;
		
		public ShapeEditor(Comm comm, int options)
		{
			super("");
			
			this.d_comm = comm;
			this.d_modified = false;
			
			// With option 1 the button registers with UnitUpdator, and its update(Unit) then
			// redraws the summary.
			if (options == 1)
			{
				UnitUpdator.addComp(this);
			}
			
			addActionListener((e) ->
			{
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), 
						Intl.intl("Shape"), 9);
				dlg.setResizable(true);

				// The panel is kept in a field and built fresh on each click from the current
				// shape.
				this.d_pnl = new ShapePnl(options);
				this.d_pnl.load(this.d_shape);
				
				dlg.getDialogPane().add(this.d_pnl);
				dlg.setResizable(false);
				if (dlg.doModal() == 1)
				{
					OccShape newShape = this.d_pnl.save();
					if (!Objects.equals(newShape, this.d_shape))
					{
						setValue(newShape);
						setModified(true);

						this.d_comm.touch(e);
						
						// The connection is optional and is told about the new shape only after
						// the value and modified flag are set.
						if (this.d_shapePropConn != null)
						{
							this.d_shapePropConn.editModel(newShape);
						}
					}
				}
			});
			
			update();
		}
		
		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this, 1d);
		}
		
		@Override
		public JComponent getComponent()
		{
			return this;
		}
		
		@Override
		public Class<OccShape> getType()
		{
			return OccShape.class;
		}
		
		@Override
		public boolean isModified()
		{
			return this.d_modified;
		}
		
		@Override
		public void setModified(boolean modified)
		{
			this.d_modified = modified;
		}
		
		@Override
		public void setValue(OccShape shape)
		{
			if (Objects.equals(shape, this.d_shape)) { return; }
			
			this.d_shape = shape;
			update();
			setModified(false);
		}
		
		@Override
		public OccShape getValue()
		{
			return this.d_shape;
		}
				
		public void update()
		{
			setText((this.d_shape != null) ? format(this.d_shape) : 
				Intl.intl("&lt;mixed&gt;"));
		}
		
		/**
		 * Cylinders show the formatted shoulder width; any other type shows the vehicle shape's
		 * name.
		 */
		public static String format(OccShape shape)
		{
			if (shape.type == VehicleShape.ShapeType.CYLINDER)
			{
				return String.format(Intl.intl("Cylinder: shoulder width = %s"), 
						guiCurveUtil.format((IDistributedVal)shape.shoulderWidth, 6));
			}
			return String.format(Intl.intl("Polygon: %s"), shape.vehicleShape.getName());
		}
		
		public void addConnection(ShapePropConn shapePropConn)
		{
			this.d_shapePropConn = shapePropConn;
		}
		
		/**
		 * Ignores the new unit and rebuilds the text from the current shape.
		 */
		@Override
		public void update(Unit newUnit)
		{
			update();
		}

		@Override
		public Unit getDisplayUnit()
		{
			return SI.CENTI(SI.METER);
		}
	}
	
	/**
	 * Advanced tab: timing curves, slow factor, wall and social distances, and the
	 * personal-distance and speed-in-smoke button editors.
	 */
	private static class AdvancedPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = 
				Intl.intl("Advanced");
		
		private final IValEditor<ICurve> d_persist;
		private final IValEditor<ICurve> d_collResponseTime;
		private final IValEditor<ICurve> d_slowFactor;
		private final IValEditor<ICurve> d_accelTime;
		private final IValEditor<ICurve> d_boundaryLayer;
		private final PersonalDistanceEditor d_spacingPnl;
		private final IValEditor<ICurve> d_socialDist;
		private final SpeedInSmokeEditor d_velSmokePnl;
		private final JButton d_resetBtn;
		
		public AdvancedPanel()
		{
			this.d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			this.d_resetBtn.addActionListener(new ActionListener()
			{				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (!checkReset(AdvancedPanel.this, TITLE))
					{ return; }
					
					init(new OccProfile());
					setModified(true);
				}
			});
			
			guiLabel accelLbl = newLbl(
					Intl.intl("Acceleration Time:"), 
					Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."));
			this.d_accelTime = new VerboseCurveEditor(1, false);
			
			guiLabel persistLbl = newLbl(
					Intl.intl("Persist Time:"), 
					Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."));
			this.d_persist = new VerboseCurveEditor(1, false);

			guiLabel collResponseTimeLbl = newLbl(
					Intl.intl("Collision Response Time:"), 
					Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."));
			this.d_collResponseTime = new VerboseCurveEditor(1, false);
			
			guiLabel slowFactorLbl = newLbl(
					Intl.intl("Slow Factor:"), 
					Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n"
					+ "allowing the occupant to consider more travel directions."));			
			this.d_slowFactor = new VerboseCurveEditor(11, false);			
			
			guiLabel blayerLbl = newLbl(
					Intl.intl("Wall Boundary Layer:"), 
					Intl.intl("The distance the occupant tries to maintain with walls."));
			this.d_boundaryLayer = new VerboseCurveEditor(0, false);
			
			guiLabel spacingLbl = newLbl(
					Intl.intl("Personal Distance:"), 
					Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."));
			// The two button editors get this panel's Comm, so their touch calls after a dialog
			// edit go through this panel's Comm.
			this.d_spacingPnl = new PersonalDistanceEditor(getComm());
			
			guiLabel socialDistLbl = newLbl(
					Intl.intl("Social Distancing:"),
					Intl.intl("The preferred distance to other occupants outside the occupant's movement group."));
			// The social-distance editor uses curve option mask 31, where the other editors here
			// pass no mask.
			this.d_socialDist = new VerboseCurveEditor(0, false, 31);
			
			guiLabel speedVisFuncLbl = newLbl(
					OccProfile.PROP_SPEED_IN_SMOKE.displayName,
					OccProfile.PROP_SPEED_IN_SMOKE.description);
			this.d_velSmokePnl = new SpeedInSmokeEditor(getComm());
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(accelLbl, this.d_accelTime, 1d, 0);
			gb.addRow(persistLbl, this.d_persist, 1d, 0);
			gb.addRow(collResponseTimeLbl, this.d_collResponseTime, 1d, 0);
			gb.addRow(slowFactorLbl, this.d_slowFactor, 1d, 0);
			gb.addRow(blayerLbl, this.d_boundaryLayer, 1d, 0);
			gb.addRow(socialDistLbl, this.d_socialDist, 1d, 0);
			gb.addRow(spacingLbl, this.d_spacingPnl, 1d, 0);
			gb.addRow(speedVisFuncLbl, this.d_velSmokePnl, 1d, 0);
			
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			gb.addRow(this.d_resetBtn, 0);
		}
		
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			
			this.d_accelTime.setValue(dataObj.getProperty(OccProfile.PROP_ACCEL_TIME));
			this.d_collResponseTime.setValue(dataObj.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
			this.d_persist.setValue(dataObj.getProperty(OccProfile.PROP_PERSIST_TIME));
			this.d_slowFactor.setValue(dataObj.getProperty(OccProfile.PROP_SLOW_FACTOR));
			this.d_boundaryLayer.setValue(dataObj.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
			
			// The button editors ignore equal values, so reloading the same spacing or smoke
			// config leaves their text and flags unchanged.
			this.d_spacingPnl.setValue(dataObj.getProperty(OccProfile.PROP_SPACING));
			this.d_socialDist.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST));
			this.d_velSmokePnl.setValue(dataObj.getProperty(OccProfile.PROP_SPEED_IN_SMOKE));
			setModified(false);
		}
		
		/**
		 * Writes all eight values through setIfNotDefault and returns the same profile.
		 */
		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			
			dataObj.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, 
					this.d_accelTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, 
					this.d_collResponseTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, 
					this.d_persist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, 
					this.d_slowFactor.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, 
					this.d_boundaryLayer.getValue());
			
			dataObj.setIfNotDefault(OccProfile.PROP_SPACING, 
					this.d_spacingPnl.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST, 
					this.d_socialDist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SPEED_IN_SMOKE, 
					this.d_velSmokePnl.getValue());
			
			if (changeModified) { setModified(false); }
			return dataObj;
		}
	}
}
