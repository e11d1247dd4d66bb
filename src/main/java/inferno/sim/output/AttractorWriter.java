/*
 * Writes a CSV of attractor usage over time. writeHeader emits a time column plus one column per
 * attractor of the KB given at construction. Each writeFrame call then appends one row: the
 * simulation time and, for each attractor, how many active agents currently report it as in use.
 * open must be called before either write, and every row is flushed at once.
 */
package inferno.sim.output;

import inferno.data2.AttractorSim;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.function.Supplier;

/**
 * Writes per-frame attractor usage counts to a CSV file
 */
public class AttractorWriter implements Serializable, Closeable
{
    static final long serialVersionUID = 1L;

    public enum Header implements Supplier<WriterIntl.ColHeader> {
        TIME(WriterIntl.intl("Time (s)")), USAGE(WriterIntl.intl("Usage (occs)"));

        public final WriterIntl.ColHeader val;
        
        private Header(WriterIntl.ColHeader val) {
            this.val = val;
        }
        
        @Override
        public String toString() {
            return val.toString();
        }
        
        public WriterIntl.ColHeader get() {
            return val;
        }
    }

    /**
     * Callers can skip this writer when the KB has no attractors, since the file would hold only a
     * time column.
     */
    public static boolean isEnabled(KB kb) {
        return ! kb.getAllAttractors().isEmpty();
    }
    
    private KB d_kb;
    private final CSVWriter d_out;
    
    public AttractorWriter(KB kb) {
        d_kb = kb;
        d_out = new CSVWriter();
    }
    
    public void open(Param params) throws FileNotFoundException {
        d_out.open(Output.openTxtStream(new SerializedOutputStream(params.out_attractor_info)));
    }
    
    public void close() throws IOException {
        d_out.close();
    }
    
    public void writeHeader(KB kb) {
        d_out.add(Header.TIME.get());
        
        for (AttractorSim attr : d_kb.getAllAttractors()) {
            // Each column header is the attractor name, a space, then the usage label's file
            // string.
            d_out.add(String.format("%s %s", attr.name, Header.USAGE.val.fileStr));
        }
        
        d_out.nextRow();
        d_out.flush();
    }
    
    public void writeFrame(KB kb, double t) {
        d_out.add(t);
            
        // Counts are indexed by attractor id, so ids must run from zero to the attractor count
        // minus one; with three attractors, ids 0 to 2 fill slots 0 to 2.
        int[] counts = new int[kb.getAllAttractors().size()];
        for (OccAgent agent: kb.getActiveAgents()) {
            agent.getAiCore().getAttractorInUse(kb, agent).ifPresent(attr -> {
                counts[attr.id]++;
            });
        }
        // Iterating d_kb in the same order as writeHeader keeps each count under its own column.
        for (AttractorSim attr : d_kb.getAllAttractors()) {
            d_out.add(counts[attr.id]);
        }
        
        d_out.nextRow();
        d_out.flush();
    }
}
