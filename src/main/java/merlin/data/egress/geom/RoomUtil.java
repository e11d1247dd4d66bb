/*
 * Cleans up, splits and checks the face/edge/vertex meshes that describe egress rooms. cleanup
 * clones the model and runs the enabled passes in a fixed order: external removal, face merging,
 * internal removal, edge merging, then orientation. Each pass reports whether it changed anything,
 * and when nothing changed or anything threw, the untouched original is returned. Each pass first
 * collects what to change and only then edits the model. Edges in group 1 are treated as room
 * boundaries throughout: they are never merged away, they stop the flood fill in separate, and
 * findBoundaries returns only them.
 */
package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.MerlinPrefs;
import merlin.data.INameGenerator;
import merlin.geom.GeomUtil;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AreaUtil;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUtil
{
	/**
	* Will cleanup the given model (operates on a copy) and return the new model.
	*/
	public static Model cleanup(Model original, final int options, Predicate<Edge> inUseEdgeFilter)
	{
		// Passes FORCE_CLEANUP_DEFAULT, so whether anything happens depends on the
		// mesh-optimization preference.
		return cleanup(original, options, inUseEdgeFilter, FORCE_CLEANUP_DEFAULT);
	}
	
	public static Model cleanup(Model original, final int options, Predicate<Edge> inUseEdgeFilter, boolean forceCleanup)
	{
		// With no option bits set there is nothing to do, so the caller gets the same instance
		// back.
		if (options == 0)
		{
			return original;
		}
		
		// forceCleanup bypasses the user preference; with neither set, cleanup is skipped
		// entirely.
		boolean optimize = forceCleanup || MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION);
		if (!optimize)
		{
			return original;
		}

		try //never fail for extra cleanup code
		{
			// All passes edit this clone, so a pass that throws midway leaves original intact for
			// the fallback in the catch.
			final Model model = original.clone();
			
			// A failed check throws, which the catch below turns into returning original, so a
			// clone with dangling references is never handed out.
			Runnable checkModel = () -> {
				//sanity check that faces only reference edges and verts that still belong to the model
				for (Face face : model.getFaces())
				{
					for (FaceLoop loop : face.edgeLoops)
					{
						for (EdgeUse eu : loop.edges)
						{
							if (!model.getEdges().contains(eu.edge)) throw new RuntimeException();
						}
						
						if (loop.vert != null && loop.vert.face != face) throw new RuntimeException();
					}
				}	
			};

			BitOptions opts = new BitOptions(options);			
			boolean modified = false;
			
			// Face merging runs before internal removal, so single-face non-boundary edges present
			// at that point are also removed, and orientation runs last on the final face set.
			if (opts.get(CLEANUP_EXTERNAL_EXTRA))
			{
				modified |= removeExternalExtraneous(model);
			}
			if (opts.get(CLEANUP_ADJ_FACES))
			{
				modified |= mergeFaces(model);
			}
			if (opts.get(CLEANUP_INTERNAL_EXTRA)) 
			{
				modified |= removeInternalExtraneous(model);
			}
			if (opts.get(CLEANUP_ADJ_EDGES)) 
			{
				modified |= mergeEdges(model, options, inUseEdgeFilter);
			}
			if (opts.get(CLEANUP_FACE_ORIENTS))
			{
				modified |= ensureProperFaceOrient(model);
			}
	
			// When no pass reported a change the clone is dropped and original is returned as is.
			if (!modified)
			{
				return original;
			}

			checkModel.run();
			
			return model;
			
		} catch (Exception e) {
			e.printStackTrace();
			return original;
		}
	}
	
	/** Flips faces so that flat faces point up and neighbouring faces are consistently oriented. */
	public static final int CLEANUP_FACE_ORIENTS = 16;

	/** Removes non-boundary edges between two faces that have the same groups and lie in the same plane. */
	public static final int CLEANUP_ADJ_FACES = 4;
	
	/** Removes non-boundary edges used by only one face and verts inside a face that have no edges. */
	public static final int CLEANUP_INTERNAL_EXTRA = 1 << 1;
	
	/** Removes edges and verts that are not used by any face. */
	public static final int CLEANUP_EXTERNAL_EXTRA = 1 << 0;

	/** Merges fully connected edges when convenient. */
	public static final int CLEANUP_ADJ_EDGES = 8;
	
	/**
	 * Equals 31, the bits 1, 2, 4, 8 and 16, i.e. every cleanup pass.
	 */
	public static final int CLEANUP_ALL = CLEANUP_EXTERNAL_EXTRA | CLEANUP_INTERNAL_EXTRA | CLEANUP_ADJ_FACES | CLEANUP_ADJ_EDGES | CLEANUP_FACE_ORIENTS;
	
	/**
	 * Value 32 lies above all cleanup bits so it can share the same options int; only mergeEdges
	 * reads it, to require equal edge groups instead of equal boundary status.
	 */
	public static final int MATCH_ALL_GROUP_IDS = 1 << 5;
	
	public static final boolean FORCE_CLEANUP_DEFAULT = false;

	/** Adjust orientations of faces to make them appear pointing in the right directions. */
	public static boolean ensureProperFaceOrient(Model model)
	{
		boolean modified = false;
		
		// Down-facing flat faces are flipped first, so when findInconsistentFaces seeds from flat
		// faces the seeds already point up and propagation is judged against the corrected
		// orientation.
		for (Face face : findFlatFacesThatPointDown(model))
		{
			face.flipOrient();
			modified = true;
		}		
		
		{
			// Faces the propagation cannot reach are left as they are, since null is passed for
			// the unknown output.
			Collection<Face> invalid = new LinkedHashSet();
			findInconsistentFaces(model, invalid, null);
			for (Face face : invalid)
			{
				face.flipOrient();
				modified = true;
			}
		}
		
		return modified;
	}

	private static Collection<Face> findFlatFacesThatPointDown(Model m)
	{
		// The shared empty set is replaced only on the first hit, so a model with no down faces
		// allocates nothing and the warning prints once per call.
		Collection<Face> downFaces = Collections.EMPTY_SET;
		Vector3d down = new Vector3d(0, 0, -1.0);
		/* How close these vectors need to be to be considered "parallel". */
		double rad89 = 0.7766715171374766;
		
		for (Face f : m.getFaces())
		{
			final double angle = f.plane.getNormal().angle(down);
			// A face counts as pointing down when the angle between its normal and -Z is at most
			// the fixed radian threshold held in rad89.
			if (angle <= 0.7766715171374766)
			{
				if (downFaces.isEmpty())
				{
					downFaces = new ArrayDeque();
					System.err.println("Downward facing face detected.");
				}
				 downFaces.add(f);
			}
		}
		return downFaces;
	}
	
	/**
	 * Flood-fills orientation outward from flat faces, which are taken as correct, across shared
	 * edges; faces judged wrong go to invalid, faces never reached go to unknown, and either
	 * output is skipped when null.
	 */
	private static void findInconsistentFaces(Model m, Collection<Face> invalid, Collection<Face> unknown)
	{
		Collection<Face> unknownFaces = new LinkedHashSet(m.getFaces());
		Deque<Face> goodFaces = new ArrayDeque();
		Collection<Face> invalidFaces = new LinkedHashSet();
		//flat faces are the known-good sources the orientation is propagated from
		Vector3d up = new Vector3d(0, 0, 1);
		Vector3d down = new Vector3d(0, 0, -1.0);
		/* How close these vectors need to be to be considered "parallel". */
		double rad89 = 0.7766715171374766;
		
		for (Face f : unknownFaces)
		{
			if ((f.plane.getNormal().angle(up) <= 0.7766715171374766)
				|| (f.plane.getNormal().angle(down) <= 0.7766715171374766))
			{
				goodFaces.add(f);
			}
		}
		unknownFaces.removeAll(goodFaces);
		
		Collection<Face> visited = new LinkedHashSet(goodFaces);
		Deque<ConnectedFace> toTest = new ArrayDeque();
		for (Face f : goodFaces)
		{
			visited.add(f);
			for (ConnectedFace cf : getNeighborFaces(f, true))
			{
				if (!visited.contains(cf.face))
				{
					toTest.add(cf);
				}
			}
		}
		
		while (!toTest.isEmpty())
		{
			ConnectedFace connection = toTest.removeFirst();
			//must check this since the same face may be added multiple times
			if (visited.contains(connection.face))
			{
				continue;
			}
			
			EdgeUse fromEdgeUse = connection.fromEdgeUse;
			EdgeUse testEdgeUse = getEdgeUse(connection.face, fromEdgeUse.edge);
			boolean testFaceIsGood;
			// Two consistently oriented neighbours traverse their shared edge in opposite
			// directions, so differing orient flags mean the test face matches the from-face.
			// Example: good A uses the edge with orient true and B with false, so B is good; if B
			// also used true, B is marked invalid.
			if (fromEdgeUse.orient != testEdgeUse.orient)
			{
				testFaceIsGood = connection.fromFaceIsGood;
			}
			else
			{
				testFaceIsGood = !connection.fromFaceIsGood;
			}
			unknownFaces.remove(connection.face);
			if (!testFaceIsGood)
			{
				invalidFaces.add(connection.face);
			}
			
			visited.add(connection.face);
			// Passing testFaceIsGood carries a bad verdict on, so faces beyond an invalid face are
			// compared to it as if it were already flipped.
			for (ConnectedFace cf : getNeighborFaces(connection.face, testFaceIsGood))
			{
				if (!visited.contains(cf.face))
				{
					toTest.add(cf);
				}
			}
		}
		
		if (invalid != null)
		{
			invalid.addAll(invalidFaces);
		}
		if (unknown != null)
		{
			unknown.addAll(unknownFaces);
		}
	}
	
	/**
	 * ConnectedFace does not override equals, so this set drops no duplicates: a face sharing
	 * several edges with f appears once per shared edge.
	 */
	private static Collection<ConnectedFace> getNeighborFaces(Face f, boolean fIsGood)
	{
		Collection<ConnectedFace> neighbors = new LinkedHashSet();
		for (FaceLoop floop : f.edgeLoops)
		{
			for (EdgeUse eu : floop.edges)
			{
				for (Face adjFace : eu.edge.faces)
				{
					if (adjFace.equals(f))
					{
						continue;
					}
					
					neighbors.add(new ConnectedFace(fIsGood, eu, adjFace));
				}
			}
		}
		return neighbors;
	}

	/**
	 * Returns the first use of e across all of f's loops; the exception fires only when f is
	 * listed on e but none of its loops uses e.
	 */
	private static EdgeUse getEdgeUse(Face f, Edge e)
	{
		for (FaceLoop floop : f.edgeLoops)
		{
			for (EdgeUse eu : floop.edges)
			{
				if (eu.edge.equals(e))
				{
					return eu;
				}
			}
		}
		throw new IllegalArgumentException("Face isn't using that edge.");
	}
	
	/**
	 * One pending propagation step: the adjacent face, the edge use on the face it was reached
	 * from, and the verdict on that face.
	 */
	private static final class ConnectedFace
	{
		public final boolean fromFaceIsGood;
		public final EdgeUse fromEdgeUse;
		public final Face face;
		
		public ConnectedFace(boolean fromFaceIsGood, EdgeUse fromEdgeUse, Face face)
		{
			this.fromFaceIsGood = fromFaceIsGood;
			this.fromEdgeUse = fromEdgeUse;
			this.face = face;
		}
	}
	
	private static boolean removeExternalExtraneous(Model model)
	{
		/* Edges without faces are unused. */
		java.util.List<Edge> eRemove = new java.util.ArrayList();
		// Edges are gathered first and deleted after the loop so the model's edge collection isn't
		// changed while being iterated.
		for (Edge edge : model.getEdges())
		{
			if (edge.faces.isEmpty())
			{
				eRemove.add(edge);
			}
		}
		boolean modified = false;
		modified |= !eRemove.isEmpty();
		for (Edge edge : eRemove)
		{
			model.deleteEdge(edge, true);
		}
		
		//verts that belong to no face and no edge are unused
		java.util.List<Vertex> vRemove = new java.util.ArrayList();
		for (Vertex vert : model.getVerts())
		{
			// A vert still attached to a face is kept here; removeInternalExtraneous handles
			// those.
			if (vert.face == null && vert.edges.isEmpty())
			{
				vRemove.add(vert);
			}
		}
		modified |= !vRemove.isEmpty();
		for (Vertex vert : vRemove)
		{
			model.deleteVertex(vert);
		}
		
		return modified;
	}
	
	private static boolean mergeFaces(Model model)
	{
		boolean modified = false;
		List<Edge> delEdges = new ArrayList();
		for (Edge edge : model.getEdges())
		{
			//group 1 marks boundary edges
			if (!edge.partOfGroup(1))
			{
				// Only an interior edge between exactly two faces can be dissolved; edges with one
				// face or with three or more are left.
				if (edge.faces.size() == 2)
				{
					Face face1 = edge.faces.get(0);
					Face face2 = edge.faces.get(1);
					// The negated plane also matches, so coplanar faces with opposite orientations
					// still merge; planes must agree within 1e-6 and the group lists must be
					// equal.
					final boolean canMerge = NmtUtil.equal(face1.groups, face2.groups)
							&& (face1.plane.epsilonEquals(face2.plane, 1e-6) || face1.plane.epsilonEquals(face2.plane.negate(), 1e-6));
					
					if (canMerge)
					{
						delEdges.add(edge);
					}
				}
			}
		}
		modified |= !delEdges.isEmpty();
		for (Edge delEdge : delEdges)
		{
			model.removeEdgeFromFaces(delEdge);
		}
		
		return modified;
	}
	
	/** Removes non-boundary edges used by only one face and verts inside a face that have no edges. */
	private static boolean removeInternalExtraneous(Model model)
	{
		boolean modified = false;
		List<Edge> eRemove = new ArrayList();
		for (Edge edge : model.getEdges())
		{
			// Boundary edges are kept even when only one face uses them.
			if (!edge.partOfGroup(1)
				&& edge.faces.size() == 1)
			{
				eRemove.add(edge);
			}
		}
		modified |= !eRemove.isEmpty();
		for (Edge edge : eRemove)
		{
			model.removeEdgeFromFace(edge);
		}
		
		List<Vertex> vRemove = new ArrayList();
		for (Vertex vert : model.getVerts())
		{
			// Only verts still tied to a face are taken here; free-floating ones are handled by
			// removeExternalExtraneous.
			if (vert.edges.isEmpty()
				&& vert.face != null)
			{
				vRemove.add(vert);
			}
		}
		modified |= !vRemove.isEmpty();
		for (Vertex vert : vRemove)
		{
			model.removeVertexFromFace(vert);
		}
	
		return modified;
	}
	
	/** Will merge any edges that are connected end to end and are perfectly flat to each other (dot product == -1). */
	private static boolean mergeEdges(Model model, int options, Predicate<Edge> inUseEdgeFilter)
	{
		boolean modified = false;
		BiPredicate<Edge, Edge> canMerge;
		
		// With MATCH_ALL_GROUP_IDS both edges must carry equal group lists; otherwise they only
		// need to agree on being a boundary or not.
		if ((options & MATCH_ALL_GROUP_IDS) == MATCH_ALL_GROUP_IDS)
		{
			canMerge = (firstEdge, secondEdge) -> {
				return NmtUtil.equal(firstEdge.groups, secondEdge.groups);
			};
		}
		else
		{
			canMerge = (firstEdge, secondEdge) -> {
				return isBoundary(firstEdge) == isBoundary(secondEdge);
			};
		}
		
		List<Vertex> delVerts = new ArrayList();
		for (Vertex vert : model.getVerts())
		{
			// Only a vert joining exactly two edges can be removed by joining those edges into
			// one.
			if (vert.edges.size() == 2)
			{
				Edge e1 = vert.edges.get(0);
				Edge e2 = vert.edges.get(1);
				// Tangents are normalized so the dot product below is a pure cosine.
				Vector3d tan1 = e1.curve.getTangent(0d);
				tan1.normalize();
				Vector3d tan2 = e2.curve.getTangent(0d);
				tan2.normalize();
				
				//point both tangents away from the shared vert
				if (vert == e1.v2)
				{
					tan1.negate();
				}
				if (vert == e2.v2)
				{
					tan2.negate();
				}
				double dot = tan1.dot(tan2);

				// A dot of -1 means the edges leave the vert in opposite directions, running
				// straight through it. Example: e1 (0,0,0)-(1,0,0) and e2 (1,0,0)-(2,0,0) at vert
				// (1,0,0): tan1 (1,0,0) is negated to (-1,0,0), tan2 is (1,0,0), dot is -1, so the
				// vert is removed.
				if (theUtil.eq(dot, -1, 1e-6))
				{
					//can we combine the edges?
					if (canMerge.test(e1, e2)
						&& (!(inUseEdgeFilter.test(e1) || inUseEdgeFilter.test(e2))))
					{
						delVerts.add(vert);
					}
				}
			}
		}
		modified |= !delVerts.isEmpty();
		// All verts are removed in one call after the scan, so the vert list isn't modified
		// mid-iteration.
		model.removeVerticesFromEdges(delVerts);
		
		return modified;
	}

	/**
	 * Searches the room model's edges with the given box test and converts only boundary edges to
	 * curves; the result is a new list, empty when nothing matches.
	 */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> test)
	{
		Model model = room.getModel();
			
		List<ICurve> resultEdges = new ArrayList();
		for (Edge nearEdge : model.findEdge(test))
		{
			if (nearEdge.partOfGroup(1))
			{
				resultEdges.add(GeomUtil.toGeomCurve(nearEdge.curve));
			}
		}
		
		return resultEdges;
	}

	public static List<Model> separate(Model model)
	{			
		// A model with no faces yields an empty list.
		List<Model> separatedModels = new ArrayList();
		
		// closed is shared by all flood fills, so each face ends up in exactly one piece; faces
		// already placed return an empty set and are skipped below.
		Set<Face> closed = new LinkedIdentityHashSet();
		for (Face face : model.getFaces())
		{
			Set<Face> touching = findTouchingFaces(model, face, closed);
			if (touching.isEmpty())
			{
				continue;
			}
			
			// If the first piece holds every face, the model is already connected and the original
			// instance, not a copy, is returned alone.
			if (touching.size() == model.getFaces().size())
			{
				assert separatedModels.isEmpty();
				return Arrays.asList(model);
			}
			
			Model newModel = new Model();
			// Each piece is built from its face set alone, with empty lists for the other two
			// arguments.
			newModel.add(touching, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
			separatedModels.add(newModel);
		}
		
		return separatedModels;
	}
	
	/**
	* @return the faces connected to srcFace through non-boundary edges, or an empty set if srcFace was already visited.
	*/
	private static Set<Face> findTouchingFaces(Model model, Face srcFace, Set<Face> closed)
	{
		if (!closed.add(srcFace))
		{
			return Collections.EMPTY_SET;
		}
		
		// Faces join closed when pushed, not when popped, so no face is pushed twice even when
		// reachable along several edges.
		final Stack<Face> open = new Stack();
		open.push(srcFace);
		final Set<Face> result = new LinkedIdentityHashSet();
		
		while (!open.isEmpty())
		{
			Face face = open.pop();
			result.add(face);

			for (FaceLoop loop : face.edgeLoops)
			{
				for (EdgeUse eu : loop.edges)
				{
					//boundary edges separate the pieces
					if (eu.edge.partOfGroup(1))
					{
						continue;
					}
					
					for (Face touchingFace : eu.edge.faces)
					{
						if ((touchingFace != face)
							&& closed.add(touchingFace))
						{
							open.push(touchingFace);
						}
					}
					
				}
			}
		}
	
		return result;
	}
	
	public static void assignSeparatedProps(List<EgressRoom> separatedRooms, INameGenerator roomNameGen)
	{
		// Starts at index 1: the first room keeps its color and name, and each later room gets a
		// random color and the generator's current name, after which the generator advances.
		for (int m = 1; m < separatedRooms.size(); ++m)
		{
			EgressRoom room = separatedRooms.get(m);
			room.setColor(theUtil.newRandomColor());
			room.setName(roomNameGen.getCurrentName());
			roomNameGen.nextName();
		}
	}

	private static boolean isBoundary(Edge edge)
	{
		return edge.partOfGroup(1);
	}
	
	/**
	* Checks whether the non-vertical faces of the model overlap each other when projected along the Z axis.
	*/
	public static boolean overlapsSelf(Model model)
	{
		if (model.getFaces().size() <= 1) return false; //can't overlap w/ alone

		final AABox totBounds = model.getBoundingBox();
		// The widened box gives each search box a Z range spanning the whole model, so the search
		// finds faces by their X–Y bounds whatever their height.
		AABox totBounds2 = totBounds.scale(1.2);
		final double minz = totBounds2.getMinZ();
		final double maxz = totBounds2.getMaxZ();

		Set<Face> closed = new LinkedIdentityHashSet();
		Map<Face, Area> faceAreaMap = new IdentityHashMap();
		double totOverlap = 0;
		AABox extrudedFaceBounds = new AABox(); //reusable to avoid gc
		for (Face face1 : model.getFaces())
		{
			// closed marks faces already used as face1, so each pair is compared once; vertical
			// faces are skipped on both sides.
			if ((closed.add(face1)) && !isVertical(face1))
			{
				final AABox faceBounds = face1.getBounds();
				extrudedFaceBounds.set(faceBounds.getMinX(), faceBounds.getMinY(), minz, faceBounds.getMaxX(), faceBounds.getMaxY(), maxz);
				
				final List<Face> nearFaces = model.findFaces(extrudedFaceBounds);
				assert nearFaces.contains(face1);
				
				// The search returns face1 itself, so a single hit means no other candidate.
				if (nearFaces.size() <= 1)
				{
					continue;
				}
				
				for (Face face2 : nearFaces)
				{
					if ((face1 != face2) && !isVertical(face2) && !closed.contains(face2))
					{
						// A face whose area can't be built stops all comparisons for face1, while
						// a failed face2 only skips that pair.
						Area area1 = getArea(face1, faceAreaMap);
						if (area1 == null)
						{
							//can't compute, check next face
							break;
						}
						
						Area area2 = getArea(face2, faceAreaMap);
						if (area2 == null)
						{
							//can't compute, check next
							continue;
						}

						totOverlap += getOverlap(area1, area2);
						// Overlap is summed over all pairs: three pairs overlapping by 0.2 each
						// reach 0.6 and return true, while a single pair of exactly 0.5 does not
						// pass the strict test.
						if (theUtil.gt(totOverlap, 0.5, 1e-9))
						{
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Plane with normal +Z through the origin, against which faces become areas so overlaps are
	 * measured in plan.
	 */
	private static final Plane3d s_z0 = new Plane3d(0, 0, 1, 0);
	
	private static Area getArea(Face face, Map<Face, Area> areaMap)
	{
		Area area = areaMap.get(face);

		// containsKey tells a cached null from a missing entry, so a face whose conversion failed
		// is not converted again.
		if (area == null && !areaMap.containsKey(face))
		{
			area =  GeomUtil.toArea(face, s_z0);
			areaMap.put(face, area);
		}

		return area;
	}

	/**
	* @return the area of the intersection of the two areas.
	*/
	private static double getOverlap(Area face1, Area face2)
	{
		// Area.intersect changes its receiver, so the cached area is cloned first to keep the
		// map's entry intact.
		Area intersection = (Area)face1.clone();
		intersection.intersect(face2);
		
		return AreaUtil.area(intersection, null, 0, 1e-9);
	}

	private static boolean isVertical(Face face)
	{
		// A plane whose normal has a Z component within 1e-9 of zero is vertical.
		return theUtil.eq0(face.plane.z, 1e-9);
	}
}
