/*
 * Extends the occupant group with the settings needed to generate groups from a template:
 * member-count curves, whether smaller groups are allowed, per-profile creation data and a leader
 * profile. allProps appends this class's props to the parent's list, so the inherited getProperty,
 * setProperty and getPropTypes handle the new keys without further overrides. The nested composite
 * holds the model's templates, accepts templates and composites of its own kind, and owns a
 * NO_GROUP_TYPE instance.
 */
package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/** A group template: occupant sources make groups of the given sizes (and profiles) from it. */
public class OccGroupTypeObj extends OccGroupObj {
	private static final long serialVersionUID = 1L;

	/** Sizes of the groups made for occupants of one profile. */
	public static class GroupCreationDataObj implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}
	}

	/**
	 * Both member counts are curves, not plain numbers; by default they are constant curves of 1
	 * (minimum) and 2 (preferred) members, dimensionless (Unit.ONE).
	 */
	public static final IPropertySet.Prop<ICurve> PROP_MIN_NUMBER_OF_MEMBERS = new IPropertySet.Prop<>("OccGroupTypeObj.MIN_NUMBER_OF_MEMBERS", new ConstantCurve(new UnitDouble(1, Unit.ONE)));
	public static final IPropertySet.Prop<ICurve> PROP_PREF_NUMBER_OF_MEMBERS = new IPropertySet.Prop<>("OccGroupTypeObj.PREF_NUMBER_OF_MEMBERS", new ConstantCurve(new UnitDouble(2, Unit.ONE)));
	public static final IPropertySet.Prop<Boolean> PROP_ALLOW_SMALLER_GROUPS = new IPropertySet.Prop<>("OccGroupTypeObj.ALLOW_SMALLER_GROUPS", true);
	public static final IPropertySet.Prop<Boolean> PROP_USE_EXACT_DIST_CALCULATION = new IPropertySet.Prop<>("OccGroupTypeObj.USE_EXACT_DIST_CALCULATION", false);
	public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT_MULTIPLIER = new IPropertySet.Prop<>("OccGroupTypeObj.HEIGHT_MULTIPLIER", new UnitDouble(1, Unit.ONE));
	/** Make groups per profile (PROP_PROFILE_DATA) rather than from any profile. */
	public static final IPropertySet.Prop<Boolean> PROP_SPECIFY_PROFILES = new IPropertySet.Prop<>("OccGroupTypeObj.SPECIFY_PROFILES", false);
	/**
	 * The default is Collections.emptyMap, which cannot be modified, so per-profile data has to be
	 * stored as a new map rather than by editing the default.
	 */
	public static final IPropertySet.Prop<Map<OccProfile, GroupCreationDataObj>> PROP_PROFILE_DATA = new IPropertySet.Prop<>("OccGroupTypeObj.PROFILE_DATA", Collections.emptyMap());
	public static final IPropertySet.Prop<OccProfile> PROP_LEADER_PROFILE = new IPropertySet.Prop<>("OccGroupTypeObj.LEADER_PROFILE", null);

	public OccGroupTypeObj(String name) {
		super(name);
	}

	@Override
	protected List<IPropertySet.Prop<?>> allProps() {
		// Builds a new list with the parent's props first and this class's declared props
		// appended, so every inherited accessor sees both sets of keys.
		List<IPropertySet.Prop<?>> props = new ArrayList<>(super.allProps());
		props.addAll(IPropertySet.getAllDeclaredPublicStaticProps(OccGroupTypeObj.class));
		return props;
	}

	/** The group templates of the model, with the template meaning "no group". */
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj> {
		private static final long serialVersionUID = 1L;
		/**
		 * Built from the template class and this composite class, which matches the sub-groups
		 * that newGroup creates.
		 */
		private static final Predicate<ICompElement> s_filter = new TypeFilter<>(OccGroupTypeObj.class, OccGroupTypeComp.class);

		/**
		 * Instance field: each OccGroupTypeComp builds its own "<No Group>" template at
		 * construction, and through the OccGroupObj constructor that template gets its own random
		 * colour.
		 */
		public final OccGroupTypeObj NO_GROUP_TYPE = new OccGroupTypeObj(Intl.intl("<No Group>"));

		public OccGroupTypeComp() {
			this(Intl.intl("Occupant Group Templates"));
		}

		public OccGroupTypeComp(String name) {
			super(name);
		}

		@Override
		public Predicate<ICompElement> getFilter() {
			return s_filter;
		}

		@Override
		public Composite<?> newGroup(String name) {
			// Sub-groups are template composites too, so they apply the same filter.
			return new OccGroupTypeComp(name);
		}
	}
}
