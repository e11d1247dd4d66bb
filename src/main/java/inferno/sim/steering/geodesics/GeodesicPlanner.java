/*
 * Finds a path over the mesh surface by uploading the mesh once to a native geodesic solver and
 * turning the solver's point sequence into triangle-and-edge crossing points for the path
 * generator. getPath projects the goal onto the mesh. findPath calls the native solver and walks
 * its points. Helper methods find shared triangles and the edges under a point, and a
 * breadth-first search supplies triangle routes that fill gaps between non-adjacent triangles. The
 * native mesh is static state, so the constructor uploads it only if no planner has done so
 * already.
 */
package inferno.sim.steering.geodesics;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.Engine;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theTimer;

public class GeodesicPlanner
{
  public static final boolean isON = false;
  
  private Mesh mesh;
  /**
   * Coordinates are stored as xyz triples at slots addressed by vertex id, and are handed to the
   * native solver together with the two arrays below.
   */
  private double[] points;
  /**
   * Three vertex ids for each triangle, placed by triangle id.
   */
  private int[] faces;
  /**
   * Boundary edges as consecutive pairs of vertex ids.
   */
  private int[] forcedBoundaryEdges;
  /**
   * Raw point array from the last native query, kept unprocessed and exposed through getDebugPath.
   */
  private Point3d[] debugPath;
  
  private static final boolean DEBUG_PRINT = true;
  
  public GeodesicPlanner(Mesh mesh)
  {
    this.mesh = mesh;
    // The flag is static, so later planners reuse the first uploaded mesh even if they are given a
    // different Mesh.
    if (!GeodesicsJNI.isMeshCreated())
      init();
  }
  
  public Point3d[] getDebugPath() { return debugPath; }
  
  public void init()
  {
    createFacesAndPoints();
    GeodesicsJNI.createMesh(points, faces, forcedBoundaryEdges);
  }
  
  private void createFacesAndPoints()
  {
    Vertex verts[] = mesh.getVerts();
    Tri tris[] = mesh.getTris();
    WingedEdge boundaryEdges[] = mesh.getBoundaryEdges();
    
    // Slots are addressed by vertex id, not array position, so every id must be at most
    // verts.length; ten vertices with ids 0..9 fill 30 of the 33 doubles.
    points = new double[3 * (verts.length + 1)];
    faces = new int[3 * tris.length];
    forcedBoundaryEdges = new int[2 * boundaryEdges.length];
    
    for (int i = 0; i < verts.length; i++)
    {
      int id = verts[i].id;
      points[3*id] = verts[i].p.x;
      points[3*id + 1] = verts[i].p.y;
      points[3*id + 2] = verts[i].p.z;
    }
    
    for (int i = 0; i < tris.length; i++)
    {
      // Triangle ids must lie in 0..tris.length-1 to fit this array.
      int id = tris[i].id;
      faces[3*id] = tris[i].v[0].id;
      faces[3*id + 1] = tris[i].v[1].id;
      faces[3*id + 2] = tris[i].v[2].id;
    }
    
    for (int i = 0; i < boundaryEdges.length; i++)
    {
      forcedBoundaryEdges[2*i] = boundaryEdges[i].v1().id;
      forcedBoundaryEdges[2*i + 1] = boundaryEdges[i].v2().id;
    }
  }
  
  private List<TriPoint> findPath(Point3d start, int startTriId, Point3d target, int targetTriId)
  {
    Engine.TIME_ACCUM.begin("GEO_JNI");
    Point3d[] path = GeodesicsJNI.findPath(start, startTriId, target, targetTriId);
    Engine.TIME_ACCUM.end("GEO_JNI");
    
    this.debugPath = path;
    
    Engine.TIME_ACCUM.begin("GEO_JAVA");
    theTimer timer = new theTimer();

    ArrayList<TriPoint> pointsList = new ArrayList<>();
    
    // Appends a crossing point. A boundary edge is stored as null, and such a point is always
    // added. Otherwise a point whose edge equals the last stored edge is dropped, two null edges
    // in a row included, so one crossing yields one entry.
    TriConsumer<Tri, Point3d, WingedEdge> addPoint = (tri, p, edge) -> {
      if (edge != null && edge.isBoundary())
        edge = null;
      else if (!pointsList.isEmpty() && pointsList.get(pointsList.size() - 1).getEdge() == edge)
        return;
      
      pointsList.add(new TriPoint(tri, p, edge));
    };

    // Walks the native points from the last element down to index 0, treating each consecutive
    // pair as a segment from p0 to p1, so the list ends at path[0].
    for (int i = path.length - 2; i >= 0; i--)
    {
      Point3d p0 = path[i + 1];
      Point3d p1 = path[i];
      WingedEdge sharedEdge = null;
      
      // Points within 1e-4 of each other on every coordinate form no segment.
      if (p0.epsilonEquals(p1, 1e-4)) continue;
      
      // If no triangle touches both endpoints, the segment is skipped with a warning, and the next
      // segment may bridge the gap through getTriPath.
      Tri sharedTri = getSharedTri(p0, p1);
      if (sharedTri == null)
      {
        System.out.println("Warning: possible unconnected triangle");
        continue;
      }
      
      if (!pointsList.isEmpty())
      {
        // if previous tri isn't connnected to a current tri we know point has moved to different tri
        // so we need to find tri path between currTri and prevTri
        Tri lastTri = pointsList.get(pointsList.size() - 1).tri;
        
        sharedEdge = trianglesConnected(lastTri, sharedTri);
        
        if (sharedEdge == null)
        {
          // Bridges the jump with a breadth-first route. Each route triangle gets a point at p0,
          // plus one entry for each of its edges that p0 lies on.
          ArrayList<Tri> triSubPath = getTriPath(lastTri, sharedTri);
          
          for (Tri t : triSubPath)
          {
            pointsList.add(new TriPoint(t, p0));
            
            ArrayList<TriEdge> adjEdges = getAdjacentEdges(t, p0);
            for (TriEdge e : adjEdges)
              addPoint.accept(e.tri, p0, e.edge);
          }
        }
      }
      
      // A point on an edge is recorded with that edge, and a point strictly inside a face is not
      // recorded. A vertex point is recorded only when the previous and current triangles share an
      // edge, which becomes its edge.
      if (!isVertex(p0))
      {
        WingedEdge e0 = getEdge(p0);
        if (e0 != null)
          addPoint.accept(sharedTri, p0, e0);
      }
      else if (sharedEdge != null) // point that goes through vertex
        addPoint.accept(sharedTri, p0, sharedEdge);
    } 

    // add the final point (previous loop goes only one shortest path point before)
    Tri lastTri = mesh.getTri(path[0]);
    // path[0] is added with the edge it lies on, or with null if it lies inside a face.
    WingedEdge lastEdge = getEdge(path[0]);
    addPoint.accept(lastTri, path[0], lastEdge);
    
    System.out.format("Geodesic Java: %g s%n", timer.curr());
    Engine.TIME_ACCUM.end("GEO_JAVA");
    return pointsList;
  }
  
  /**
   * Returns every edge of t whose segment contains p, so a point at a vertex yields two edges and
   * a point inside the face yields none.
   */
  private ArrayList<TriEdge> getAdjacentEdges(Tri t, Point3d p)
  {
    ArrayList<TriEdge> ret = new ArrayList<>();
    
    WingedEdgeUse weu[] = t.eu;
    for (WingedEdgeUse eu : weu)
    {
      WingedEdge w = eu.wedge;
      if (isPointOnEdge(p, w))
        ret.add(new TriEdge(t, w));
    }
    
    return ret;
  }

  /**
   * Returns the first edge the two triangles share by id, or null if either is null or they share
   * none.
   */
  private WingedEdge trianglesConnected(Tri tri1, Tri tri2)
  {
    if (tri1 == null || tri2 == null) return null;
    WingedEdgeUse[] weu1 = tri1.eu;
    WingedEdgeUse[] weu2 = tri2.eu;
    
    for (WingedEdgeUse eu1 : weu1)
    {
      WingedEdge e1 = eu1.wedge;
      for (WingedEdgeUse eu2 : weu2)
      {
        WingedEdge e2 = eu2.wedge;
        if (e1.id == e2.id)
          return e1;
      }
    }
    
    return null;
  }
  
  // use only if certain that there are no duplicate vertices
  private boolean trianglesConnected2(Tri tri1, Tri tri2)
  {
    Vertex v1s[] = tri1.v;
    Vertex v2s[] = tri2.v;
    
    // Two shared vertex ids mean a shared edge, so the scan stops at the second match.
    int sameCount = 0;
    
    for (Vertex v1 : v1s)
    {
      for (Vertex v2 : v2s)
      {
        if (v1.id == v2.id)
        {
          sameCount++;
          if (sameCount == 2)
            return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Picks the first triangle within 1e-6 of p0, in the mesh's listing order, that also touches p1.
   */
  private Tri getSharedTri(Point3d p0, Point3d p1)
  {
    List<Tri> tris0 = mesh.getTris(p0, 1e-6);
    List<Tri> tris1 = mesh.getTris(p1, 1e-6);
    
    for (Tri t : tris0)
    {
      if (tris1.contains(t))
        return t;
    }
    
    System.out.println("Error: no shared tri: " + p0 + ", " + p1);
    return null;
  }
  
  /**
   * Uses exact coordinate equality over all vertices, unlike the tolerance-based lookups
   * elsewhere, so a point that is off a vertex by rounding does not count as a vertex.
   */
  private boolean isVertex(Point3d p)
  {
    for (Vertex v : mesh.getVerts())
    {
      if (v.p.equals(p))
        return true;
    }
    return false;
  }
  
  /**
   * Returns the first edge that p lies on among triangles within 1e-6 of p, or null when p is
   * strictly inside a face.
   */
  private WingedEdge getEdge(Point3d p)
  {
    List<Tri> tris0 = mesh.getTris(p, 1e-6);
    for (Tri t : tris0)
    {
      ArrayList<TriEdge> adj = getAdjacentEdges(t, p);
      if (!adj.isEmpty())
        return adj.get(0).edge;
    }
    
    return null;
  }

  /**
   * Tests collinearity and betweenness with the triangle inequality. With endpoints (0,0,0) and
   * (2,0,0), point (1,0,0) gives 1+1-2 = 0 and is on the edge, while (1,1,0) gives about 0.83 and
   * is not.
   */
  private boolean isPointOnEdge(Point3d p, WingedEdge w)
  {
    Point3d p1 = w.v1().p;
    Point3d p2 = w.v2().p;
    return p1.distance(p) + p.distance(p2) - p1.distance(p2) < 1e-10;
  }
  
  public PathGen.IPathResult getPath(Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, 
      PathGen.IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter)
  {
    // The goal is projected with edges shortened by the agent radius. The projected point and its
    // triangle become the solver's target, and the chosen destination goes into the success
    // result.
    Pair<PathGen.GoalDest, TriPoint> target = goal.project(mesh.getShortenedEdges(radius), startPt);    
    
    List<TriPoint> path = findPath(startPt, startTri.id, target.v2.p, target.v2.tri.id);
    
    if (path == null)
      return new PathGen.PathFailure(1);
    return new PathGen.PathSuccess(path, target.v1);
  }

  /**
   * True when the edges share any endpoint id, which includes the case where both are the same
   * edge.
   */
  public static boolean edgesGoThroughtVertex(WingedEdge edge, WingedEdge edge2)
  {
    return edge.v1().id == edge2.v1().id ||
        edge.v1().id == edge2.v2().id ||
        edge.v2().id == edge2.v1().id ||
        edge.v2().id == edge2.v2().id;
  }
  
  /**
   * Breadth-first search over edge-adjacent triangles. A triangle is closed when it is queued, so
   * each is queued at most once, and the search stops as soon as the target appears as a
   * neighbour.
   */
  private ArrayList<Tri> getTriPath(Tri start, Tri target)
  {
    ArrayList<Tri> path = new ArrayList<>();
    
    LinkedList<Tri> queue = new LinkedList<>();
    HashSet<Tri> closed = new HashSet<>();
    HashMap<Tri, Tri> parents = new HashMap<Tri, Tri>();

    queue.add(start);
    closed.add(start);
    boolean found = false;
    while (!queue.isEmpty() && !found)
    {
      Tri currentTri = queue.poll();
      WingedEdgeUse eu[] = currentTri.eu;
      
      for (WingedEdgeUse weu : eu)
      {
        if (found) break;
        WingedEdge e = weu.wedge;
        Tri[] tris = e.getAdjTris();
        for (Tri t : tris)
        {
          if (t != null)
          {
            if (t.id == target.id)
            {
              found = true;
              parents.put(target, currentTri);
              break;
            }
            
            if (t.id != currentTri.id && !closed.contains(t))
            {
              queue.add(t);
              closed.add(t);
              parents.put(t, currentTri);
            }
          }
        }
      }
    }
    
    // Follows parents back from the target and prepends each one, so the list runs from start to
    // target. An unreached target has no parent, so the result is then just the target.
    Tri currentTri = target;
    path.add(0, target);
    
    boolean pathExtracted = false;
    while (!pathExtracted)
    {
      currentTri = parents.get(currentTri);
      
      if (currentTri == null)
        break;
      
      path.add(0, currentTri);
      
      if (currentTri.id == start.id)
      {
        pathExtracted = true;
        break;
      }
    }
    
    return path;
  }
}
