/*
 * Each operation is executed on the simulation thread when its scheduled time arrives and changes
 * blockages, room speed modifiers or door states. Every execute ends with kb.markMeshDirty(), so
 * later steps see the changed mesh. The blockage operations share one template: change() alters
 * the blockage, then the speed modifiers of the triangles it covers are recomputed. MultiOp
 * bundles several operations at one time and runs them in list order.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * A change to the model scheduled at a time of the simulation (the [events] of the input file).
 */
public abstract class EngineOp implements Serializable {
    static final long serialVersionUID = 1L;

    /** Applies the change to the model. */
    public abstract void execute(Engine engine, KB kb);

    /** Several operations scheduled at the same time. */
    public static class MultiOp extends EngineOp {
        static final long serialVersionUID = 1L;

        public final List<EngineOp> ops;

        public MultiOp(EngineOp... ops) {
            // Copied into a mutable list, so operations can be added to a MultiOp after
            // construction.
            this.ops = new ArrayList<>(Arrays.asList(ops));
        }

        @Override
        public void execute(Engine engine, KB kb) {
            for (EngineOp op : ops) {
                op.execute(engine, kb);
            }
        }
    }

    public abstract static class ABlockageOp extends EngineOp {
        static final long serialVersionUID = 1L;

        public final Blockage b;

        ABlockageOp(Blockage b) {
            this.b = b;
        }

        protected abstract void change();

        @Override
        public void execute(Engine engine, KB kb) {
            // The blockage must change before the triangles recompute their speed modifiers, or
            // they would keep the old values.
            change();
            Tri[] tris = kb.getMesh().getTris();
            // b.tris holds indices into the mesh's triangle array; only those triangles are
            // recomputed.
            for (int id : b.tris) {
                tris[id].updateSpeedModifier(kb);
            }
            kb.markMeshDirty();
        }
    }

    public static class AddBlockage extends ABlockageOp {
        static final long serialVersionUID = 1L;

        public AddBlockage(Blockage b) {
            super(b);
        }

        @Override
        protected void change() {
            b.setActive(true);
        }
    }

    public static class RemoveBlockage extends ABlockageOp {
        static final long serialVersionUID = 1L;

        public RemoveBlockage(Blockage b) {
            super(b);
        }

        @Override
        protected void change() {
            b.setActive(false);
        }
    }

    public static class SetBlockageSpeedModifier extends ABlockageOp {
        static final long serialVersionUID = 1L;

        public final SpeedModifier smod;

        public SetBlockageSpeedModifier(Blockage b, SpeedModifier smod) {
            super(b);
            this.smod = smod;
        }

        @Override
        protected void change() {
            b.setSpeedModifier(smod);
        }
    }

    /** Sets the speed modifier of a room (its triangles that no blockage covers). */
    public static class SetSpeedModifier extends EngineOp {
        static final long serialVersionUID = 1L;

        public final ANode node;

        public final SpeedModifier modifier;

        public SetSpeedModifier(ANode node, SpeedModifier modifier) {
            this.node = node;
            this.modifier = modifier;
        }

        @Override
        public void execute(Engine engine, KB kb) {
            // Sets the room's modifier first, then has every triangle of the room recompute its
            // own.
            node.setSpeedModifier(modifier);
            for (Tri tri : node.getMesh()) {
                tri.updateSpeedModifier(kb);
            }
            kb.markMeshDirty();
        }
    }

    /**
     * Opens or closes a door, or opens it and makes it one-way.
     */
    public static class SetDoorState extends EngineOp {
        static final long serialVersionUID = 1L;

        public final ANode door;

        /** True to open (est == null) or close (est: when it reopens) the door. */
        public final boolean openOrClose;

        public final ITimeEstimate est;

        /** True to open the door and set its one-way direction to onewayVec (null: two-way). */
        public final boolean setDirection;

        public final Vector2d onewayVec;

        /**
         * Only the three factory methods below create instances, and they fix the valid flag
         * combinations.
         */
        private SetDoorState(ANode door, boolean openOrClose, ITimeEstimate est, boolean setDirection, Vector2d onewayVec) {
            this.door = door;
            this.openOrClose = openOrClose;
            this.est = est;
            this.setDirection = setDirection;
            this.onewayVec = onewayVec;
        }

        public static SetDoorState openDoor(ANode door) {
            return new SetDoorState(door, true, null, false, null);
        }

        public static SetDoorState closeDoor(ANode door, ITimeEstimate reopenEst) {
            // Like openDoor, it sets openOrClose; the non-null estimate is what makes execute
            // close the door.
            return new SetDoorState(door, true, reopenEst, false, null);
        }

        public static SetDoorState openAndSetDirection(ANode door, Vector2d dir) {
            return new SetDoorState(door, false, null, true, dir);
        }

        @Override
        public void execute(Engine engine, KB kb) {
            // setClosed(est) opens the door when est is null (openDoor) and closes it otherwise
            // (closeDoor).
            if (openOrClose) {
                door.setClosed(est);
            }
            if (setDirection) {
                // openAndSetDirection always reopens the door before setting its direction.
                door.setClosed(null);
                // Exit doors always stay two-way; a given direction is lifted into the plane z = 0
                // for DoorDir.get.
                DoorDir dir = onewayVec == null || door.isExitDoor() ? null
                        : DoorDir.get(door, new Vector3d(onewayVec.x, onewayVec.y, 0.0));
                door.setDoorDir(dir);
            }
            kb.markMeshDirty();
        }
    }
}
