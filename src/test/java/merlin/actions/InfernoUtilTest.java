package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import inferno.TestInputs;
import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import merlin.MerlinPrefs;
import merlin.TestModels;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.stat.ConstantCurve;

/** The editor's two-room model turned into a simulation, directly (KB) and through the input file WriteMesh writes. */
@Timeout(120)
class InfernoUtilTest {

    @TempDir
    File dir;

    @BeforeAll
    static void headless() {
        // Installed once before any test, since nothing here starts an Application to supply
        // preferences.
        MerlinPrefs.installAlternate(new TeciProps()); // no Application: the default preferences
    }

    /** Runs the KB to its end, as inferno.test.Prob runs a loaded .pth. */
    private static KB run(KB kb, Param p) throws Throwable {
        // init comes before the Engine is built on the KB.
        kb.init();
        Engine e = new Engine(null, kb, p, new TimeAccum());
        e.run();
        // Polls until the engine reports it is finished. The class's 120 s timeout ends a run that
        // never does.
        while (!e.isFinished())
            Thread.sleep(10);
        // A failure inside the simulation is rethrown here, so the test fails on it rather than on
        // missing results.
        e.throwCaughtExceptionIfPresent();
        return kb;
    }

    /** Name and finish time of each occupant, all of whom must be out. */
    private static Map<String, Double> allOut(KB kb) {
        Map<String, Double> out = new TreeMap<>();
        for (OccAgent a : kb.getAllAgentsEver()) {
            assertTrue(a.hasExited(), a.getName());
            out.put(a.getName(), a.getFinishTime());
        }
        return out;
    }

    @Test
    void modelRunsToTheEndDirectlyAndThroughTheInputFile() throws Throwable {
        MerlinData md = TestModels.twoRooms(4);
        Param p = InfernoUtil.mkInfernoParam(null, md, dir, "two_rooms", false);
        List<SimError> errors = new ArrayList<>();
        InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, p, errors);
        assertEquals(List.of(), errors);
        assertEquals(4, kbi.nodeMap.size());
        WriteMesh.writeInputFile(md, dir, "two_rooms", kbi, p);

        Map<String, Double> direct = allOut(run(kbi.kb, p));
        // Eight occupants: four in each of the two rooms.
        assertEquals(8, direct.size());
        for (double t : direct.values())
            assertTrue(t > 1 && t < 60, "finish " + t);

        File txt = new File(dir, "two_rooms.txt");
        SimpleParser parser;
        try (FileInputStream in = new FileInputStream(txt)) {
            // The parsed run writes into its own folder, apart from the files already in dir.
            File out = new File(dir, "txt");
            out.mkdir();
            parser = new SimpleParser(in, out, "two_rooms.txt");
            parser.run();
        }
        Map<String, Double> viaFile = allOut(TestInputs.run(parser));
        // Map equality compares the finish times exactly, so both runs must give the same times
        // for the same seeds.
        assertEquals(direct, viaFile); // the same occupants, out at the same times
    }

    /** A Wait Until with one listed go time (10 s), written to the input file and read back: the occupants leave after it. */
    @Test
    void listedWaitUntilIsReadBackFromTheInputFile() throws Throwable {
        MerlinData md = TestModels.twoRooms(1);
        // Inserted at position 0, so the wait comes before the walk to exit0.
        md.behaviors.flatten(Behavior.class).get(1).insert(List.of(new WaitUntil(
                new IWaitUntilSrc.ListedWaitUntilSrc(List.of(new ConstantCurve(new UnitDouble(10.0, SI.SECOND)))))), 0);
        Param p = InfernoUtil.mkInfernoParam(null, md, dir, "two_rooms", false);
        WriteMesh.writeInputFile(md, dir, "two_rooms", InfernoUtil.mkInfernoKB(md, p, new ArrayList<>()), p);
        SimpleParser parser;
        try (FileInputStream in = new FileInputStream(new File(dir, "two_rooms.txt"))) {
            parser = new SimpleParser(in, dir, "two_rooms.txt");
            parser.run();
        }
        for (double t : allOut(TestInputs.run(parser)).values())
            assertTrue(t > 10, "finish " + t);
    }

    /** The travel distance of each occupant of the model's simulation, all of whom must be out; the simulation has the blockages. */
    private Map<String, Double> travel(MerlinData md, int blockages) throws Throwable {
        Param p = InfernoUtil.mkInfernoParam(null, md, dir, "two_rooms", false);
        KB kb = InfernoUtil.mkInfernoKB(md, p, new ArrayList<>()).kb;
        // Checked before the run, so the count shows whether the obstacle reached the simulation
        // at all.
        assertEquals(blockages, kb.getBlockages().size());
        allOut(run(kb, p));
        Map<String, Double> out = new TreeMap<>();
        for (OccAgent a : kb.getAllAgentsEver())
            out.put(a.getName(), a.getOcc().totalDistanceMeters);
        return out;
    }

    /**
     * An obstacle inside roomA (x 4..7, y 1..9, a hole in the room's floor), as the obstacle tool drags it out, is walked
     * around; moved into roomB against its wall (x 14..17, y -1..7), it is in the way there.
     */
    @Test
    void obstacleIsABlockageWalkedAroundWhereverItIsMoved() throws Throwable {
        MerlinData md = TestModels.twoRooms(1);
        Map<String, Double> free = travel(md, 0);
        EgressBlockage wall = new EgressBlockage("wall");
        // The box spans z -0.25..0.25 around the floor at z = 0. It leaves 1 m gaps at y 0..1 and
        // y 9..10 to walk through.
        wall.setSearchGeom(GeomNodeUtil.newNode(new AABoxGeom(new AABox(new Point3d(4, 1, -0.25), new Point3d(7, 9, 0.25)))));
        AddObject.add(md, md.blockages, List.of(wall));
        Map<String, Double> inA = travel(md, 1);
        // Occupant 01 starts in roomA at (2, 2) and must walk round the box, more than 1 m
        // further. Occupant 02 in roomB walks exactly as before.
        assertTrue(inA.get("Occupant 01") > free.get("Occupant 01") + 1, free + " " + inA);
        assertEquals(free.get("Occupant 02"), inA.get("Occupant 02"), 1e-9);
        // The move by (10, -2, 0) puts the box at x 14..17, y -1..7, across roomB's lower wall.
        // That places it between Occupant 02 at (12, 2) and the exit at x = 20.
        TransformAction.transform(null, md, room -> { }, List.of(wall), 0, TransformUtil.translate(new Vector3d(10, -2, 0)));
        // travel builds a new KB each time, so this run sees the moved box.
        Map<String, Double> inB = travel(md, 1);
        assertTrue(inB.get("Occupant 02") > free.get("Occupant 02") + 2, free + " " + inB);
    }

    /** An obstacle over the lower half of doorAB (and the floor on both sides of it): occupants go out through the other half. */
    @Test
    void obstacleOverPartOfADoorLeavesTheRestOfItOpen() throws Throwable {
        MerlinData md = TestModels.twoRooms(1);
        EgressBlockage crate = new EgressBlockage("crate");
        // The box covers doorAB from y 4 to 5 and leaves y 5 to 6 open. travel fails unless
        // everyone still gets out.
        crate.setSearchGeom(GeomNodeUtil.newNode(new AABoxGeom(new AABox(new Point3d(8, 3, -0.25), new Point3d(12, 5, 0.25)))));
        AddObject.add(md, md.blockages, List.of(crate));
        travel(md, 1);
    }

    @Test
    void occupantOutsideEveryRoomIsAnError() {
        MerlinData md = TestModels.twoRooms(1);
        OccProfile prof = md.profiles.flatten(OccProfile.class).get(1);
        Behavior beh = md.behaviors.flatten(Behavior.class).get(1);
        // x = 30 is past both rooms, which span x 0..20.
        EgressAgent lost = TestModels.agent(md, "lost", prof, beh, 7, new Point3d(30, 5, 0));
        AddObject.add(md, md.agents, List.of(lost));
        List<SimError> errors = new ArrayList<>();
        InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, InfernoUtil.mkInfernoParam(null, md, dir, "two_rooms", false), errors);
        assertEquals(1, errors.size(), errors.toString());
        assertEquals(SimError.Level.MODERATE, errors.get(0).level);
        assertEquals(List.of(lost), errors.get(0).objs);
        // Only the two occupants of twoRooms(1) are simulated; the lost one is left out.
        assertEquals(2, kbi.kb.getOccs().size());
    }
}
