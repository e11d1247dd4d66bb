package inferno.data2;

import inferno.sim.OccProfileSim;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** The body of an agent at a location: its footprint in x-y and its height. */
public interface IAgentBodyShape {
	/** base point of the body (on the floor) */
	Point3d getLoc();

	/** the same body at another location */
	IAgentBodyShape moveTo(Point3d loc);

	double getHeight();

	/** radius of the body for other agents */
	double getOccRadius();

	/** radius of the body for walls */
	double getGeomRadius();

	/** radius of the circle around the base point enclosing the whole body */
	double getEnclosingRadius();

	/** whether the body can move in any direction (a vehicle may only drive forward and back) */
	boolean canTravel360();

	/** footprint area */
	double getProjectedArea();

	/** bounds of the body at loc; tight: just the body, else the enclosing cylinder */
	AABox getBoundingBox(Point3d loc, boolean tight);

	/** value equal for bodies of the same shape and size, wherever they are */
	Object getStaticHash();

	/** a profile shape generator producing this body */
	OccProfileSim.IShapeGen toShapeGen();
}
