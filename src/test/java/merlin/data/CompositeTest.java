/*
 * Checks the grouping rules of the model's composites on the two-room model from TestModels:
 * flatten descends into sub-groups but returns only objects of the class asked for, each group's
 * filter admits only its own kinds, and the name generators hand out names that no object already
 * holds. Each test builds its own model, so the tests share no state.
 */
package merlin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import merlin.EntryPointFactory;
import merlin.TestModels;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;

/** The rules the model's groups rest on: flattening, filters, unique names. */
class CompositeTest {

    @Test
    void flattenReachesIntoSubGroupsAndLeavesPlainGroupsOut() {
        // twoRooms(2) puts four agents, two per room, directly under md.agents before any group
        // exists.
        MerlinData md = TestModels.twoRooms(2);
        List<EgressAgent> all = md.agents.flatten(EgressAgent.class);
        Composite<?> group = md.agents.newGroup(md.agents.getNewGroupName());
        md.agents.add(group);
        // The first two agents go into the new group; the assertions below expect them to leave
        // the top level, which then holds two agents plus the group, three members in all.
        group.addAll(all.subList(0, 2));

        assertSame(md, all.get(0).getDomain());
        assertSame(group, all.get(0).getParent());
        assertEquals(3, md.agents.getMembers().size());
        assertEquals(2, md.agents.getMembers(EgressAgent.class).size());
        assertEquals(all.size(), md.agents.flatten(EgressAgent.class).size());
        // flatten skips the group itself while getDeepMembers returns it: flatten treats plain
        // groups as containers to walk through, not as results.
        assertEquals(List.of(), md.agents.flatten(EgressAgentComp.class));
        assertEquals(List.of(group), md.agents.getDeepMembers(EgressAgentComp.class));
        // a floor is a composite object of the floors: flattened in
        assertEquals(List.of(md.floors.getActive()), md.floors.flatten(Composite.class));
        // The predicate runs on the flattened doors, so doorAB is dropped and only exit0 is left.
        assertEquals(List.of("exit0"), md.floors.flatten(EgressDoor.class, EgressDoor::isExit).stream().map(EgressDoor::getName).toList());
    }

    @Test
    void groupsFilterWhatTheyAccept() {
        MerlinData md = TestModels.twoRooms(1);
        assertTrue(md.profiles.getFilter().test(new OccProfile()));
        assertFalse(md.profiles.getFilter().test(new Behavior("b")));
        // A group made by the agents composite passes that composite's own filter, which lets
        // agent groups nest inside one another.
        assertTrue(md.agents.getFilter().test(md.agents.newGroup("g")));
        assertFalse(md.agents.getFilter().test(new EgressRoom("r")));
        assertFalse(md.behaviors.getFilter().test(new OccProfile()));
    }

    @Test
    void namesForNewObjectsAreUnique() {
        MerlinData md = TestModels.twoRooms(1);
        EgressRoom roomA = md.floors.flatten(EgressRoom.class).get(0);
        // The generator comes from the entry point for roomA's type and is bound to md, the model
        // whose names it must avoid.
        INameGenerator gen = EntryPointFactory.get(roomA).getNameGenerator(md, roomA);
        String first = gen.getCurrentName();
        // Giving roomA the proposed name makes that name taken, so the next call must move past
        // it.
        roomA.setName(first);
        String next = gen.nextName();
        assertNotEquals(first, next);
        assertFalse(md.floors.flatten(INamed.class).stream().anyMatch(n -> n.getName().equals(next)));
        // getCurrentName previews a name and nextName hands one out and advances, so after the
        // call the preview has moved on.
        assertNotEquals(next, gen.getCurrentName());

        SequentialNameGen obst = md.blockageNameGen;
        String n0 = obst.getCurrentName();
        // For the blockage generator the preview matches what nextName then returns, and the call
        // after that yields a different name.
        assertEquals(n0, obst.nextName());
        assertNotEquals(n0, obst.nextName());
    }
}
