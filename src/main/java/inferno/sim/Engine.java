/*
 * Engine sets the KB's agents up and opens the door, attractor, snapshot and visualization
 * outputs; run() then starts a daemon thread that loops step() until cancelled or isComplete()
 * holds. Each step applies due events, updates sources, meshes, teams and agents (AI, steering,
 * movement), then doors, queues, elevators and statistics, and advances time as t0 + steps * dt.
 * afterStep() writes whichever outputs and timed callbacks are due, using next-time fields that
 * the writers themselves advance. Other threads observe the run only through the volatile
 * cancelled, finished and caught fields. Deserialization rebuilds the transient state and reopens
 * the writers, so a snapshot can resume the run.
 */
package inferno.sim;

import inferno.data2.DbgProps;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.IProgressNote;
import inferno.io.SnapshotWriter;
import inferno.sim.output.AttractorWriter;
import inferno.sim.output.DoorUsageWriter;
import inferno.sim.output.OccVisWriter;
import inferno.sim.output.SummaryWriter;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.scripting.ScriptHandler;
import inferno.sim.steering.Steer;
import inferno.vis.GLWindow;

import java.awt.GraphicsEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import thunderheadeng.util.TeciProps;

/**
 * Runs the simulation of a KB: time steps on a thread of its own, and the outputs.
 */
public class Engine implements Serializable {

    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

    /** Time spent in sections of the simulation code, over all engines. */
    public static final TimeAccum TIME_ACCUM = new TimeAccum();

    /**
     * Tolerance for time comparisons, so rounding in t0 + steps * dt neither skips nor delays an
     * output, callback or event that falls due exactly at a step's time.
     */
    private static final double EPS = 1.0e-9;

    private final KB d_kb;

    private final Param d_param;

    private long d_step;

    /** Simulation time at step 0: the time is t0 + steps * dt, so that it does not drift from the times goals wait for. */
    private final double d_t0;

    /** Simulated time between checks of whether any occupant still makes progress. */
    private static final double PROGRESS_CHECK_INTERVAL = 10.0;

    private double d_nextProgressCheck;

    private double d_nextCsvTime;

    private double d_nextSnapshotTime;

    private final DoorUsageWriter d_doorWriter;

    private final AttractorWriter d_attractorWriter;

    private final SnapshotWriter d_snapshotWriter;

    private final OccVisWriter d_visWriter;

    private double d_nextVisTime;

    private transient TimeAccum d_timeAccum;

    private transient ScriptHandler d_scripts;

    private transient List<TimedCallback> d_callbacks;

    private transient Thread d_thread;

    private transient GLWindow d_window;

    private transient volatile boolean d_cancelled;

    private transient volatile boolean d_finished;

    private transient volatile Throwable d_caught;

    /** The progress note each agent gave at the last check. */
    private transient Map<OccAgent, IProgressNote> d_progress;

    /**
     * Throws FileNotFoundException if an output cannot be opened; a snapshot writer that fails is
     * only logged and disabled, so the run continues without snapshots.
     */
    public Engine(TeciProps prefs, KB kb, Param param, TimeAccum timeAccum) throws FileNotFoundException {
        d_kb = kb;
        d_param = param;
        d_t0 = kb.getCurrentSimTime();
        d_timeAccum = timeAccum;
        timeAccum.begin("STARTUP");
        for (OccAgent agent : kb.getAgents()) {
            agent.init(kb, param);
        }
        // Creates the output directory (the parent of the summary file) before any writer opens a
        // file in it.
        new File(param.out_summary).getAbsoluteFile().getParentFile().mkdirs();

        // With no door nodes, no door CSV is written and d_doorWriter stays null; every use checks
        // for null.
        if (kb.getDoorNodes().isEmpty()) {
            d_doorWriter = null;
        } else {
            d_doorWriter = new DoorUsageWriter(kb);
            d_doorWriter.open(param);
            d_doorWriter.writeHeader();
        }
        if (AttractorWriter.isEnabled(kb)) {
            d_attractorWriter = new AttractorWriter(kb);
            d_attractorWriter.open(param);
            d_attractorWriter.writeHeader(kb);
        } else {
            d_attractorWriter = null;
        }
        SnapshotWriter snapshots = null;
        if (param.dt_snapshot > 0.0) {
            try {
                snapshots = new SnapshotWriter(param.out_snapshot_base + ".snapshot");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "snapshots disabled: " + e, e);
            }
        }
        d_snapshotWriter = snapshots;
        if (param.dt_vis > 0.0) {
            d_visWriter = new OccVisWriter(param.out_snapshot_base + ".pfrv");
            d_visWriter.writeHeader(kb);
        } else {
            d_visWriter = null;
        }
        // CSV and visualization frames fall due at once (step 0 writes them), while the first
        // snapshot and progress check lie one interval ahead.
        d_nextVisTime = kb.getCurrentSimTime();
        d_nextCsvTime = kb.getCurrentSimTime();
        d_nextSnapshotTime = kb.getCurrentSimTime() + param.dt_snapshot;
        d_nextProgressCheck = kb.getCurrentSimTime() + PROGRESS_CHECK_INTERVAL;
        if (param.show_vis) {
            kb.setProps(new DbgProps()); // the debug window's tables read what the steering records
        }
        initTransients();
        timeAccum.end("STARTUP");
    }

    /**
     * Called from the constructor and from readObject(), because these fields are transient and
     * are null after deserialization; the debug window is skipped in headless environments.
     */
    private void initTransients() {
        d_callbacks = new ArrayList<>();
        d_progress = new IdentityHashMap<>();
        if (d_param.show_vis && !GraphicsEnvironment.isHeadless()) {
            openDebugWindow();
        }
        if (!d_kb.getScripts().isEmpty()) {
            d_scripts = new ScriptHandler(this, d_kb);
            for (String script : d_kb.getScripts()) {
                d_scripts.init(script);
            }
        }
    }

    /**
     * d_thread is null after deserialization, so run() can start the restored engine again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_timeAccum = new TimeAccum();
        // the door file stream was reopened at its snapshot length; the attractor file starts again from here
        if (d_doorWriter != null) {
            d_doorWriter.open(d_param);
        }
        if (d_attractorWriter != null) {
            d_attractorWriter.open(d_param);
            d_attractorWriter.writeHeader(d_kb);
        }
        initTransients();
    }

    /** The debug window, updated every dt_vis of simulated time while the simulation waits. */
    private void openDebugWindow() {
        try {
            // invokeAndWait blocks until the window exists, so d_window is set before the timed
            // callback below can read it.
            SwingUtilities.invokeAndWait(() -> {
                d_window = new GLWindow(new File(d_param.out_snapshot_base).getName(), this);
                d_window.setVisible(true);
            });
        } catch (InterruptedException | InvocationTargetException e) {
            LOGGER.log(Level.WARNING, "no debug window: " + e, e);
            // Without a window no update callback is registered.
            return;
        }
        // A non-positive dt_vis falls back to updating the window every 1 s of simulated time; the
        // simulation thread blocks in invokeAndWait until each update is done.
        setTimedCallback(d_param.dt_vis > 0.0 ? d_param.dt_vis : 1.0, () -> {
            try {
                SwingUtilities.invokeAndWait(() -> d_window.update(this));
            } catch (InterruptedException | InvocationTargetException e) {
                LOGGER.log(Level.WARNING, "debug window: " + e, e);
            }
        });
    }

    public static int getNumProcThreads() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    public KB getKB() {
        return d_kb;
    }

    /** Current simulation time (s). */
    public double t() {
        return d_kb.getCurrentSimTime();
    }

    public double getCurrentDt() {
        return d_kb.getDt();
    }

    /** Number of time steps run so far. */
    public long getCurrentTimeStep() {
        return d_step;
    }

    /** Runs the callback on the simulation thread each time another interval of simulated time has passed. */
    public void setTimedCallback(double interval, Runnable callback) {
        // The first call is due one interval after the current time; the list is read and changed
        // only on the simulation thread once it runs, apart from registrations made before.
        d_callbacks.add(new TimedCallback(interval, t() + interval, callback));
    }

    /** Starts the simulation on its own thread and returns. */
    public synchronized void run() {
        // Synchronized with this check so that only the first call starts a thread; later calls
        // return without effect.
        if (d_thread != null) {
            return;
        }
        d_thread = new Thread(this::simulate, "inferno-engine");
        // A daemon thread does not keep the JVM alive, so callers wait via isFinished() and then
        // call throwCaughtExceptionIfPresent().
        d_thread.setDaemon(true);
        d_thread.start();
    }

    /** Asks the simulation to stop after the current time step. */
    public void cancel() {
        // Checked only between steps, so the current step always completes.
        d_cancelled = true;
    }

    public boolean isFinished() {
        return d_finished;
    }

    /** Rethrows an exception that stopped the simulation thread, if any. */
    public void throwCaughtExceptionIfPresent() throws Throwable {
        // Meaningful once isFinished() is true: d_caught is written before d_finished and both are
        // volatile, so a reader that sees finished also sees the exception.
        if (d_caught != null) {
            throw d_caught;
        }
    }

    private void simulate() {
        d_timeAccum.begin("SIMULATION");
        try {
            // Only a fresh run writes the initial frames; a run restored from a snapshot with
            // d_step > 0 already wrote them.
            if (d_step == 0) {
                writeFrames();
                if (d_visWriter != null) {
                    writeVisFrame();
                }
            }
            while (!d_cancelled && !isComplete()) {
                step();
            }
            d_timeAccum.end("SIMULATION");
            // A cancelled run skips the final rows, the onExit scripts and the summaries, but its
            // outputs are still closed below.
            if (!d_cancelled) {
                finishOutputs();
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            d_caught = e;
        } finally {
            d_timeAccum.end("SIMULATION");
            closeOutputs();
            d_finished = true;
        }
    }

    /**
     * True at the maximum time, or when no source will add occupants and every occupant is done or, with no event
     * left to change the model, none has made progress since the last check (e.g. all wait until the end).
     */
    private boolean isComplete() {
        // A max_time of zero or less means no time limit.
        if (d_param.max_time > 0.0 && t() >= d_param.max_time - EPS) {
            return true;
        }
        if (!d_kb.checkOccSourcesFinished()) {
            return false;
        }
        if (d_kb.getActiveAgents().isEmpty()) {
            return true;
        }
        // The note comparison runs at most once per PROGRESS_CHECK_INTERVAL; e.g. with the check
        // due at 40 s and dt 0.5, steps at 30.5 to 39.5 return false here and t = 40 sets the next
        // check to 50.
        if (t() < d_nextProgressCheck - EPS) {
            return false;
        }
        d_nextProgressCheck = t() + PROGRESS_CHECK_INTERVAL;
        boolean progress = false;
        Map<OccAgent, IProgressNote> notes = new IdentityHashMap<>();
        for (OccAgent agent : d_kb.getActiveAgents()) {
            IProgressNote note = agent.getAiCore().getProgress(d_kb, agent);
            // Each agent's note is compared with the one it gave at the previous check (null for a
            // new agent), and one agent making progress is enough.
            progress |= note.isMakingProgress(d_kb, agent, d_progress.get(agent));
            notes.put(agent, note);
        }
        d_progress = notes;
        // A pending event can still change the model, such as opening a door, so the run continues
        // while any remain.
        if (!progress && d_kb.getEvents().isEmpty()) {
            LOGGER.info(String.format("t=%.1f s: no occupant is making progress; the simulation ends.", t()));
            return true;
        }
        return false;
    }

    /** Advances the simulation by one time step. */
    private void step() throws IOException {
        final KB kb = d_kb;
        final double dt = kb.getDt();
        final double t = kb.getCurrentSimTime();

        // scheduled events due by now
        while (!kb.getEvents().isEmpty() && kb.getEvents().firstKey() <= t + EPS) {
            kb.getEvents().pollFirstEntry().getValue().execute(this, kb);
        }

        kb.clearPerTimeStepCaches();
        for (OccSource source : kb.getActiveOccSources()) {
            source.update(kb, t, dt);
        }
        kb.updateTrimmedMeshes();
        if (d_param.handle_collisions) {
            kb.updateOccFinder(dt);
        }

        // clients waiting for assistance are handed to their teams' assistants before the agents act
        if (kb.getAssistedEvacTeams() != null) {
            for (AssistedEvacTeam team : kb.getAssistedEvacTeams()) {
                team.update(kb);
            }
        }

        // AI, then steering for every agent, then movement
        List<OccAgent> agents = new ArrayList<>(kb.getActiveAgents());
        for (OccAgent agent : agents) {
            agent.update(this, kb);
        }
        agents.removeIf(OccAgent::isDone);
        for (OccAgent agent : agents) {
            agent.preMove(kb, dt);
        }
        // Every steer is computed before the first move, so no agent steers from a position
        // another agent reached in this step.
        Steer[] steers = new Steer[agents.size()];
        for (int i = 0; i < steers.length; i++) {
            steers[i] = agents.get(i).calcSteer(kb);
        }
        for (int i = 0; i < steers.length; i++) {
            OccAgent agent = agents.get(i);
            agent.move(kb, steers[i], dt);
            // An agent that leaves the model while moving is finished at once, before the door and
            // queue updates that follow.
            if (agent.hasExited() && !agent.isDone()) {
                agent.finish(kb);
            }
        }

        kb.updateDoors(dt);
        kb.updateBaseQueues(dt);
        kb.getElevatorModel().update(kb, dt);
        kb.getOccStats().update(kb, dt);
        if (d_scripts != null) {
            d_scripts.invokeCallbacks("onUpdate");
        }
        kb.pruneFinishedAgents();

        d_step++;
        // Computed from the step count instead of adding dt each step, so errors do not
        // accumulate: with t0 = 0 and dt = 0.1, step 30 gives exactly 30 * 0.1, not thirty rounded
        // additions.
        kb.setCurrentSimTime(d_t0 + d_step * dt);
        afterStep();
    }

    private void afterStep() throws IOException {
        double t = t();
        if (t >= d_nextCsvTime - EPS) {
            writeFrames();
        }
        if (d_visWriter != null && t >= d_nextVisTime - EPS) {
            writeVisFrame();
        }
        if (d_snapshotWriter != null && t >= d_nextSnapshotTime - EPS) {
            // Advanced by the interval rather than set from t, so snapshots stay on a fixed grid;
            // advancing before write() also stores the next due time in the snapshot, so a resumed
            // run does not write the same one again.
            d_nextSnapshotTime += d_param.dt_snapshot;
            d_snapshotWriter.write(this);
        }
        // Iterates a copy, so a callback may register further callbacks.
        for (TimedCallback cb : new ArrayList<>(d_callbacks)) {
            if (t >= cb.next - EPS) {
                // Skips every missed interval and runs the callback once: with interval 1, next 3
                // and t = 5.2, next becomes 6 and the callback runs once.
                while (t >= cb.next - EPS) {
                    cb.next += cb.interval;
                }
                cb.callback.run();
            }
        }
    }

    private void writeFrames() {
        double t = t();
        if (d_doorWriter != null) {
            d_doorWriter.writeFrame(t);
        }
        if (d_attractorWriter != null) {
            d_attractorWriter.writeFrame(d_kb, t);
        }
        // Taken from the actual row time, so the schedule follows the steps instead of a fixed
        // grid.
        d_nextCsvTime = t + d_param.dt_csv_data;
    }

    private void writeVisFrame() throws IOException {
        d_visWriter.writeFrame(d_kb, t());
        d_nextVisTime = t() + d_param.dt_vis;
    }

    private void finishOutputs() throws FileNotFoundException {
        // the CSV files end with the state at the end, unless their last row was written at this time
        if (t() > d_nextCsvTime - d_param.dt_csv_data + EPS) {
            writeFrames();
        }
        if (d_scripts != null) {
            d_scripts.invokeCallbacks("onExit");
        }
        SummaryWriter.printSummary(d_kb, d_timeAccum);
        SummaryWriter.printSummaryJson(d_kb, d_timeAccum);
    }

    /**
     * Runs on every exit from simulate(), including cancel and exceptions; an IOException is
     * logged so that d_finished is still set.
     */
    private void closeOutputs() {
        try {
            if (d_doorWriter != null) {
                d_doorWriter.close();
            }
            if (d_attractorWriter != null) {
                d_attractorWriter.close();
            }
            if (d_visWriter != null) {
                d_visWriter.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * next is the simulated time at which the callback is next due; only afterStep() changes it.
     */
    private static class TimedCallback {
        final double interval;
        double next;
        final Runnable callback;

        TimedCallback(double interval, double next, Runnable callback) {
            this.interval = interval;
            this.next = next;
            this.callback = callback;
        }
    }
}
