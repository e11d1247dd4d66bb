package merlin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.AddObject;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.io.MerlinIO;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Models for the tests, built as the editor builds them: the two-room model of inferno/two_rooms.txt (roomA x 0..10,
 * roomB x 10..20, 10 m deep, joined by the 2 m door doorAB at x = 10, y 4..6; the exit door exit0 is roomB's far
 * wall), with the profile "Staff", the behavior "To exit0" and agentsPerRoom occupants in each room.
 */
public final class TestModels {

    private TestModels() {
    }

    public static MerlinData twoRooms(int agentsPerRoom) {
        MerlinData md = new MerlinData(false);
        Floor floor = md.floors.getActive();
        EgressRoom roomA = room("roomA", 0), roomB = room("roomB", 10);
        EgressDoor doorAB = door("doorAB", new Point3d(10, 4, 0), new Point3d(10, 6, 0));
        EgressDoor exit = door("exit0", new Point3d(20, 0, 0), new Point3d(20, 10, 0));
        AddObject.add(md, floor, List.of(roomA, roomB, doorAB, exit));
        // This must come after the add, because the doors are joined to rooms that are already in
        // the model.
        EgressRoom.cleanup(md, List.of(roomA, roomB)); // connects the doors to their rooms, as a paste does

        OccProfile prof = new OccProfile();
        prof.setName("Staff");
        AddObject.add(md, md.profiles, List.of(prof));
        Behavior beh = new Behavior("To exit0");
        // Refers to the same exit object that was added, so the behavior points at the model's own
        // door.
        beh.add(new GotoExits(Collections.singleton(exit)));
        AddObject.add(md, md.behaviors, List.of(beh));

        List<EgressAgent> agents = new ArrayList<>();
        for (int i = 0; i < 2 * agentsPerRoom; i++) {
            // inRoom numbers the occupants within their room. The first agentsPerRoom go to roomA
            // (x from 2) and the rest to roomB (x from 12), on a 4 x 4 grid 2 m apart. Past 16 per
            // room, places repeat. With 4 per room, i = 5 gives inRoom 1 and the point (14, 2, 0).
            int inRoom = i % agentsPerRoom;
            Point3d p = new Point3d((i < agentsPerRoom ? 2 : 12) + 2 * (inRoom % 4), 2 + 2 * (inRoom / 4 % 4), 0);
            // Names are 1-based and two-digit (Occupant 01, 02, ...), and the seeds 1000 + i
            // differ per occupant. With one per room, Occupant 01 is in roomA and Occupant 02 in
            // roomB.
            agents.add(agent(md, String.format("Occupant %02d", i + 1), prof, beh, 1000 + i, p));
        }
        AddObject.add(md, md.agents, agents);
        return md;
    }

    /** A 10 m x 10 m room with its lower left corner at (x0, 0, 0). */
    public static EgressRoom room(String name, double x0) {
        Model model = new Model();
        // The corners run counter-clockwise as seen from the side the +z normal points to.
        model.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), new Point3d[] { new Point3d(x0, 0, 0), new Point3d(x0 + 10, 0, 0),
                new Point3d(x0 + 10, 10, 0), new Point3d(x0, 10, 0) });
        EgressRoom room = new EgressRoom(name);
        room.setModel(model);
        return room;
    }

    /** A thin door on the segment, as the door tool makes it (open both ways, default flow rate). */
    public static EgressDoor door(String name, Point3d p1, Point3d p2) {
        LineSeg ls = new LineSeg(p1, p2);
        return new EgressDoor(name, false, null, null, new EgressDoor.DoorGeom(null, null, ls, ls, new Point3d[] { ls.p1, ls.p2 }, null, true));
    }

    /** An occupant of the profile placed at the point as the agent tool places it (not yet added to the model). */
    public static EgressAgent agent(MerlinData md, String name, OccProfile prof, Behavior beh, long seed, Point3d p) {
        OccLocation loc = md.findValidOccLocation(prof, seed, p, 0, 0, r -> true);
        // The occupant gets its own profile built from prof. MerlinIOTest expects prof's loaded
        // counterpart to be its parent.
        EgressAgent a = new EgressAgent(new OccProfile(prof), beh, seed);
        a.setName(name);
        a.setLocation(loc);
        return a;
    }

    /** Writes the model to dir/name (e.g. "model.pth") as the editor saves it. */
    public static File writePth(MerlinData md, File dir, String name) throws IOException {
        File f = new File(dir, name);
        MerlinIO.writeModel(f.getPath(), md);
        return f;
    }
}
