package inferno.sim.output;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Writes the occupants' positions, velocities and orientations at each vis frame in the AVis format.
 * Header: the occupants known at the start (id, name); frame: time, count, then per agent id, position (3 floats),
 * velocity (3 floats) and orientation (2 floats).
 */
public class OccVisWriter extends AVisWriter {
    static final long serialVersionUID = 1L;

    public static final int VERSION = 1;

    public OccVisWriter(String filename) throws FileNotFoundException {
        super(filename, VERSION, 0);
    }

    @Override
    protected void writeCustomHeaderData(KB kb, DataOutputStream oos) throws IOException {
        oos.writeInt(kb.getOccs().size());
        for (Occupant occ : kb.getOccs()) {
            oos.writeInt(occ.id);
            oos.writeUTF(occ.name);
        }
    }

    public void writeFrame(KB kb, double t) throws IOException {
        long pos = getPos();
        DataOutputStream out = getStream();
        Collection<OccAgent> agents = kb.getActiveAgents();
        out.writeFloat((float) t);
        out.writeInt(agents.size());
        for (OccAgent agent : agents) {
            Point3d p = agent.getPos();
            Vector3d v = agent.getVel();
            Vector3d o = agent.getOcc().orient;
            out.writeInt(agent.getId());
            out.writeFloat((float) p.x);
            out.writeFloat((float) p.y);
            out.writeFloat((float) p.z);
            out.writeFloat((float) v.x);
            out.writeFloat((float) v.y);
            out.writeFloat((float) v.z);
            out.writeFloat((float) o.x);
            out.writeFloat((float) o.y);
        }
        writeFrameIx(t, pos);
    }
}
