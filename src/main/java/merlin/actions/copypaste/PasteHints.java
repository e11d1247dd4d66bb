package merlin.actions.copypaste;

import thunderheadeng.geometry.objs.transform.ITransform;

/** What a paste handler found out before pasting: whether to ask for an offset, and the transform to apply to pasted geometry. */
public class PasteHints {
    /** True when the pasted geometry would land on existing egress geometry. */
    public boolean geomTransformShouldPrompt;
    /** Applied to the pasted geometry (null: none). */
    public ITransform geomTransform;
}
