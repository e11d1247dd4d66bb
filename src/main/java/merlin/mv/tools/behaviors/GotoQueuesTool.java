/*
 * Picks any queue element and adds the queue that owns it to the builder's queue destinations,
 * found by walking up the data hierarchy.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.util.Sets;

public class GotoQueuesTool extends AGotoSetTool<IQueueElement> {
    public GotoQueuesTool(ModelView mv) {
        super(mv, new DefaultFilter(IQueueElement.class));
    }

    @Override
    protected void add(IQueueElement qelem) {
        MerlinData md = (MerlinData)qelem.getDomain();
        // An element with no domain has no hierarchy to search, so nothing is added.
        if (md == null) {
            return;
        }
        // walk up the hierarchy to the owning queue
        for (Object obj = qelem, parent; obj != null; obj = parent) {
            parent = md.hierarchy.getParent(obj);
            if (parent instanceof QueueObject) {
                Set<IGotoQueueDestination> dests = Sets.appendLHS(props().getQueues(), (QueueObject)parent);
                props().setQueueDest(dests);
                break;
            }
        }
    }

    protected String getStatusMessage() {
        return Intl.intl("Pick the target queues");
    }
}
