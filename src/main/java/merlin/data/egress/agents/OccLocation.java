/*
 * Candidate occupant placement point with its room, its wall-overlap and filter-failure flags, and
 * the agents that overlap it. Only the overlap set changes after construction, through add and
 * remove. That set is transient, so default serialization drops it; writeTopology and readTopology
 * carry it in a separate pass, read back in the order it was written.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class OccLocation implements Serializable, Cloneable, ISurrogate
{
	static final long serialVersionUID = 1L;

    @SkipDep
	public final IEgressOccupiable room;
	public final boolean overlapsWalls;
	public final boolean failsFilter;
	public final Point3d point;
	/**
	 * Compares agents by identity; holds the shared immutable empty set whenever there are no
	 * overlaps, so it must be replaced before adding.
	 */
	@SkipDep
	private transient Set<EgressAgent> d_overlappingOccs; //local set of occs that are overlapping

	public OccLocation( Point3d point )
	{ this( null, Collections.EMPTY_LIST, false, false, point ); }

    public OccLocation( IEgressOccupiable room, Collection<EgressAgent> overlappingOccs, boolean overlapsWalls, boolean failsFilter, Point3d point )
	{
		this.room = room;
		this.point = point;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		// An empty input shares the immutable empty set rather than allocating one.
		d_overlappingOccs = overlappingOccs.isEmpty() ? Collections.EMPTY_SET : new LinkedIdentityHashSet( overlappingOccs );
	}

	@Override
	public Object clone()
	{
		try
		{
			OccLocation clone = (OccLocation)super.clone();
			// Gives the clone its own set so add and remove on one copy don't change the other.
			clone.d_overlappingOccs = new LinkedIdentityHashSet<>( d_overlappingOccs );
			return clone;
		} catch( CloneNotSupportedException e )
		{ assert false; return null; }
	}

    /**
     * Hash and equality include the overlap set, so adding or removing agents changes both.
     */
    @Override
    public int hashCode()
    { return this.point.hashCode() + this.d_overlappingOccs.hashCode() + theUtil.hashCode( this.overlapsWalls ) + theUtil.hashCode( this.failsFilter ) + Objects.hashCode( this.room ); }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
            return true;
        if( !( obj instanceof OccLocation ) )
            return false;
        OccLocation loc = (OccLocation)obj;
        return Objects.equals( loc.room, this.room )
            && loc.point.equals( this.point )
            && loc.overlapsWalls == this.overlapsWalls
            && loc.failsFilter == this.failsFilter
            && loc.d_overlappingOccs.equals( this.d_overlappingOccs );
    }

    /**
     * Looser match than equals: same exact class and point, ignoring room, flags and overlaps.
     */
    public boolean surrogateEquals( Object obj )
    {
        if( obj == this )
            return true;
        if( obj == null || !( obj.getClass().equals( getClass() ) ) )
            return false;
        OccLocation loc = (OccLocation)obj;
        return loc.point.equals( this.point );
    }

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The transient set comes back null; restoring the empty set keeps isOverlappingAgents and
		// add working if readTopology reads nothing.
		if( d_overlappingOccs == null )
			d_overlappingOccs = Collections.EMPTY_SET;
	}

	public void writeTopology( ObjectOutputStream oos ) throws IOException
	{ oos.writeObject( d_overlappingOccs ); }

	@SuppressWarnings("unchecked")
	public void readTopology( ObjectInputStream ois ) throws IOException, ClassNotFoundException
	{
        // Streams older than VER_0121 carry no overlap set, so nothing is read.
        if( MerlinOIS.isPrior( ois, MerlinIO.Version.VER_0121 ) )
            return;
		d_overlappingOccs = (Set)ois.readObject();
	}

	public boolean isOverlappingAgents()
	{ return !d_overlappingOccs.isEmpty(); }

	public Set<EgressAgent> getOverlappingAgents()
	{ return d_overlappingOccs; }

	public boolean add( EgressAgent agent )
	{
		if( d_overlappingOccs.isEmpty() )
			d_overlappingOccs = new LinkedIdentityHashSet<>();
		return d_overlappingOccs.add( agent );
	}

	public boolean remove( EgressAgent agent )
	{
		if( d_overlappingOccs.remove( agent ) )
		{
			// Drops back to the shared empty set once the last agent leaves, the state that add
			// expects.
			if( d_overlappingOccs.isEmpty() )
				d_overlappingOccs = Collections.EMPTY_SET;
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{ return point.toString(); }
}
