package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Creates occupants on the mesh; they are put into the KB together by finish().
 */
public class OccAdder {

    private final Mesh d_mesh;

    private final List<Occupant> d_added = new ArrayList<>();

    public OccAdder(Mesh mesh) {
        d_mesh = mesh;
    }

    /**
     * Creates an occupant at the point, or returns null if the point is not on the mesh.
     */
    public Occupant add(String name, long rseed, long orientSeed, OccProfileSim profile, BehaviorSim behavior,
            Point3d loc, KB kb) {
        Tri tri = d_mesh.getTri(loc);
        if (tri == null) {
            return null;
        }
        Occupant occ = new Occupant(kb.generateOccId(), name, rseed, orientSeed, profile, behavior, tri,
                new Point3d(loc), kb.getCurrentSimTime());
        d_added.add(occ);
        return occ;
    }

    /** Adds the created occupants to the KB. */
    public void finish(KB kb) {
        for (Occupant occ : d_added) {
            kb.addOcc(occ);
        }
        d_added.clear();
    }
}
