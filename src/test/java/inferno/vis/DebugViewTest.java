/*
 * Runs the two-room input with show_vis switched on. It checks that the run keeps per-occupant
 * debug values, and that the locally-quickest table built from those values names the exit in its
 * first cell.
 */
package inferno.vis;

import static inferno.TestInputs.agent;
import static inferno.TestInputs.parse;
import static inferno.TestInputs.run;
import static inferno.TestInputs.twoRooms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.KB;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A run with show_vis records what the debug window's tables show. */
@Timeout(120)
class DebugViewTest {

    @TempDir
    Path dir;

    @Test
    void aShowVisRunRecordsTheTargetsAndCostsTheTablesShow() throws Throwable {
        // Inserting show_vis 1 right after the [param] header is what turns debugging on. Without
        // it, isDebugging is false and no debug values are kept.
        KB kb = run(parse(twoRooms().replace("[param]\n", "[param]\nshow_vis 1\n"), dir.toFile()));
        assertTrue(kb.isDebugging());
        Occupant o1 = agent(kb, "o1").getOcc();
        assertTrue(kb.getProps().getDbgObj(o1, "NAVMESH_DIR") instanceof NavigateMeshData);
        // A key that was never recorded yields the default passed in, here 7.
        assertEquals(7, kb.getProps().getDbgInt(o1, "no such value", 7));

        // o1's last choice: the exit, on its way out of roomB
        LocallyQuickestTable table = new LocallyQuickestTable(kb);
        // update fills the table from the values recorded for the listed occupants, so row 0 holds
        // o1's entry.
        table.update(List.of(o1));
        JTable t = (JTable) table.getTable();
        assertEquals("exit0", String.valueOf(t.getValueAt(0, 0)));
    }
}
