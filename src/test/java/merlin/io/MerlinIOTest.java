/*
 * Checks that a model written to a .pth file and read through MerlinOIS comes back with the same
 * contents and links, and that files of older versions turn into today's classes as they are read.
 * readBack writes the model with TestModels.writePth, reads it with readModel and copies the
 * result into a fresh MerlinData, so topology is resolved before loading. The two older-file tests
 * write the version int by hand ahead of the objects, because MerlinOIS reads that int first and
 * resolveClass picks legacy twins by it.
 */
package merlin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.data.EscalatorPreference;

import merlin.TestModels;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.legacy.v0147.data.egress.agents.OccLocObj;

import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/** A model written to a .pth and read back whole, as montecarlo.CreateCases reads it. */
class MerlinIOTest {

    @TempDir
    File dir;

    /**
     * Passes skipVersion false, so the file must begin with its version int. The default
     * DecisionMaker answers false to both questions, so no pre-1.39 social distance conversion is
     * made.
     */
    private MerlinData readBack(MerlinData md) throws Exception {
        File f = TestModels.writePth(md, dir, "two_rooms.pth");
        MerlinData loaded = new MerlinData(false);
        try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(f)), false, tp -> {})) {
            loaded.loadFrom(ois.readModel(new MerlinOIS.DecisionMaker()));
        }
        return loaded;
    }

    /**
     * Returns the first object whose name equals name; orElseThrow fails the test with
     * NoSuchElementException when none matches.
     */
    private static <T> T named(List<T> objs, String name, Function<T, String> getName) {
        return objs.stream().filter(o -> getName.apply(o).equals(name)).findFirst().orElseThrow();
    }

    @Test
    void readsBackTheWholeModel() throws Exception {
        MerlinData md = TestModels.twoRooms(3);
        MerlinData loaded = readBack(md);

        List<EgressRoom> rooms = loaded.floors.flatten(EgressRoom.class);
        List<EgressDoor> doors = loaded.floors.flatten(EgressDoor.class);
        List<EgressAgent> agents = loaded.agents.flatten(EgressAgent.class);
        assertEquals(2, rooms.size());
        assertEquals(2, doors.size());
        assertEquals(6, agents.size());
        assertEquals(md.profiles.flatten(OccProfile.class).size(), loaded.profiles.flatten(OccProfile.class).size());
        assertEquals(md.behaviors.flatten(Behavior.class).size(), loaded.behaviors.flatten(Behavior.class).size());

        EgressRoom roomA = named(rooms, "roomA", EgressRoom::getName), roomB = named(rooms, "roomB", EgressRoom::getName);
        EgressDoor doorAB = named(doors, "doorAB", EgressDoor::getName), exit = named(doors, "exit0", EgressDoor::getName);
        OccProfile staff = named(loaded.profiles.flatten(OccProfile.class), "Staff", OccProfile::getName);
        Behavior toExit = named(loaded.behaviors.flatten(Behavior.class), "To exit0", Behavior::getName);
        // The domain of loaded objects is the new model, not the one readModel returned, so
        // loadFrom rebinds them.
        assertSame(loaded, roomA.getDomain());
        assertSame(loaded, agents.get(0).getDomain());

        // the topology joins the loaded objects
        assertEquals(List.of(roomA, roomB), List.of(doorAB.getRoom1(), doorAB.getRoom2()));
        // Agents with x below 10 are expected in roomA; the loop below uses the same split to
        // check each agent's room.
        assertEquals(agents.stream().filter(a -> a.getLocation().x < 10).collect(Collectors.toSet()), roomA.getOccupants());
        assertTrue(exit.isExit());
        assertSame(roomB, exit.getRoom1());
        assertEquals(List.of(exit), List.copyOf(toExit.flatten(GotoExits.class).get(0).get(GotoExits.PROP_EXITS)));

        // Keyed by name, so agent names in the fixture must be unique or toMap throws
        // IllegalStateException.
        Map<String, EgressAgent> before = md.agents.flatten(EgressAgent.class).stream().collect(Collectors.toMap(EgressAgent::getName, a -> a));
        for (EgressAgent a : agents) {
            EgressAgent b = before.get(a.getName());
            assertSame(a.getLocation().x < 10 ? roomA : roomB, a.getRoom(), a.getName());
            // Every agent's own profile is expected to be a child of Staff rather than Staff
            // itself.
            assertSame(staff, a.getProfile().getProfParent(), a.getName());
            assertSame(toExit, a.getBehavior(), a.getName());
            assertEquals(b.getProfileSeed(), a.getProfileSeed(), a.getName());
            assertEquals(b.getLocation(), a.getLocation(), a.getName());
        }
    }

    /** A version 147 file as that program wrote it (the legacy classes under their old names) reads as today's classes. */
    @Test
    void readsOlderFileThroughLegacyClasses() throws Exception {
        // Builds a v0147 legacy location with its d_props set by reflection, as that program's
        // file would hold it.
        OccLocObj loc = new OccLocObj();
        loc.setName("loc1");
        PropertySet props = new PropertySet();
        props.set(OccTarget.LOCATION, new Point3d(1, 2, 0));
        Field f = OccLocObj.class.getDeclaredField("d_props");
        f.setAccessible(true);
        f.set(loc, props);
        // The legacy room is made through its declared no-argument constructor; setAccessible lets
        // the test call it whatever its access.
        Constructor<merlin.legacy.v0151.data.egress.geom.EgressRoom> c = merlin.legacy.v0151.data.egress.geom.EgressRoom.class.getDeclaredConstructor();
        c.setAccessible(true);
        merlin.legacy.v0151.data.egress.geom.EgressRoom room = c.newInstance();
        room.setName("roomA");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Renames classes only inside descriptors: writeClassDescriptor raises d_inDesc while a
        // descriptor is written, and writeUTF then strips the legacy prefix, so
        // merlin.legacy.v0147.data.egress.agents.OccLocObj is written as
        // merlin.data.egress.agents.OccLocObj.
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes) {
            boolean d_inDesc;

            @Override
            protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
                d_inDesc = true;
                super.writeClassDescriptor(desc);
                d_inDesc = false;
            }

            @Override
            public void writeUTF(String s) throws IOException { // a descriptor's class name is written with writeUTF
                super.writeUTF(d_inDesc ? s.replaceFirst("^merlin\\.legacy\\.v\\d+\\.", "merlin.") : s);
            }
        }) {
            // Written first because the MerlinOIS constructor reads the version with readInt. With
            // 147, resolveClass skips version 118 and tries the v0147 twin, then v0151, so each
            // renamed name maps back to its legacy class.
            oos.writeInt(147);
            oos.writeObject(loc);
            oos.writeObject(room);
        }
        try (MerlinOIS ois = new MerlinOIS(new ByteArrayInputStream(bytes.toByteArray()), false, tp -> {})) {
            // Uses readObject rather than readModel, so no version check, topology read or room
            // cleanup takes place; the legacy readResolve alone must yield an OccTarget.
            OccTarget target = assertInstanceOf(OccTarget.class, ois.readObject());
            assertEquals("loc1", target.getName());
            assertEquals(new Point3d(1, 2, 0), target.get(OccTarget.LOCATION));
            assertEquals("roomA", assertInstanceOf(EgressRoom.class, ois.readObject()).getName());
        }
    }

    /** A version 130 profile that walked on escalators keeps doing so under today's escalator preference. */
    @Test
    void walkOnEscalatorsOfAVersion130FileBecomesTheEscalatorPreference() throws Exception {
        OccProfile prof = new OccProfile();
        // An urn holding only true, so the dominant escalator preference after reading is expected
        // to be WALK.
        prof.setProperty(OccProfile.PROP_WALK_ON_ESCALATORS, new Urn<>(new Boolean[] { true }));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            // Version 130 is at or below both 147 and 151, so resolveClass looks for an OccProfile
            // twin in those legacy packages before today's class.
            oos.writeInt(130);
            oos.writeObject(prof);
        }
        try (MerlinOIS ois = new MerlinOIS(new ByteArrayInputStream(bytes.toByteArray()), false, tp -> {})) {
            OccProfile read = (OccProfile) ois.readObject();
            assertEquals(EscalatorPreference.WALK, UrnUtil.getDominant(read.getProperty(OccProfile.PROP_ESCALATOR_PREF)));
        }
    }
}
