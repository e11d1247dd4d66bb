/*
 * Carries out an immediate idle step that switches the occupant to a profile drawn at random from
 * an urn set through init. When the instance ends, it builds a random source from the knowledge
 * base and the occupant, draws a profile and copies onto the occupant only the properties the
 * filter accepts. It then records the profile as the occupant's parent and re-initializes the
 * vehicle. The analysis hooks report the urn's unique profiles and are no-ops until init has been
 * called; the instance itself keeps no state beyond the goal.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.IUrn;

/**
 * Gives the occupant a new profile drawn from an urn of profiles: the profile's properties that pass the filter
 * are applied to the occupant.
 */
public class ChangeProfileGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed seed handed to kb.getTimeBasedRandom together with the occupant, so every profile draw
     * and the property values applied from it come from that one source.
     */
    private static final long PROFILE_SEED = 0x2b7e151628aed2a6L;

    /** The properties the user interface's change-profile action changes: all but the name and orientation. */
    public static final Predicate<IPropertySet.Prop<?>> UI_PROP_FILTER = new UiPropFilter();

    /**
     * Decides which properties are copied from the drawn profile; UI_PROP_FILTER leaves out the
     * name and initial orientation.
     */
    private final Predicate<IPropertySet.Prop<?>> d_propFilter;
    /**
     * Null until init is called; end reads it without a null check, so init must come first.
     */
    private IUrn<OccProfileSim> d_profiles;

    public ChangeProfileGoal(Predicate<IPropertySet.Prop<?>> propFilter) {
        d_propFilter = propFilter;
    }

    /** Sets the profiles the new profile is drawn from. */
    public void init(IUrn<OccProfileSim> profiles) {
        d_profiles = profiles;
    }

    public IUrn<OccProfileSim> getProfileUrn() {
        return d_profiles;
    }

    public Predicate<IPropertySet.Prop<?>> getPropFilter() {
        return d_propFilter;
    }

    /**
     * Each distinct profile in the urn once, however many times it appears, so each is reported
     * once by the hooks below.
     */
    public Collection<OccProfileSim> getAllTargetProfiles() {
        return d_profiles.getUnique();
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        // Unchecked cast: the occupant property is assumed to also be a property-set key, as the
        // filter and getProperty require.
        IPropertySet.Prop<T> p = (IPropertySet.Prop<T>) prop;
        // Nothing to report before init, or for properties the filter keeps unchanged, such as the
        // name under UI_PROP_FILTER.
        if (d_profiles == null || !d_propFilter.test(p)) {
            return;
        }
        for (OccProfileSim profile : getAllTargetProfiles()) {
            result.accept(profile.getProperty(p));
        }
    }

    @Override
    public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {
        if (d_profiles != null) {
            getAllTargetProfiles().forEach(allUsedProfiles);
        }
    }

    private static class UiPropFilter implements Predicate<IPropertySet.Prop<?>>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean test(IPropertySet.Prop<?> p) {
            // Compares by identity against the two excluded property constants, so any other
            // property passes.
            return p != OccProfileSim.PROP_NAME && p != OccProfileSim.PROP_INIT_ORIENT;
        }

        /**
         * Swaps a deserialized filter for the shared constant, so UI_PROP_FILTER stays a single
         * object after loading.
         */
        private Object readResolve() throws ObjectStreamException {
            return UI_PROP_FILTER;
        }
    }

    public static class Instance implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;

        private final ChangeProfileGoal d_goal;

        public Instance(ChangeProfileGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            Random rnd = kb.getTimeBasedRandom(agent.getOcc(), PROFILE_SEED);
            // The urn may yield null, in which case the occupant is left unchanged and no vehicle
            // re-initialization happens.
            OccProfileSim profile = d_goal.d_profiles.getValue(rnd);
            if (profile != null) {
                // The same random source and the occupant's own seed drive any randomized property
                // values.
                profile.applyToOcc(agent.getOcc(), rnd, agent.getOcc().rseed, d_goal.d_propFilter, kb);
                agent.getOcc().parentProfile = profile;
                // Runs only after the properties are applied and the parent profile is set.
                agent.initVehicle(kb);
            }
            // No seek area is reached.
            return null;
        }
    }
}
