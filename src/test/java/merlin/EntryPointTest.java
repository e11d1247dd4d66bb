/*
 * Checks, through the entry point each model object maps to, which other objects a delete takes
 * along and which deletes are refused, on the two-room test model. One test deletes roomB the way
 * the editor does, wrapped in an Undo block, then undoes it and checks that the doors are
 * connected again. The other checks that the default profile and the last behavior cannot be
 * deleted.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import merlin.actions.Delete;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/** What deleting model objects takes with it and what it may not delete, through their entry points. */
class EntryPointTest {

    /**
     * Returns the first object of the type on any floor whose name matches; orElseThrow fails the
     * test when none does. The cast to INamed assumes every flattened object of the type has a
     * name.
     */
    private static <T> T named(MerlinData md, Class<T> type, String name) {
        return md.floors.flatten(type).stream().filter(o -> ((merlin.data.INamed) o).getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Returns only the extra objects that getOtherDeleteObjs adds for obj, starting from an empty
     * set, so obj itself is not expected in it.
     */
    private static Set<IMerlinObj> others(MerlinData md, IMerlinObj obj) {
        Set<IMerlinObj> out = new LinkedIdentityHashSet<>();
        EntryPointFactory.get(obj).getOtherDeleteObjs(md, out, obj);
        return out;
    }

    @Test
    void aRoomTakesTheDoorsThatLeadNowhereElse() {
        MerlinData md = TestModels.twoRooms(1);
        EgressRoom roomA = named(md, EgressRoom.class, "roomA"), roomB = named(md, EgressRoom.class, "roomB");
        EgressDoor doorAB = named(md, EgressDoor.class, "doorAB"), exit = named(md, EgressDoor.class, "exit0");
        // roomA takes nothing along because doorAB still leads into roomB, while exit0 is attached
        // only to roomB and so goes with it.
        assertEquals(Set.of(), others(md, roomA));
        assertEquals(Set.of(exit), others(md, roomB));

        // the editor's delete: the exit goes with roomB, doorAB stays and now leads out of roomA
        Pair<Delete.DelStatus, Runnable> del = Delete.startUiDelete(null, md, List.of(roomB), false);
        assertEquals(Delete.DelStatus.SUCCESS, del.v1);
        Undo.begin("Delete");
        del.v2.run();
        Undo.end(md);
        // The active floor's members keep their order, with roomB and exit0 taken out.
        assertEquals(List.of(roomA, doorAB), md.floors.getActive().getMembers());
        assertNull(exit.getDomain());
        assertTrue(doorAB.isExit());
        assertSame(roomA, doorAB.getRoom1());

        // undone, they are back and connected again: doorAB joins the rooms, the exit leads out of roomB
        Undo.undo(md);
        // After undo both objects are back in their former places in the member list.
        assertEquals(List.of(roomA, roomB, doorAB, exit), md.floors.getActive().getMembers());
        assertEquals(Set.of(roomA, roomB), Set.of(doorAB.getRoom1(), doorAB.getRoom2()));
        assertTrue(exit.isExit());
        assertSame(roomB, exit.getRoom1());
    }

    @Test
    void theLastBehaviorAndTheDefaultProfileStay() throws Exception {
        MerlinData md = TestModels.twoRooms(1);
        EntryPoint<IMerlinObj> ep = EntryPointFactory.get(md.profiles.DEFAULT);
        // The default profile may not be deleted, so its check throws instead of returning.
        assertThrows(IllegalArgumentException.class, () -> ep.checkDelete(md, md.profiles.DEFAULT, Set.of(md.profiles.DEFAULT)));
        List<Behavior> behaviors = md.behaviors.flatten(Behavior.class);
        // Deleting a single behavior passes the check, but asking to delete every behavior at once
        // throws.
        ep.checkDelete(md, behaviors.get(0), Set.of(behaviors.get(0)));
        assertThrows(IllegalArgumentException.class, () -> EntryPointFactory.get(behaviors.get(0)).checkDelete(md, behaviors.get(0), Set.copyOf(behaviors)));

        // Through the editor's delete, the refused profile gives CANCELLED instead of an
        // exception, and the profile stays in the model.
        assertEquals(Delete.DelStatus.CANCELLED, Delete.startUiDelete(null, md, List.of(md.profiles.DEFAULT), false).v1);
        assertTrue(md.profiles.contains(md.profiles.DEFAULT));
    }
}
