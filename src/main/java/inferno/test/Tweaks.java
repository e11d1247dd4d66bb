package inferno.test;

import java.util.function.Consumer;

import inferno.sim.KB;
import inferno.sim.Param;
import merlin.data.MerlinData;

/** Changes made to a problem before it runs: to the model (pth inputs) and to the KB (all inputs). */
public class Tweaks {

    public interface ITweak {
        void tweak(MerlinData md);

        void tweak(KB kb);
    }

    /** Runs the problem as saved. */
    public static final ITweak NONE = new Tweak("default", md -> {}, kb -> {});

    /** Runs the problem in steering mode. */
    public static final ITweak STEERING_MODE = new Tweak("steering", md -> md.simParams.reactiveSteering = true,
            kb -> setReactiveSteering(kb.getParams(), true));

    /** Runs the problem in SFPE mode. */
    public static final ITweak SFPE_MODE = new Tweak("sfpe", md -> md.simParams.reactiveSteering = false,
            kb -> setReactiveSteering(kb.getParams(), false));

    // the params InfernoUtil.mkInfernoParam derives from the mode
    private static void setReactiveSteering(Param p, boolean steering) {
        if (p.reactive_steering == steering) {
            return;
        }
        p.reactive_steering = steering;
        p.inertia = steering;
        p.vel_from_density = !steering;
        p.specific_flowrate_max = steering ? Double.POSITIVE_INFINITY : 1.32;
    }

    private static class Tweak implements ITweak {
        private final String d_name;
        private final Consumer<MerlinData> d_md;
        private final Consumer<KB> d_kb;

        Tweak(String name, Consumer<MerlinData> md, Consumer<KB> kb) {
            d_name = name;
            d_md = md;
            d_kb = kb;
        }

        @Override
        public void tweak(MerlinData md) {
            d_md.accept(md);
        }

        @Override
        public void tweak(KB kb) {
            d_kb.accept(kb);
        }

        @Override
        public String toString() {
            return d_name;
        }
    }
}
