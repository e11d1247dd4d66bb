package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.Mesh;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.SlopeSpeed;
import inferno.data2.StepDir;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.geom.SeekCurve;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SeekPolyline;
import inferno.sim.steering.Steer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ICurve;

/**
 * A moving occupant of the simulation: wraps the {@link Occupant} data, runs its AI core (goals) and moves it over
 * the navigation mesh with the velocity its steering asks for.
 */
public class OccAgent implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What a path filter is used for. */
    public enum PathFilterType {
        /** A path from the agent's position: may leave restricted rooms the agent stands in. */
        POINT_TO_POINT,
        /** A (shared, cached) estimate from a door to the goal. */
        DOOR_TO_GOAL,
    }

    private final Occupant d_occ;
    private IAiCore d_aiCore;
    private boolean d_done;
    private boolean d_exited;
    private double d_finishTime = Double.NaN;
    private double d_lastTime;
    private double d_dtModified;
    private transient boolean d_selected;
    /**
     * Transient, but written and read by writeSelfRefData and readSelfRefData, since it refers to
     * other agents.
     */
    private transient AssistedEvacClientAgent d_clientModule;
    private final OccStats.PerAgentData d_stats;
    /**
     * Transient: after loading, getSeekCurve falls back to a straight line ahead until the next
     * steer.
     */
    private transient SeekCurve d_seekCurve;
    private Vehicle d_vehicle;
    private int d_corrOccCount = 1;
    /** Elevators the current behavior allows (for profiles restricting elevators to behavior), or null */
    private Collection<IElevator> d_allowedElevators;

    public OccAgent(KB kb, Param param, Occupant occ) {
        d_occ = occ;
        // The behaviour stack is never empty after this, so getGoalIx and setGoalIx can peek at
        // it.
        if (occ.behaviorStack.isEmpty()) {
            occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(occ.behavior, 0));
        }
        if (occ.occupantGroup != null) {
            occ.occupantGroup.addMember(this);
        }
        d_stats = new OccStats.PerAgentData();
        d_aiCore = AiUtil.newCore(this);
        d_lastTime = kb.getCurrentSimTime();
    }

    /** Starts the agent: vehicle data, room occupancy and the first goal. */
    public void init(KB kb, Param param) {
        d_lastTime = kb.getCurrentSimTime();
        d_dtModified = d_lastTime;
        initVehicle(kb);
        if (d_occ.curNode == null && d_occ.tri != null) {
            d_occ.curNode = d_occ.tri.node;
        }
        if (d_occ.curNode != null) {
            d_occ.curNode.occEntered(kb, this, d_lastTime);
        }
        d_aiCore.init(kb, this);
    }

    // ---- engine steps

    /** Runs the AI (goal switching, attractors). */
    public void update(Engine e, KB kb) {
        d_lastTime = kb.getCurrentSimTime();
        if (!d_done) {
            d_aiCore.update(e, kb, this);
        }
    }

    public void preMove(KB kb, double dt) {
        if (!d_done) {
            d_aiCore.preMove(kb, this, dt);
        }
    }

    /** The velocity the steering asks for now (a standing steer when lost). */
    public Steer calcSteer(KB kb) {
        ISteeringBehavior steer = d_aiCore.getSteering(this);
        SeekCurve curve;
        try {
            curve = steer.generateSeekCurve(kb, this);
        } catch (LostException e) {
            d_aiCore.processLost(kb, this);
            curve = null;
        }
        if (curve == null) {
            // A lost agent, or one without a curve, gets a zero-velocity steer and keeps the last
            // curve it had.
            return new Steer(null, new Vector3d(), Double.NaN, d_occ.priority, 1.0, a -> a == this, false);
        }
        d_seekCurve = curve;
        return steer.steer(kb, this, curve, a -> a == this);
    }

    /**
     * Moves the agent for one time step: accelerates toward the steering velocity (limited by the speed the
     * terrain allows), walks over the mesh, crosses doors and leaves through exits.
     */
    public void move(KB kb, Steer steer, double dt) {
        if (d_done) {
            return;
        }
        Vector3d vel = d_occ.vel;
        Vector3d goal = new Vector3d(steer.vel);
        goal.z = 0;
        Vector3d newVel = new Vector3d(goal);
        // Passive agents take the steering velocity as it is, with no speed cap and no inertia.
        if (!d_occ.isPassive) {
            // passive agents are carried along by the agent they assist; others walk within their limits
            double maxSpeed = getMaxVel(kb, d_occ, 0, goal.lengthSquared() > 0 ? goal : null);
            if (goal.length() > maxSpeed) {
                goal.scale(maxSpeed / goal.length());
            }
            newVel.set(goal);
            if (kb.getParams().inertia) {
                // accelerate toward the goal velocity within the agent's limits
                Vector3d dv = new Vector3d();
                dv.sub(goal, vel);
                // Speeding up uses the start limit, otherwise the stop limit. With maxVel 1.2 and
                // accelFactor 2 the limit is 2.4 m/s², or 0.24 m/s per 0.1 s step.
                double maxDv = (goal.length() >= vel.length() ? getMaxStartAccel(kb) : getMaxStopAccel(kb)) * dt;
                if (dv.length() > maxDv) {
                    dv.scale(maxDv / dv.length());
                }
                newVel.set(vel);
                newVel.add(dv);
            }
        }

        Vector3d disp = new Vector3d(newVel);
        disp.scale(dt);
        Point3d oldLoc = new Point3d(d_occ.loc);
        Predicate<PathChange> filter = generatePathFilter(kb, t -> true, e -> true, PathFilterType.POINT_TO_POINT);
        if (!d_occ.isPassive && disp.lengthSquared() > 0) {
            keepOffWalls(kb, disp, filter);
            // The velocity becomes the shortened displacement over dt, so the stored velocity
            // matches the actual movement.
            newVel.scale(1 / dt, disp);
        }
        if (disp.lengthSquared() > 0) {
            Mesh.EdgeCrossing ec = null;
            boolean blocked = false;
            try {
                ec = kb.getMesh().getCrossedEdges(d_occ.tri, d_occ.loc, disp, filter, 1.0);
            } catch (Mesh.CrossedEdgesException e) {
                blocked = true;
            }
            if (blocked) {
                newVel.set(0, 0, 0);
                if (d_vehicle != null) {
                    // A wall or blocked crossing counts toward the stuck time, and the agent stops
                    // for this step.
                    d_vehicle.d_stuckTime += dt;
                }
            } else if (ec == null) {
                Point3d p = new Point3d(d_occ.loc);
                p.add(disp);
                // Staying on the same triangle: the height is projected onto its plane.
                p.z = zOnTri(d_occ.tri, p);
                setLoc(d_occ.tri, p);
            } else {
                var crossings = ec.flatten();
                // closed doors and door queues may hold the agent before the door
                boolean held = false;
                // Every crossing of the step is checked before any is applied, so the agent never
                // passes one door and stops at a later one in the same step.
                for (Mesh.EdgeCrossing c : crossings) {
                    WingedEdge edge = c.edge;
                    if (edge.isDoor()) {
                        if (edge.getDoorNode().isPhysicallyClosed()) {
                            held = true;
                            break;
                        }
                        DoorQueue dq = edge.getDoorQueue();
                        IFormationLeaderAgent fl = d_occ.formationLeader;
                        boolean freePass = d_occ.isPassive || (fl != null && fl.isFreePassDoor(dq));
                        // requestCrossing may queue the agent here even when a later door in this
                        // step then holds it.
                        if (!freePass && !dq.requestCrossing(kb, this, crossDir(c))) {
                            held = true;
                            break;
                        }
                    }
                    if (edge.isExit()) {
                        // only an agent on its way out leaves; others (an assistant carried along, or turning back
                        // from the exit its client left through) stop at it
                        held = !(getCurrentGoalInstance(kb) instanceof ExitGoal.Instance);
                        break;
                    }
                }
                if (held) {
                    newVel.set(0, 0, 0);
                } else {
                    double t = kb.getCurrentSimTime();
                    for (Mesh.EdgeCrossing c : crossings) {
                        WingedEdge edge = c.edge;
                        if (edge.isDoor()) {
                            DoorQueue dq = edge.getDoorQueue();
                            dq.agentCrossed(kb, this, t);
                            edge.getDoorNode().occPassedDoor(this, crossDir(c), t, edge.isExit());
                            if (d_occ.formationLeader != null) {
                                d_occ.formationLeader.memberCrossedDoor(this, dq);
                            }
                            d_aiCore.doorCrossed(t, this, dq);
                        }
                        if (edge.isExit()) {
                            d_exited = true;
                            break;
                        }
                    }
                    // Falls back to the current triangle when the crossing gives no entered
                    // triangle.
                    Tri tri = ec.enterLoc != null && ec.enterLoc.tri != null ? ec.enterLoc.tri : d_occ.tri;
                    setLoc(tri, new Point3d(ec.destPt));
                    changeNode(kb, tri.node);
                }
            }
            if (d_vehicle != null && !blocked) {
                // Stuck time grows while the agent wants to move but does not, and resets on any
                // step it moves or wants to stand.
                d_vehicle.d_stuckTime = goal.lengthSquared() > 0 && newVel.lengthSquared() == 0 ? d_vehicle.d_stuckTime + dt : 0;
            }
        }
        d_occ.totalDistanceMeters += oldLoc.distance(d_occ.loc);
        if (!oldLoc.equals(d_occ.loc)) {
            d_dtModified = kb.getCurrentSimTime(); // path followers re-check their seek points after a move
        }
        d_occ.vel = newVel;

        // orientation: toward the goal orientation, else the direction of motion
        if (steer.goalOrient != null && steer.goalOrient.lengthSquared() > 0) {
            d_occ.orient = new Vector3d(steer.goalOrient);
            d_occ.orient.normalize();
        } else if (newVel.lengthSquared() > 1e-8) {
            Vector3d o = new Vector3d(newVel.x, newVel.y, 0);
            o.normalize();
            d_occ.orient = o;
        }
        steer.postOp.accept(kb, this);
    }

    /**
     * Keeps the body (geometry radius) off walls and door posts: the step stops where the body would touch one and
     * the rest slides along it. A body already overlapping a wall may only move out of it or along it.
     */
    private void keepOffWalls(KB kb, Vector3d disp, Predicate<PathChange> filter) {
        double r = getGeometryRadius();
        double px = d_occ.loc.x, py = d_occ.loc.y, rx = disp.x, ry = disp.y;
        // The search reaches radius plus step length, so every wall the body could touch during
        // this step is found.
        var walls = kb.getMesh().getCloseBoundaries(d_occ.tri, d_occ.loc, d_occ.curNode, r + Math.hypot(rx, ry), filter);
        // At most four slides per step, so a body wedged in a corner stops rather than looping.
        for (int k = 0; k < 4; k++) {
            double len = Math.hypot(rx, ry);
            if (len < 1e-12) {
                break;
            }
            // hit starts at the full length, meaning no contact; a wall only shortens it.
            double dx = rx / len, dy = ry / len, hit = len, nx = 0, ny = 0;
            for (Mesh.EdgeDist ed : walls) {
                if (ed.edge.isDoor()) {
                    continue; // doors (exits too) hold or let through the centre, see below
                }
                // contact with the wall's line, then with its end points: {distance, normal x, normal y}
                double[] c = sweepHit(px, py, dx, dy, r, ed.edge.p1(), ed.edge.p2());
                if (c != null && c[0] < hit) {
                    hit = c[0];
                    nx = c[1];
                    ny = c[2];
                }
            }
            px += dx * hit;
            py += dy * hit;
            if (hit >= len) {
                rx = ry = 0;
                break;
            }
            // The untravelled rest of the step; its component into the wall is removed so the
            // agent slides along it.
            rx = dx * (len - hit);
            ry = dy * (len - hit);
            double into = rx * nx + ry * ny; // negative: into the wall; slide on with the rest along it
            rx -= into * nx;
            ry -= into * ny;
        }
        // Only x and y change; the height is set later from the triangle the agent ends on.
        disp.x = px - d_occ.loc.x;
        disp.y = py - d_occ.loc.y;
    }

    /** First contact of a circle of radius r moving from (px,py) along the unit (dx,dy) with segment ab; null if none. */
    private static double[] sweepHit(double px, double py, double dx, double dy, double r, Point3d a, Point3d b) {
        double[] best = null;
        double ex = b.x - a.x, ey = b.y - a.y, el = Math.hypot(ex, ey);
        if (el > 0) {
            // h is the centre's distance from the wall's line; the normal is flipped to point
            // toward the centre, so it always faces the agent.
            double nx = -ey / el, ny = ex / el, h = (px - a.x) * nx + (py - a.y) * ny;
            if (h < 0) {
                h = -h;
                nx = -nx;
                ny = -ny;
            }
            // rate < 0 means closing on the wall; u places the centre's projection along ab (0 at
            // a, 1 at b).
            double rate = dx * nx + dy * ny, u = ((px - a.x) * ex + (py - a.y) * ey) / (el * el);
            if (rate > -1e-9) {
                // moving along or away from the wall's line
            } else if (h <= r && u >= 0 && u <= 1) {
                return new double[] { 0, nx, ny };
            } else if (h > r) {
                // Travel until the gap h − r closes at the approach rate: h = 1, r = 0.3 and rate
                // = −0.5 give s = 1.4.
                double s = (h - r) / -rate;
                double us = u + s * (dx * ex + dy * ey) / (el * el);
                // Only a contact point inside the segment counts here; beyond its ends the
                // end-point test below takes over.
                if (us >= 0 && us <= 1) {
                    best = new double[] { s, nx, ny };
                }
            }
        }
        for (Point3d c : new Point3d[] { a, b }) {
            // Solves |q + s·d| = r for the travel s with q = centre minus post: s² − 2·bb·s + cc =
            // 0, whose nearer root is bb − √(bb² − cc).
            double qx = px - c.x, qy = py - c.y, bb = -(qx * dx + qy * dy), cc = qx * qx + qy * qy - r * r;
            if (bb < 1e-9) {
                continue; // moving away from the post, or round it
            }
            // A centre already within r of the post (cc <= 0) touches it at once.
            double s = cc <= 0 ? 0 : bb - Math.sqrt(Math.max(0, bb * bb - cc));
            // A negative discriminant means the path passes the post without touching it.
            if (cc > 0 && bb * bb < cc) {
                continue;
            }
            if (best == null || s < best[0]) {
                double hx = qx + dx * s, hy = qy + dy * s, hl = Math.hypot(hx, hy);
                if (hl > 0) {
                    // The normal points from the post to the centre at contact, so the slide
                    // leaves along the tangent round the post.
                    best = new double[] { s, hx / hl, hy / hl };
                }
            }
        }
        return best;
    }

    /** The direction in which the crossing goes through its door. */
    private static DoorDir crossDir(Mesh.EdgeCrossing c) {
        // For a non-exit edge, the crossing must have an entered triangle to give the direction.
        return c.edge.isExit() ? c.edge.getExitDir() : c.edge.getDir(c.enterLoc.tri);
    }

    private void setLoc(Tri tri, Point3d p) {
        d_occ.tri = tri;
        d_occ.loc = p;
        // The body shape follows the location so collisions use the new position.
        d_occ.bodyShape = d_occ.bodyShape.moveTo(p);
    }

    private void changeNode(KB kb, ANode node) {
        // Only an actual change of room exits the old room before entering the new one.
        if (node != d_occ.curNode) {
            double t = kb.getCurrentSimTime();
            if (d_occ.curNode != null) {
                d_occ.curNode.occExited(kb, this, t);
            }
            d_occ.curNode = node;
            node.occEntered(kb, this, t);
            d_dtModified = t;
        }
    }

    /** Height of the triangle's plane at p (x, y). */
    private static double zOnTri(Tri tri, Point3d p) {
        Vector3d n = tri.normal;
        // A near-vertical triangle has no usable height at p, so the current height is kept.
        if (Math.abs(n.z) < 1e-9) {
            return p.z;
        }
        // Solves the plane equation n·(p − center) = 0 for z.
        return tri.center.z - (n.x * (p.x - tri.center.x) + n.y * (p.y - tri.center.y)) / n.z;
    }

    /** Marks the agent finished: it leaves its room and its steering, and is tagged as finished. */
    public void finish(KB kb) {
        // Idempotent: the finish time and room exit are recorded only once.
        if (d_done) {
            return;
        }
        d_done = true;
        d_finishTime = kb.getCurrentSimTime();
        ISteeringBehavior steer = d_aiCore.getSteering(this);
        if (steer != null) {
            steer.done(kb, this, true);
        }
        if (d_occ.curNode != null) {
            d_occ.curNode.occExited(kb, this, d_finishTime);
        }
        d_occ.vel = new Vector3d();
        kb.getOccFinder().remove(this); // others no longer meet it (the finder is only updated for active agents)
        kb.tag(PredefTag.FINISHED, this);
    }

    public boolean isDone() {
        return d_done;
    }

    /** True once the agent has walked through an exit door. */
    public boolean hasExited() {
        return d_exited;
    }

    public double getFinishTime() {
        return d_finishTime;
    }

    // ---- accessors

    public Occupant getOcc() {
        return d_occ;
    }

    public int getId() {
        return d_occ.id;
    }

    public String getName() {
        return d_occ.name;
    }

    public TriPoint getLoc() {
        return new TriPoint(d_occ.tri, d_occ.loc);
    }

    public Point3d getPos() {
        return d_occ.loc;
    }

    /** A copy of the velocity. */
    public Vector3d getVel() {
        return new Vector3d(d_occ.vel);
    }

    public IAgentBodyShape getShape() {
        return d_occ.bodyShape;
    }

    public IAgentBodyShape getCollisionShape() {
        return d_occ.bodyShape;
    }

    public double getGeometryRadius() {
        return d_occ.bodyShape.getGeomRadius();
    }

    public double getOccupantRadius() {
        return d_occ.bodyShape.getOccRadius();
    }

    /** Comfort distance kept to others, shrunk by the squeeze factor (1 = not squeezed). */
    public double getComfortDist(KB kb, double squeezeFactor) {
        return d_occ.comfortDist * squeezeFactor;
    }

    public double getSocialDistance() {
        return d_occ.socialDist;
    }

    public boolean isSocialDistancingEnabled() {
        return d_occ.socialDist > 0;
    }

    public double getPriority(KB kb) {
        return d_occ.priority;
    }

    public IAiCore getAiCore() {
        return d_aiCore;
    }

    public IGoalInstance getCurrentGoalInstance(KB kb) {
        return AiUtil.getCurrentGoalInstance(this);
    }

    public int getGoalIx() {
        BehaviorSim.BehaviorInProgress bip = d_occ.behaviorStack.peek();
        return bip != null ? bip.goalIndex : -1;
    }

    /**
     * Sets the index of the goal being carried out in the current behavior.
     * @param resetElevState forget the elevators allowed by the previous goal
     */
    public void setGoalIx(int goalIx, boolean resetElevState) {
        // Relies on the constructor keeping the stack non-empty.
        d_occ.behaviorStack.peek().goalIndex = goalIx;
        if (resetElevState) {
            d_allowedElevators = null;
        }
        d_dtModified = d_lastTime;
    }

    /** Sets the elevators the current goal allows (restricted profiles may only use these). */
    public void setAllowedElevators(Collection<IElevator> elevators) {
        // Compared by identity: a different collection with the same elements still counts as a
        // change.
        if (d_allowedElevators != elevators) {
            d_allowedElevators = elevators;
            d_dtModified = d_lastTime;
        }
    }

    /** Time the agent's path-relevant state last changed. */
    public double dtModified() {
        return d_dtModified;
    }

    public PathFollow getPathFollow() {
        ISteeringBehavior steer = d_aiCore.getSteering(this);
        return steer != null ? steer.getPathFollow(this) : null;
    }

    /** The curve the agent last steered along (a straight line ahead if it has none yet). */
    public IParametric3D getSeekCurve() {
        if (d_seekCurve != null) {
            return d_seekCurve.curve;
        }
        Point3d ahead = new Point3d(d_occ.loc);
        ahead.add(d_occ.orient);
        return new SeekPolyline(Arrays.asList(new Point3d(d_occ.loc), ahead));
    }

    public Optional<OccGroup> getGroup() {
        return Optional.ofNullable(d_occ.occupantGroup);
    }

    public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() {
        return Optional.ofNullable(d_clientModule);
    }

    /** Makes this agent a client of assisted evacuation (others may come and move it). */
    public void initAssistedEvacClientModule(KB kb) {
        // An ended client module is replaced; a live one is kept.
        if (d_clientModule == null || d_clientModule.willEnd()) {
            d_clientModule = new AssistedEvacClientAgent(kb, this);
        }
    }

    public boolean isSelected() {
        return d_selected;
    }

    public void setSelected(boolean selected) {
        d_selected = selected;
    }

    /** True if the agent is idle (waiting) rather than seeking. */
    public boolean isWaiting(KB kb) {
        return !d_aiCore.isSeeking(kb, this);
    }

    public boolean isSlow(KB kb) {
        return isSlow(kb, d_occ.vel.length());
    }

    /** True if moving at the given speed counts as slow for this agent. */
    public boolean isSlow(KB kb, double currVel) {
        // Compared with the maximum speed at zero density.
        return currVel < d_occ.slowFactor * getMaxVel(kb, d_occ, 0, d_occ.vel);
    }

    public double getMaxStartAccel(KB kb) {
        return d_occ.maxVel * d_occ.accelFactor;
    }

    public double getMaxStopAccel(KB kb) {
        return d_occ.maxVel * d_occ.accelFactor;
    }

    public boolean hasVehicle() {
        return d_vehicle != null;
    }

    public Vehicle getVehicle() {
        return d_vehicle;
    }

    /** Number of ordinary occupants this agent counts as (vehicles count by their area). */
    public int getCorrespondingOccCount() {
        return d_corrOccCount;
    }

    /** (Re)binds the vehicle data to the agent's current shape. */
    public void initVehicle(KB kb) {
        OccProfileSim.IShapeGen gen = d_occ.bodyShape.toShapeGen();
        if (gen instanceof OccProfileSim.PolyShapeGen) {
            d_vehicle = new Vehicle(((OccProfileSim.PolyShapeGen) gen).shape);
            double minArea = kb.getMinOccArea();
            double area = d_occ.bodyShape.getProjectedArea();
            // The area in minimum occupant areas, rounded and at least 1: an area of 0.9 with a
            // minimum of 0.2 gives 4.5, which counts as 5.
            d_corrOccCount = minArea > 0 && Double.isFinite(minArea) ? Math.max(1, (int) Math.round(area / minArea)) : 1;
        } else {
            d_vehicle = null;
            d_corrOccCount = 1;
        }
        d_dtModified = kb.getCurrentSimTime();
    }

    public OccStats.PerAgentData getStats() {
        return d_stats;
    }

    /** Adds the step to the time spent at attractors and occupant targets. */
    public void updateStats(KB kb, double dt) {
        d_aiCore.getAttractorInUse(kb, this).ifPresent(a -> d_stats.attractorTime.merge(a, dt, Double::sum));
        d_aiCore.getOccTargetInUse(kb, this).ifPresent(t -> d_stats.occTargetTimeActive.merge(t, dt, Double::sum));
        for (OccTarget t : kb.getOccTargets().getReservations(this)) {
            d_stats.occTargetTimeReserved.merge(t, dt, Double::sum);
        }
    }

    // ---- radii and speeds over the agent's life

    private void getFutureShapes(java.util.function.Consumer<OccProfileSim.IShapeGen> result) {
        // One visited set is shared by all stack entries.
        Set<BehaviorSim> visited = new IdentityHashSet<>();
        for (BehaviorSim.BehaviorInProgress bip : d_occ.behaviorStack) {
            bip.behavior.getFutureProfileValues(visited, OccProfileSim.PROP_SHAPE, result);
        }
    }

    /** Reports every radius the agent may have (now or after profile changes). */
    public void getAllPossibleRadii(boolean geom, DoubleConsumer result) {
        // The current radius, then the low and high end of each shape the behaviours may switch
        // to.
        result.accept(geom ? d_occ.bodyShape.getGeomRadius() : d_occ.bodyShape.getOccRadius());
        getFutureShapes(gen -> {
            double[] r = gen.getRadiusRange(geom);
            result.accept(r[0]);
            result.accept(r[1]);
        });
    }

    /** @return {min, max} of the radii the agent may ever have */
    public double[] getRadiusRangeEver(boolean geom) {
        // Starts inverted so the first radius sets both ends; the current radius is always
        // reported, so the range is never left inverted.
        double[] range = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        getAllPossibleRadii(geom, r -> {
            range[0] = Math.min(range[0], r);
            range[1] = Math.max(range[1], r);
        });
        return range;
    }

    /** @return {min, max} of the maximum speeds the agent may ever have */
    public double[] getMaxVelRangeEver() {
        // Starts from the current maximum speed so the range always includes it.
        double[] range = { d_occ.maxVel, d_occ.maxVel };
        Set<BehaviorSim> visited = new IdentityHashSet<>();
        for (BehaviorSim.BehaviorInProgress bip : d_occ.behaviorStack) {
            bip.behavior.getFutureProfileValues(visited, (OccProfileSim.IOccProp<ICurve>) OccProfileSim.PROP_MAXVEL, curve -> {
                range[0] = Math.min(range[0], curve.getMin().getValueNoUnit());
                range[1] = Math.max(range[1], curve.getMax().getValueNoUnit());
            });
        }
        return range;
    }

    // ---- paths

    /**
     * The filter paths of this agent must pass: the given triangle and edge filters, the profile's component
     * restrictions, blocked triangles and (if obeyed) one-way doors.
     */
    public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triFilter, Predicate<WingedEdge> edgeFilter, PathFilterType type) {
        OccProfileSim.CompRestrictions cr = d_occ.compRestrictions;
        Predicate<Tri> tf = triFilter;
        Predicate<WingedEdge> ef = edgeFilter;
        // Empty restrictions add no filters.
        if (cr != null && !cr.isEmpty()) {
            tf = Predicates.and(tf, new CompFilter<Tri>(kb, this, cr, false));
            ef = Predicates.and(ef, new CompFilter<WingedEdge>(kb, this, cr, true));
        }
        Predicate<PathChange> filter = Predicates.and(
                PathFilters.filterTriangles(type == PathFilterType.POINT_TO_POINT, tf),
                PathFilters.filterEdges(ef));
        filter = Predicates.and(filter, PathFilters.rejectBlockedTriCrossings());
        if (d_occ.obeyOnewayDoors) {
            filter = Predicates.and(filter, PathFilters.rejectInvalidOnewayCrossings());
        }
        if (type == PathFilterType.POINT_TO_POINT && d_occ.curNode != null) {
            // OR-ed: a correction into the current node is accepted even when the other filters
            // reject it.
            filter = Predicates.or(filter, PathFilters.acceptNodeCorrections(d_occ.curNode));
        }
        return filter;
    }

    /** Accepts triangles (or door edges) of nodes the component restrictions allow: a named class, as kept filters go into snapshots and estimates cache by filter. */
    private static class CompFilter<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final KB d_kb;
        private final OccAgent d_agent;
        private final OccProfileSim.CompRestrictions d_cr;
        private final boolean d_edges;

        CompFilter(KB kb, OccAgent agent, OccProfileSim.CompRestrictions cr, boolean edges) {
            d_kb = kb;
            d_agent = agent;
            d_cr = cr;
            d_edges = edges;
        }

        @Override
        public boolean test(T t) {
            if (!d_edges)
                return d_cr.accepts(d_kb, ((Tri) t).node, d_agent.d_allowedElevators);
            WingedEdge e = (WingedEdge) t;
            // Edges that are not doors always pass.
            return !e.isDoor() || d_cr.accepts(d_kb, e.getDoorNode(), d_agent.d_allowedElevators);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CompFilter && ((CompFilter<?>) o).d_agent == d_agent && ((CompFilter<?>) o).d_cr == d_cr
                    && ((CompFilter<?>) o).d_edges == d_edges;
        }

        @Override
        public int hashCode() {
            // Identity-based, matching equals, so two filters for the same agent and restrictions
            // share cache entries.
            return System.identityHashCode(d_agent) ^ System.identityHashCode(d_cr) ^ (d_edges ? 1 : 0);
        }
    }

    // ---- serialization of data referring to other agents

    public void writeSelfRefData(ObjectOutputStream out) throws IOException {
        // readSelfRefData must read in this same order.
        out.writeObject(d_clientModule);
    }

    public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_clientModule = (AssistedEvacClientAgent) in.readObject();
    }

    @Override
    public String toString() {
        return d_occ.name;
    }

    // ---- kinematics

    /**
     * Maximum speed of the occupant at its location: its own speed scaled by the stair/ramp/level speed
     * functions at the given density and by the triangle's speed modifier.
     * @param vel direction of travel (for stairs up/down), or null
     */
    public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d vel) {
        double v = occ.maxVel;
        Tri tri = occ.tri;
        // With no triangle the occupant's own speed applies, unscaled by terrain.
        if (tri == null) {
            return v;
        }
        SlopeSpeed slope = null;
        if (tri.terrain.isStair()) {
            slope = occ.stairSpeed;
        } else if (tri.terrain.isRamp()) {
            slope = occ.rampSpeed;
        }
        // On stairs and ramps the slope speed functions replace the level fundamental diagram.
        if (slope != null) {
            StepDir dir = slope.getStepDir(occ, tri, vel);
            v *= slope.getSlopeSpeedFactor(occ, tri, dir) * slope.getFundamentalSpeedFactor(occ, dir, density);
        } else if (occ.fundamental != null) {
            v *= occ.fundamental.get(density);
        }
        return tri.getSpeedModifier().getRelativeSpeed(v, occ.movingTerrainPref == EscalatorPreference.WALK);
    }

    /** Time to travel a distance starting at speed v0, accelerating at accel up to vmax. */
    public static double calcTravelTime(double v0, double vmax, double accel, double dist) {
        if (dist <= 0) {
            return 0;
        }
        // With no acceleration, or already at vmax, the whole distance is covered at the larger of
        // v0 and vmax.
        if (accel <= 0 || v0 >= vmax) {
            return dist / Math.max(v0, vmax);
        }
        // The distance needed to reach vmax. With v0 0, vmax 1.2 and accel 1 it is 0.72: 2 m takes
        // 1.2 + 1.28/1.2 ≈ 2.27 s, and 0.5 m takes 1 s.
        double dAccel = (vmax * vmax - v0 * v0) / (2 * accel);
        if (dAccel >= dist) {
            return (-v0 + Math.sqrt(v0 * v0 + 2 * accel * dist)) / accel;
        }
        return (vmax - v0) / accel + (dist - dAccel) / vmax;
    }

    /** Distance needed to stop from speed vel at deceleration decel. */
    public static double calcStopDist(double vel, double decel) {
        // Zero deceleration never stops.
        return decel > 0 ? vel * vel / (2 * decel) : Double.POSITIVE_INFINITY;
    }

    /** Time to speed up from the current to the maximum speed. */
    public static double calcSpeedupTime(double currSpeed, double maxSpeed, double accel) {
        // An accel of 0 below maxSpeed gives infinity.
        return currSpeed >= maxSpeed ? 0 : (maxSpeed - currSpeed) / accel;
    }

    /**
     * The shape used for collisions with walls at the given location.
     * @param useOccRadius keep the occupant radius of cylinders rather than use the (smaller) geometry radius
     * @param moveToLoc move the shape to loc
     */
    public static IAgentBodyShape getGeomCollisionShape(Occupant occ, KB kb, Point3d loc, boolean useOccRadius, boolean moveToLoc) {
        IAgentBodyShape shape = moveToLoc ? occ.bodyShape.moveTo(loc) : occ.bodyShape;
        // Only cylinders are rebuilt with the geometry radius; other shapes are kept as they are.
        if (!useOccRadius && shape instanceof CylinderShape) {
            double r = shape.getGeomRadius();
            // Without moveToLoc the cylinder stays at the occupant's own location.
            shape = new CylinderShape(moveToLoc ? loc : occ.loc, r, r, shape.getHeight(), occ.orient, occ.id);
        }
        return shape;
    }

    /**
     * Movement state of an agent whose body is a vehicle (e.g. a wheelchair or bed).
     */
    public static class Vehicle implements Serializable {
        private static final long serialVersionUID = 1L;

        public final VehicleBody body;
        private double d_stuckTime;

        public Vehicle(VehicleBody body) {
            this.body = body;
        }

        /** Time the vehicle has wanted to move but could not. */
        public double getStuckTime() {
            return d_stuckTime;
        }
    }
}
