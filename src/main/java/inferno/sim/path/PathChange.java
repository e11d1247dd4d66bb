/*
 * Holds one path step as a triangle, an edge and a visit history, and derives its kind and door
 * direction from which of the two is set. Instances are mutable and reusable through set. Equality
 * and hashing use only triangle and edge, so history never affects them.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.util.theUtil;

/**
 * Represents one segment of a Path in a PathChange enumeration.
 */
public class PathChange implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public enum Type { PATH_BEGIN, EDGE_ENTER, TRI_ENTER }

  public static final EmptyHistory EMPTY_HISTORY = new EmptyHistory();
  
  public Tri tri;
  public WingedEdge edge;
  public IPathHistory history;
  
  public PathChange()
  {
  }
  public PathChange(Tri tri, WingedEdge edge)
  {
    this(tri, edge, EMPTY_HISTORY);
  }
  public PathChange(Tri tri, WingedEdge edge, IPathHistory history)
  {
    this.tri = tri;
    this.edge = edge;
    this.history = history;
  }
  
  public DoorDir getDir()
  {
    if (edge == null || tri == null)
      return null;
    else
      return edge.getDir(tri);
  }
  
  public PathChange set(Tri tri, WingedEdge edge)
  {
    return set(tri, edge, EMPTY_HISTORY);
  }
  public PathChange set(Tri tri, WingedEdge edge, IPathHistory history)
  {
    this.tri = tri;
    this.edge = edge;
    this.history = history;
    return this;
  }
  
  /**
   * No edge gives PATH_BEGIN whether or not a triangle is set; an edge without a triangle gives
   * EDGE_ENTER; both set gives TRI_ENTER.
   */
  public Type getType()
  {
    if (edge == null || tri == null)
      return ((edge == null) ? Type.PATH_BEGIN : Type.EDGE_ENTER);
    else
      return Type.TRI_ENTER;
  }
  
  @Override
  public boolean equals(final Object obj)
  {
    // Triangle and edge are compared by reference, so steps over equal but distinct objects
    // differ.
    return (obj == this) || (obj instanceof PathChange && ((PathChange)obj).tri == tri && ((PathChange)obj).edge == edge);
  }
  
  @Override
  public int hashCode()
  {
    return 0xFE342A ^ (Objects.hashCode(tri) + theUtil.hashCode(edge));
  }
  
  
  public static final class EmptyHistory implements IPathHistory, Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Resolves to the shared EMPTY_HISTORY so deserialization yields one instance.
     */
    private Object readResolve() throws ObjectStreamException 
    {
      return EMPTY_HISTORY;
    }
    
    @Override
    public boolean isVisited(ANode node)
    {
      return false;
    }
  }  
} // end class PathChange
