/*
 * Starts montecarlo.Run as a separate program on a saved model and checks the model variations it
 * writes. The helper montecarlo saves the model as model.pth, asks for three cases with an install
 * folder and random seed 7, and checks the exit status and the written files. agents and variation
 * then load the original and each variation so occupants can be matched by name. The tests cover
 * the default same-room rule, the any-room rule, name filters that choose what is randomized, and
 * a room too small to hold its occupants without overlap.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.TestProcess;
import merlin.TestModels;
import merlin.actions.AddObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.io.MerlinOIS;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;

/** montecarlo.Run (model.pth N) started as a program, on the two-room model with three occupants in each room. */
class RunTest {

    @TempDir
    Path dir;

    private TestProcess montecarlo(MerlinData md, String... options) throws Exception {
        TestModels.writePth(md, dir.toFile(), "model.pth");
        Files.createDirectories(dir.resolve("install"));
        // "3" asks for three variations, which is why model_1.pth to model_3.pth must exist below;
        // extra options from the test are appended after these.
        List<String> args = new ArrayList<>(List.of(dir.resolve("model.pth").toString(), "3", "--install-folder", dir.resolve("install").toString(), "--rseed", "7"));
        args.addAll(List.of(options));
        TestProcess p = TestProcess.run(Map.of(), Run.class, args.toArray(new String[0]));
        // The program's log goes into each failure message so its output shows when the run goes
        // wrong.
        assertEquals(0, p.exitValue, p.log);
        for (String f : new String[] { "_run.bat", "_make_plots.bat", "model_1.pth", "model_2.pth", "model_3.pth" }) {
            assertTrue(Files.exists(dir.resolve("model_variations").resolve(f)), f + "\n" + p.log);
        }
        return p;
    }

    /** The occupants of a saved model, by name, read as montecarlo reads a model. */
    private static Map<String, EgressAgent> agents(File pth) throws Exception {
        // Loads a model through MerlinOIS and loadFrom into an empty MerlinData, the same path
        // MerlinIOTest uses.
        MerlinData md = new MerlinData(false);
        try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(pth)), false, tp -> {})) {
            md.loadFrom(ois.readModel(new MerlinOIS.DecisionMaker()));
        }
        // A LinkedHashMap keeps the occupants in model order; a repeated name would overwrite the
        // earlier entry.
        Map<String, EgressAgent> agents = new LinkedHashMap<>();
        md.agents.getDeepMembers(EgressAgent.class).forEach(a -> agents.put(a.getName(), a));
        return agents;
    }

    /**
     * i runs from 1 to the three cases requested in montecarlo.
     */
    private Map<String, EgressAgent> variation(int i) throws Exception {
        return agents(dir.resolve("model_variations/model_" + i + ".pth").toFile());
    }

    @Test
    void sameRoomRuleMovesEachOccupantWithinItsRoom() throws Exception {
        montecarlo(TestModels.twoRooms(3));
        Map<String, EgressAgent> orig = agents(dir.resolve("model.pth").toFile());
        assertEquals(6, orig.size());
        // Each occupant must move from its saved spot, land elsewhere in each variation, stay in
        // its room and get a new profile seed.
        Map<String, EgressAgent> v1 = variation(1), v2 = variation(2);
        for (String name : orig.keySet()) {
            EgressAgent a = v1.get(name);
            assertNotEquals(orig.get(name).getLocation(), a.getLocation(), name);
            assertNotEquals(a.getLocation(), v2.get(name).getLocation(), name);
            // Rooms are compared by name because the objects come from separate loads.
            assertEquals(orig.get(name).getRoom().getName(), a.getRoom().getName(), name);
            assertNotEquals(orig.get(name).getProfileSeed(), a.getProfileSeed(), name);
            for (EgressAgent b : v1.values()) {
                // Identity skips the occupant itself; every other pair in variation 1 must be more
                // than 0.4 m apart.
                assertTrue(a == b || a.getLocation().distance(b.getLocation()) > 0.4, name + " overlaps " + b.getName());
            }
        }
    }

    @Test
    void anyRoomRuleMayMoveOccupantsToTheOtherRoom() throws Exception {
        // Room rule 2 spreads occupants over all rooms; the log line below confirms the rule took
        // effect.
        TestProcess p = montecarlo(TestModels.twoRooms(3), "--room_rule", "2");
        assertTrue(p.log.contains("Occupant positions will be distributed between all rooms."), p.log);
        Map<String, EgressAgent> orig = agents(dir.resolve("model.pth").toFile());
        boolean changedRoom = false;
        // A single occupant landing in the other room in any of the three variations is enough.
        for (int i = 1; i <= 3; i++) {
            for (EgressAgent a : variation(i).values()) {
                changedRoom |= !a.getRoom().getName().equals(orig.get(a.getName()).getRoom().getName());
            }
        }
        assertTrue(changedRoom);
    }

    @Test
    void filtersChooseWhatIsRandomized() throws Exception {
        // The fragment "Occupant 0" takes in Occupant 01..06, Occupant 03 is then excluded
        // entirely, and Occupant 01 keeps its properties while its position still varies.
        TestProcess p = montecarlo(TestModels.twoRooms(3), "--include", "Occupant 0", "--exclude", "Occupant 03", "--exclude_props", "Occupant 01");
        // summary table: Id, Include, Rng Pos, Rng Props
        assertTrue(p.log.matches("(?s).*Occupants/Occupant 01 +yes +yes +no .*"), p.log);
        // The four columns per row are Id, Include, Rng Pos and Rng Props, as the summary table
        // prints them.
        assertTrue(p.log.matches("(?s).*Occupants/Occupant 02 +yes +yes +yes .*"), p.log);
        assertTrue(p.log.matches("(?s).*Occupants/Occupant 03 +no +no +no .*"), p.log);
        Map<String, EgressAgent> orig = agents(dir.resolve("model.pth").toFile()), v1 = variation(1);
        // The excluded occupant keeps both position and seed; Occupant 01 moves but keeps its
        // seed, while Occupant 02 gets a new seed.
        assertEquals(orig.get("Occupant 03").getLocation(), v1.get("Occupant 03").getLocation());
        assertEquals(orig.get("Occupant 03").getProfileSeed(), v1.get("Occupant 03").getProfileSeed());
        assertNotEquals(orig.get("Occupant 01").getLocation(), v1.get("Occupant 01").getLocation());
        assertEquals(orig.get("Occupant 01").getProfileSeed(), v1.get("Occupant 01").getProfileSeed());
        assertNotEquals(orig.get("Occupant 02").getProfileSeed(), v1.get("Occupant 02").getProfileSeed());
    }

    @Test
    void tooSmallRoomRevertsThePositions() throws Exception {
        // With zero agents per room the loop in twoRooms never runs, leaving rooms, doors, profile
        // and behavior but no occupants.
        MerlinData md = TestModels.twoRooms(0);
        Model model = new Model(); // a 1 m x 1 m closet for six occupants
        // The closet lies at x 30..31, apart from both rooms and joined to them by no door.
        model.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()),
                new Point3d[] { new Point3d(30, 0, 0), new Point3d(31, 0, 0), new Point3d(31, 1, 0), new Point3d(30, 1, 0) });
        EgressRoom closet = new EgressRoom("closet");
        closet.setModel(model);
        AddObject.add(md, md.floors.getActive(), List.of(closet));
        // The first profile and behavior the composites yield are used for every closet occupant.
        OccProfile prof = md.profiles.getDeepMembers(OccProfile.class).iterator().next();
        Behavior beh = md.behaviors.getDeepMembers(Behavior.class).iterator().next();
        List<EgressAgent> agents = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Two columns and three rows: x 30.25 or 30.75, y 0.2, 0.5 or 0.8; for example i = 3
            // gives (30.75, 0.5).
            agents.add(TestModels.agent(md, "Occupant " + i, prof, beh, i, new Point3d(30.25 + 0.5 * (i % 2), 0.2 + 0.3 * (i / 2), 0)));
        }
        AddObject.add(md, md.agents, agents);

        // Even when randomizing fails, the program must exit with 0 and write every variation
        // file.
        TestProcess p = montecarlo(md);
        assertTrue(p.log.contains("Pathfinder was unable to randomize occupants' positions without overlap." + System.lineSeparator()
                + "Occupant positions reverted."), p.log);
        // After the reverted randomizing, variation 3 must hold every occupant at its saved spot
        // in the closet.
        Map<String, EgressAgent> orig = agents(dir.resolve("model.pth").toFile()), v3 = variation(3);
        assertEquals(6, orig.size());
        orig.forEach((name, a) -> {
            assertEquals("closet", a.getRoom().getName());
            assertEquals(a.getLocation(), v3.get(name).getLocation(), name);
        });
    }
}
