/*
 * Supplies TriPoint locations from several kinds of source: a live agent, a point offset from a
 * leader toward a follower, or a pair that falls back from one source to another. AgentTpSource is
 * built either from an agent directly or from a KB and an agent id, and the id form looks the
 * agent up on first use. OffsetTpSource starts from the leader's location and, when the offset
 * point leaves the leader's triangle, walks the mesh along the offset vector. BackupTpSource
 * chains two sources, and isEqual compares each source by exact class and by the data that
 * identifies it.
 */
package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/**
 * @see TriPoint
 */
public interface ITpSource
{

  public boolean isEqual(ITpSource src);
  
  public boolean isStatic();

  public TriPoint getTriPoint();

  /**
   * For leaders this is the same as the agent's TriPoint. For followers
   * it is different.
   */
  public static class AgentTpSource implements ITpSource, Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Null when built from a KB and id, until resolveAgent fills it in.
     */
    private OccAgent d_agent;
    private KB d_kb = null;
    private Integer d_agentId = null;

    public AgentTpSource(OccAgent agent)
    {
      d_agent = agent;
    }

    public AgentTpSource(KB kb, int agentId)
    {
      d_agent = null;
      d_kb = kb;
      d_agentId = agentId;
    }

    @Override
    public boolean isEqual(ITpSource src)
    {
      if (src == this)
        return true;

      if (src == null || !src.getClass().equals(getClass()))
        return false;

      AgentTpSource asrc = (AgentTpSource) src;
      return asrc.resolveAgent() == resolveAgent();
     
    }
    
    @Override
    public boolean isStatic()
    {
      // The location follows a moving agent, so it is never static.
      return false;
    }

    @Override
    public TriPoint getTriPoint()
    {
      return resolveAgent().getLoc();
    }

    /**
     * Looks the agent up once, then clears the KB and id so later calls return the cached agent;
     * the id constructor needs the KB to hold that agent by the time a location is asked for.
     */
    private OccAgent resolveAgent()
    {
      if (d_agent == null) {
        d_agent = d_kb.getAgents().get(d_agentId);
        d_kb = null;
        d_agentId = null;
      }
      return d_agent;
    }

    @Override
    public String toString()
    {
      return d_agent.toString();
    }
  }

  /**
   * Uses leader's tripoint if the offset point is still on the mesh, otherwise
   * does a mesh crossing test to get a TriPoint found by crossing along the path
   * toward the new offset point.
   */
  static class OffsetTpSource extends AgentTpSource
  {
    private static final long serialVersionUID = 1L;

    private Mesh d_mesh;

    private OccAgent d_follower;

    private double d_distOffLeader;

    public OffsetTpSource(OccAgent leader, Mesh mesh, OccAgent follower, double distOffLeader)
    {
      super(leader);
      d_mesh = mesh;
      d_follower = follower;
      d_distOffLeader = distOffLeader;
    }

    @Override
    public boolean isEqual(ITpSource src)
    {
      if (src == this)
        return true;

      if (src == null || !src.getClass().equals(getClass()))
        return false;

      OffsetTpSource asrc = (OffsetTpSource)src;
      // Only the follower and the offset distance are compared; the leader is not.
      return asrc.d_follower == d_follower &&
             asrc.d_distOffLeader == d_distOffLeader; 
    }
    
    @Override
    public TriPoint getTriPoint()
    {
      TriPoint ptLeader = super.getTriPoint();

      // Points from leader toward follower at distOffLeader: a leader at the origin, a follower at
      // (4,0,0) and an offset of 1 give ptOff at (1,0,0).
      Vector3d v = Util3D.vector(ptLeader.p, d_follower.getPos());
      v.normalize();
      v.scale(d_distOffLeader);

      Point3d ptOff = new Point3d(ptLeader.p);
      ptOff.add(v);

      // NaN not OK here (indicates leader and follower are in same position)
      if (ptLeader.tri.containsExact(ptOff))
        return new TriPoint(ptLeader.tri, ptOff);

      // The walk rejects every exit edge; with no crossing the leader's point is used, and if the
      // crossing test throws, the follower's own location is returned.
      try {
        // if no edge is crossed, just go with leader's position
        final Mesh.EdgeCrossing ecross = d_mesh.getCrossedEdges(ptLeader.tri, ptLeader.p, v,
                                                                PathFilters.filterEdges(EdgeFilters.rejectAllExits()),
                                                                1.0);
        return ecross != null ? new TriPoint(ecross.enterLoc.tri, ecross.destPt) : ptLeader;
      }
      catch (Mesh.CrossedEdgesException e) {
        return d_follower.getLoc();
      }
    }
  }

  /**
   * Uses the 'backup' tripoint if the desired does not resolve.
   */
  static class BackupTpSource implements ITpSource, Serializable
  {
    private static final long serialVersionUID = 1L;

    public final ITpSource desired;

    public final ITpSource backup;

    public BackupTpSource(ITpSource desired, ITpSource backup)
    {
      this.desired = desired;
      this.backup = backup;
    }

    @Override
    public boolean isEqual(ITpSource src)
    {
      if (src == this)
        return true;

      if (src == null || !src.getClass().equals(getClass()))
        return false;

      BackupTpSource asrc = (BackupTpSource)src;
      return asrc.desired.isEqual(desired) &&
             asrc.backup.isEqual(backup); 
    }
    
    @Override
    public boolean isStatic()
    {
      // Static only when both sources are static.
      return desired.isStatic() && backup.isStatic();
    }

    @Override
    public TriPoint getTriPoint()
    {
      TriPoint tp = desired.getTriPoint();
      // A null triangle means the desired source did not resolve on the mesh.
      if (tp.tri == null)
        return backup.getTriPoint();

      return tp;
    }
  }

}
