package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange.Type;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

/** Standard path filters used during pathing */
public class PathFilters {
	/** Filters out door edges that can't be crossed in the current triangle */
	public static Predicate<PathChange> rejectInvalidOnewayCrossings() {
		return RejectOnewayDoors.INSTANCE;
	}

	/** Filters out edges that can't be crossed in the current triangle */
	public static Predicate<PathChange> rejectBlockedTriCrossings() {
		return RejectBlockingEdges.INSTANCE;
	}
	
	public static Predicate<PathChange> filterTriangles(boolean enableEscape, Predicate<Tri> triFilter) {
		if (Predicates.alwaysTrue(triFilter)) return Predicates.alwaysTrue();
		return enableEscape ? new EscapeFilter(triFilter) : new TriToPathFilter(triFilter);
	}

	/** Filters edges from being included in the pathfinding search */
	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter) {
		return Predicates.alwaysTrue(edgeFilter) ? Predicates.alwaysTrue() :
			new EdgeToPathFilter(edgeFilter);
	}
	
	/** Filters an Winged Edge affected by a door based on the direction of the path */
	public static Predicate<PathChange> acceptDoorDir(WingedEdge door, DoorDir dir) {
		return new AcceptDoorEdgeDir(door, dir);
	}

	/** Filter that accepts every PathChange entering a triangle across an edge associated with the specified door node and in the specified direction */
	public static Predicate<PathChange> acceptDoorDir(ANode door, DoorDir dir) {
		return new AcceptDoorDir(door, dir);
	}
	
	/** Filter that accepts newly created corrections for the specified node */
	public static Predicate<PathChange> acceptNodeCorrections(ANode curNode) {
		return new NodeCorrectionFilter(curNode);
	}

	/** Filter that accepts newly created corrections for the specified triangle */
	public static Predicate<PathChange> acceptTriCorrections(Tri curTri) {
		return new TriCorrectionFilter(curTri);
	}
	
	/** Filter that accepts newly created corrections for the specified node */
	private static class NodeCorrectionFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		public final ANode node;
		
		/** New */
		public NodeCorrectionFilter(ANode node) {
			this.node = node;
		}
		
		/** test */
		@Override
		public boolean test(PathChange o) {
			return o.tri != null && o.edge != null && o.edge.getNode1() != o.edge.getNode2() &&
				o.tri.node == node;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeCorrectionFilter && ((NodeCorrectionFilter) obj).node.equals(node);
		}
		
		@Override
		public int hashCode() {
			return 0x34987fad ^ node.hashCode();
		}
	}

	/** Filter that accepts newly created corrections for the specified tri */
	private static class TriCorrectionFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		public final Tri tri;
		
		/** New */
		public TriCorrectionFilter(Tri tri) {
			this.tri = tri;
		}
		
		/** test */
		@Override
		public boolean test(PathChange o) {
			return o.tri != null && o.tri == tri;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TriCorrectionFilter && ((TriCorrectionFilter) obj).tri.equals(tri);
		}
		
		@Override
		public int hashCode() {
			return 0x1fd83f3e ^ tri.hashCode();
		}
	}

	/** Filter used for escape pathing */
	private static class EscapeFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		private final Predicate<Tri> triFilter;
		
		public EscapeFilter(Predicate<Tri> triFilter) {
			this.triFilter = triFilter;
		}
		
		/** test */
		@Override
		public boolean test(PathChange o) {
			if (o.getType() != PathChange.Type.TRI_ENTER) return true;
			Tri prevTri = o.edge.getAdjTri(o.tri);
			return prevTri == null || !triFilter.test(prevTri) || triFilter.test(o.tri);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof EscapeFilter && ((EscapeFilter) obj).triFilter.equals(triFilter);
		}
		
		@Override
		public int hashCode() {
			return 0x12fe234a ^ triFilter.hashCode();
		}
	}
	
	/** Filter that accepts an tri enter transition if the corresponding tri is accepted by the filter */
	private static class TriToPathFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		private final Predicate<Tri> triFilter;
		
		public TriToPathFilter(Predicate<Tri> triFilter) {
			this.triFilter = triFilter;
		}
		
		/** test */
		@Override
		public boolean test(PathChange o) {
			return o.getType() == Type.EDGE_ENTER || triFilter.test(o.tri);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TriToPathFilter && ((TriToPathFilter) obj).triFilter.equals(triFilter);
		}
		
		@Override
		public int hashCode() {
			return 0x269238fe ^ triFilter.hashCode();
		}
	}

	/** Filter that accepts an PathChange if the corresponding edge is accepted */
	private static class EdgeToPathFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		private final Predicate<WingedEdge> edgeFilter;
		
		public EdgeToPathFilter(Predicate<WingedEdge> edgeFilter) {
			this.edgeFilter = edgeFilter;
		}
		
		/** test */
		@Override
		public boolean test(PathChange o) {
			return o.getType() == Type.PATH_BEGIN || edgeFilter.test(o.edge);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof EdgeToPathFilter && ((EdgeToPathFilter) obj).edgeFilter.equals(edgeFilter);
		}
		
		@Override
		public int hashCode() {
			return 0x234f32fe ^ edgeFilter.hashCode();
		}
	}
	
	/**
	 * Filter that rejects oneway doors from being crossed in the
	 * wrong direction
	 */
	private static class RejectOnewayDoors extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		/** Instance */
		public static final RejectOnewayDoors INSTANCE = new RejectOnewayDoors();
		
		/** Rejects oneway doors that have the incorrect orientation */
		@Override
		public boolean test(PathChange o) {
			return o.getType() != Type.TRI_ENTER || !o.edge.isDoor() ||
				o.edge.data.node.getOnewayDir() == null || o.tri != o.edge.getSrcTri(o.edge.data.node.getOnewayDir());
			
		}
		
		// serialization
		private Object readResolve() 
			throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	/**
	 * Filter that rejects triangle edge crossings if there are connectivity
	 * blocking edges present
	 */
	private static class RejectBlockingEdges extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		
		/** Instance */
		public static final RejectBlockingEdges INSTANCE = new RejectBlockingEdges();
		
		/** test */
		@Override
		public boolean test(PathChange o) {
			DoorDir pathDir = o.getDir();
			if (pathDir == null) return true;

			DoorDir safeDir = o.edge.getExitBlockingDir();
			return safeDir == null || pathDir == safeDir;
		}

		// serialization
		private Object readResolve() 
			throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	/** Accepts every PathChange entering a triangle associated with the specified Winged Edge and in the specified direction */
	private static class AcceptDoorEdgeDir extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;

		public final WingedEdge doorEdge;
		public final DoorDir acceptDir;
		
		/** New */
		public AcceptDoorEdgeDir(WingedEdge doorEdge, DoorDir acceptDir) {
			this.doorEdge = doorEdge;
			this.acceptDir = acceptDir;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof AcceptDoorEdgeDir && ((AcceptDoorEdgeDir) obj).doorEdge == doorEdge &&
				((AcceptDoorEdgeDir) obj).acceptDir == acceptDir;
		}
		
		@Override
		public int hashCode() {
			return 0x92349fe ^ (doorEdge.hashCode() + acceptDir.hashCode());
		}
		
		/** Accepts triangle entries across the door edge in the accepted direction */
		@Override
		public boolean test(PathChange o) {
			return o.getType() == Type.TRI_ENTER && doorEdge == o.edge && getDoorDir(o) == acceptDir;
		}
	}
	
	/** Accepts every PathChange entering a triangle associated with the specified door node and in the specified direction */
	private static class AcceptDoorDir extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;

		public final ANode door;
		public final DoorDir acceptDir;
		
		/** New */
		public AcceptDoorDir(ANode door, DoorDir acceptDir) {
			this.door = door;
			this.acceptDir = acceptDir;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof AcceptDoorDir && ((AcceptDoorDir) obj).door == door &&
				((AcceptDoorDir) obj).acceptDir == acceptDir;
		}
		
		@Override
		public int hashCode() {
			return 0x92349fe ^ (door.hashCode() + acceptDir.hashCode());
		}
		
		/** Accepts triangle entries across an edge of the door node in the accepted direction */
		@Override
		public boolean test(PathChange o) {
			return o.getType() == Type.TRI_ENTER && door == o.edge.getDoorNode() && getDoorDir(o) == acceptDir;
		}
	}	
	
	// Utils
	private static DoorDir getDoorDir(PathChange o) {
		assert o.getType() == Type.TRI_ENTER;
		return o.edge.getExitDir(o.tri);
	}
}
