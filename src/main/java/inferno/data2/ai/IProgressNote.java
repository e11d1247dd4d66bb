package inferno.data2.ai;

import inferno.sim.KB;

/**
 * Tells whether an agent is making progress on its goal (used to detect stuck agents).
 */
public interface IProgressNote {
    public static final IProgressNote PROGRESSING = (kb, source, prev) -> true;
    public static final IProgressNote NOT_PROGRESSING = (kb, source, prev) -> false;

    /**
     * @param source the object asking (usually the agent)
     * @param prevProgress the note given the previous time, or null
     */
    public boolean isMakingProgress(KB kb, Object source, IProgressNote prevProgress);
}
