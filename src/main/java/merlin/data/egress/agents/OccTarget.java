/*
 * Models an agent target as a named egress object: a location, room normal, arrival radius,
 * orientation and priority held in a PropertySet, plus a link to at most one occupiable room.
 * Setters fire change events inside pauseUpdates/resumeUpdates, and changes to a TopologyProp also
 * fire TOPOLOGY so the room link can be recomputed through updateTopo. The room is kept out of
 * default serialization and is written and read through the topology stream methods. Geometry goes
 * out as an OccTargetGeometry (a circle plus an orientation segment), is edited through its
 * handles, and comes back through setGeom.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.Inter2D;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class OccTarget extends NamedMerlinObj implements Serializable, IEgressObj, IOrientable, ISurrogate
{
    private static final long serialVersionUID = 1L;

    /**
     * Marker subclass: set() checks for it and also fires MerlinData.TOPOLOGY. Of the properties
     * here only LOCATION uses it, so moving the target re-triggers topology while radius or
     * orientation edits do not.
     */
    public static class TopologyProp<T> extends IPropertySet.Prop<T>
    {
        public TopologyProp( Object key, T defVal )
        { super( key, defVal ); }
    }

    public static final TopologyProp<Point3d> LOCATION = new TopologyProp<>( 128448899, new Point3d( 0, 0, 0 ) );
    /**
     * Defaults to +Z; disconnectFrom and constructTransformedGeom fall back to the same +Z
     * direction when there is no room.
     */
    public static final IPropertySet.Prop<Vector3d> ROOM_NORMAL = new IPropertySet.Prop<>( 92873722, new Vector3d( 0, 0, 1 ) );
    /**
     * Converted to Geometry.LENGTH_UNIT when the display circle is built, so any length unit may
     * be stored.
     */
    public static final IPropertySet.Prop<UnitDouble> RADIUS = new IPropertySet.Prop<>( 199365103, new UnitDouble( 0.5, SI.METER ) );
    public static final IPropertySet.Prop<UnitDouble> ORIENT = new IPropertySet.Prop<>( 37401378, new UnitDouble( 0, NonSI.DEGREE_ANGLE ) );
    public static final IPropertySet.Prop<Double> PRIORITY = new IPropertySet.Prop<>( 121055651, 0.0 );
    /**
     * Insertion-ordered set: the props that getAllDeclaredPublicStaticProps gathers from this
     * class, followed by NAME, VISIBILITY and ENABLED in that order. getPropTypes returns it
     * whatever options are passed.
     */
    public static final Set<Object> PROPS = Sets.appendLHS( new LinkedHashSet<>( IPropertySet.getAllDeclaredPublicStaticProps( OccTarget.class ) ), NamedMerlinObj.NAME, MerlinData.VISIBILITY, MerlinData.ENABLED );

    /**
     * Transient and skipped for dependencies; it is persisted only through
     * writeTopology/readTopology.
     */
    @SkipDep
    private transient IEgressOccupiable d_room;
    private PropertySet d_props;
    /**
     * Both flags must be true for isVisible to report true.
     */
    private boolean d_visible = true;
    private boolean d_enabled = true;

    public OccTarget( String name )
    {
        super( name );
        d_props = new PropertySet();
    }

    @Override
    public OccTarget clone()
    {
        OccTarget clone = (OccTarget)super.clone();
        // Gives the clone its own PropertySet instance rather than this one's, and the clone
        // starts with no room until its topology is set.
        clone.d_props = d_props.clone();
        clone.d_room = null;
        return clone;
    }

    public IEgressOccupiable getRoom()
    { return d_room; }

    @Override
    public void writeTopology( ObjectOutputStream oos ) throws IOException
    { oos.writeObject( d_room ); }

    @Override
    public void readTopology( ObjectInputStream ois ) throws IOException, ClassNotFoundException
    { d_room = (IEgressOccupiable)ois.readObject(); }

    @Override
    public Object getRestoreObj()
    { return clone(); }

    @Override
    public void restoreFrom( Object obj )
    {
        // Any argument that is not an OccTarget, including null, is ignored without raising an
        // error.
        if( !( obj instanceof OccTarget ) )
            return;
        OccTarget other = (OccTarget)obj;

        // Pausing groups the TOPOLOGY and general change events below into one update once every
        // field has been copied.
        pauseUpdates();
        setName( other.getName() );
        // Assigned by reference, so afterwards this object and other hold the same PropertySet
        // instance.
        d_props = other.d_props;
        d_room = other.d_room;
        d_enabled = other.d_enabled;
        d_visible = other.d_visible;
        changedEvt( MerlinData.TOPOLOGY );
        changedEvt();
        resumeUpdates();
    }

    @Override
    public boolean surrogateEquals( Object comparable )
    {
        if( comparable == this )
            return true;
        // Requires the exact same class, so a subclass instance is never surrogate-equal to a
        // plain OccTarget.
        if( comparable == null || !this.getClass().equals( comparable.getClass() ) )
            return false;
        OccTarget ol = (OccTarget)comparable;
        // ROOM_NORMAL, the room, visibility and the enabled flag are not part of this comparison.
        return getName().equals( ol.getName() ) && get( LOCATION ).equals( ol.get( LOCATION ) ) && get( ORIENT ).equals( ol.get( ORIENT ) ) && get( RADIUS ).equals( ol.get( RADIUS ) ) && get( PRIORITY ).equals( ol.get( PRIORITY ) );
    }

    @Override
    public Set<Object> getPropTypes( int options )
    { return PROPS; }

    public <T> T get( IPropertySet.Prop<T> prop )
    { return d_props.get( prop ); }

    public <T> void set( IPropertySet.Prop<T> prop, T value )
    {
        // Objects.equals lets null values compare, and no event fires when the value is unchanged.
        if( !Objects.equals( d_props.get( prop ), value ) )
        {
            d_props.setIfNotDefault( prop, value );
            pauseUpdates();
            // TOPOLOGY is fired before the property's own event, and both go out together when
            // updates resume.
            if( prop instanceof TopologyProp )
                changedEvt( MerlinData.TOPOLOGY );
            changedEvt( prop );
            resumeUpdates();
        }
    }

    public boolean isEnabled()
    { return d_enabled; }

    public void setEnabled( boolean enabled )
    {
        if( enabled == d_enabled )
            return;
        d_enabled = enabled;
        // VISIBILITY is fired as well because isVisible depends on the enabled flag.
        changedEvt( MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY );
    }

    @Override
    public <T> void setProperty( Object property, T value )
    {
        // Prop keys are checked first; unknown keys are ignored. VISIBILITY and ENABLED values are
        // unboxed from Boolean, so a null value throws a NullPointerException.
        if( property instanceof IPropertySet.Prop )
            set( (IPropertySet.Prop)property, value );
        else if( property == MerlinData.VISIBILITY )
            setVisible( (Boolean)value );
        else if( property == NamedMerlinObj.NAME )
            setName( (String)value );
        else if( property == MerlinData.ENABLED )
            setEnabled( (Boolean)value );
    }

    @Override
    public Object getProperty( Object property )
    {
        if( property instanceof IPropertySet.Prop )
            return get( (IPropertySet.Prop)property );
        if( property == MerlinData.VISIBILITY )
            return isVisible();
        if( property == NamedMerlinObj.NAME )
            return getName();
        if( property == MerlinData.ENABLED )
            return isEnabled();
        return NOT_SUPPORTED;
    }

    @Override
    public boolean isVisible()
    { return d_visible && d_enabled; }

    @Override
    public void setVisible( boolean visible )
    {
        // Stores the requested flag on its own; the enabled flag is combined with it only when it
        // is read.
        if( d_visible != visible )
        {
            d_visible = visible;
            changedEvt( MerlinData.VISIBILITY );
        }
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes()
    { return new Class[] { IEgressOccupiable.class }; }

    @Override
    public Collection<? extends IEgressObj> getConnections()
    { return d_room != null ? Collections.singleton( d_room ) : Collections.emptyList(); }

    /**
     * There is a single room slot, so the target accepts a connection only while it has no room.
     */
    @Override
    public boolean hasOpenSpots( Class<? extends IEgressObj> type )
    { return d_room == null; }

    @Override
    public void disconnectFrom( IEgressObj conn )
    {
        // Acts only when conn is the current room; other objects are ignored.
        if( conn == d_room )
        {
            d_room = null;
            pauseUpdates();
            set( ROOM_NORMAL, GeomConstants.VEC3D_ZPOS );
            changedEvt();
            resumeUpdates();
        }
    }

    @Override
    public void connectTo( IEgressObj conn )
    {
        if( conn instanceof IEgressOccupiable )
        {}
    }

    @Override
    public boolean updateTopo()
    {
        Point3d loc = get( LOCATION );
        // Searches along a vertical segment reaching 1E-6 above and below the location, so the
        // target must lie essentially on a room face.
        GeomUtil.FindResult room = GeomUtil.findRoom( (MerlinData)getDomain(), new Point3d( loc.x, loc.y, loc.z + 1E-6 ), new Point3d( loc.x, loc.y, loc.z - 1E-6 ), 1 );
        // When nothing is found the current room and normal are left as they are.
        if( room != null )
        {
            pauseUpdates();
            d_room = room.room;
            set( ROOM_NORMAL, room.faceNormal );
            loc = room.p;
            changedEvt();
            resumeUpdates();
        }
        return true; //topo is okay even if no room is found
    }

    @Override
    public void setOrientTarget( Point3d target )
    { setOrient( GeomUtil.getOccOrient( get( LOCATION ), target ) ); }

    @Override
    public void setOrient( UnitDouble angle )
    { set( ORIENT, angle ); }

    /**
     * Pathfinding treats the target as a single point: both lookups return LOCATION whatever the
     * argument.
     */
    @Override
    public Point3d astarProject( IEgressObj obj, Point3d p )
    { return get( LOCATION ); }

    @Override
    public Point3d astarGetSharedPt( IEgressObj adj )
    { return get( LOCATION ); }

    public void setLocation( IEgressOccupiable room, Vector3d roomNormal, Point3d loc )
    {
        // Returns early only if the location, normal and room are all unchanged.
        if( loc.equals( d_props.get( LOCATION ) ) && roomNormal.equals( d_props.get( ROOM_NORMAL ) ) && d_room == room )
            return;
        // Writes straight to d_props instead of going through set(), so no per-property events
        // fire; the single changedEvt at the end covers the whole change.
        d_props.set( LOCATION, loc );

        if( room != d_room )
        {
            // Rooms are told of the change only while a domain is set, but d_room is updated
            // either way.
            if( getDomain() != null )
            {
                if( d_room != null )
                {
                    d_room.disconnectFrom( this );
                    // This call also resets ROOM_NORMAL to +Z through set(); the assignment below
                    // runs afterwards and replaces it with the caller's normal.
                    disconnectFrom( d_room );
                }
                if( room != null )
                    room.connectTo( this );
            }
            d_room = room;
        }
        d_props.set( ROOM_NORMAL, roomNormal );
        changedEvt();
    }

    @Override
    public IGeomNode getGeom()
    { return GeomNodeUtil.newNode( getTargetGeom() ); }

    /**
     * Radius and orientation are converted to Geometry.LENGTH_UNIT and Geometry.ANGLE_UNIT before
     * they reach the geometry.
     */
    private OccTargetGeometry getTargetGeom()
    { return new OccTargetGeometry( d_room, get( ROOM_NORMAL ), get( LOCATION ), get( RADIUS ).getValue( Geometry.LENGTH_UNIT ), get( ORIENT ).getValue( Geometry.ANGLE_UNIT ) ); }

    @Override
    public void setGeom( IGeomNode geom )
    { setGeom( geom.flatten().getLocalGeom() ); }

    public void setGeom( IGeom geom )
    {
        // A full target geometry updates radius, location, room, normal and orientation under one
        // pause. A bare Point moves only LOCATION, and any other geometry type is ignored.
        if( geom instanceof OccTargetGeometry )
        {
            OccTargetGeometry wgeom = (OccTargetGeometry)geom;
            pauseUpdates();
            set( RADIUS, new UnitDouble( wgeom.radius, Geometry.LENGTH_UNIT ) );
            setLocation( wgeom.room, wgeom.normal, wgeom.location );
            set( ORIENT, new UnitDouble( wgeom.orient, Geometry.ANGLE_UNIT ) );
            resumeUpdates();
        } else if( geom instanceof Point )
        {
            Point p = (Point)geom;
            set( LOCATION, p.loc );
        }
    }

    @Override
    public DisplayGeom getDisplayGeom( IDisplayProps props )
    {
        // Display properties of any other type give an empty display.
        if( !( props instanceof IMerlinDispProps ) )
            return DisplayGeom.EMPTY;
        IGeomNode geom = getGeom();

        IMerlinDispProps dprops = (IMerlinDispProps)props;
        PropsBuilder gprops = new PropsBuilder();

        // The same edge props are added both before and after the face and vertex entries.
        IPrimProps edgeProps = dprops.getEdgeProps( this, IMerlinDispProps.EgressType.OCC_TARGET, null, 1f );
        gprops.add( edgeProps );
        gprops.add( dprops.getFaceProps( this, IMerlinDispProps.EgressType.OCC_TARGET, null, null, 1f ) );
        gprops.add( new IPrimProps.Vertex( Color.BLACK, 8.0 ) );
        gprops.add( edgeProps );

        return new DisplayGeom( geom, gprops );
    }

    /**
     * The base circle uses the arrival radius; the extra child geometry is the orientation segment
     * of length 1.
     */
    public static class OccTargetGeometry extends GeomUtil.ACircleGeometry
    {
        private static final long serialVersionUID = -5574029433922814496L;

        public final double orient;

        public OccTargetGeometry( IEgressOccupiable room, Vector3d normal, Point3d location, double arriveRadius, double orient )
        {
            super( room, normal, location, arriveRadius, true, new IGeom[] { getOrientGeom( location, orient, 1 ) } );
            this.orient = orient;
        }

        @Override
        protected IGeom constructTransformedGeom( GeomUtil.FindResult find, Point3d newLoc, double newRadius )
        { return find == null ? new OccTargetGeometry( null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius, this.orient ) : new OccTargetGeometry( find.room, find.faceNormal, newLoc, newRadius, this.orient ); }

        @Override
        public Collection<? extends IHandle> generateManipHandles()
        { return Arrays.asList( new IHandle[] { new OrientHandle( this ), new GeomUtil.LocationHandle( this ) } ); }

        @Override
        public GeomUtil.ACircleGeometry getConstructedTransform( IEgressOccupiable room, Vector3d normal, Point3d location, double radius )
        { return new OccTargetGeometry( room, normal, location, radius, this.orient ); }
    }

	/**
	 * Turns the unit X vector by angle about the origin, scales it, then offsets it by the
	 * location. For example, angle 0, length 1 and location (2,3,0) give the segment (2,3,0) to
	 * (3,3,0).
	 */
	private static LineSeg getOrientGeom( Point3d location, double angle, double length )
	{
		Vector3d orient = new Vector3d( 1, 0, 0 );
		Inter.rotateTuple2D( orient, angle, new Point3d( 0, 0, 0 ) );
		orient.scale( length );
		orient.add( location );
		Point3d orientPoint = new Point3d( orient );
		
		return new LineSeg( location, orientPoint );
	}

    public static class OrientHandle implements IHandle
    {
        private OccTargetGeometry d_geom;
        /**
         * Matches the length of 1 that OccTargetGeometry uses, so the handle lies over the drawn
         * orientation segment.
         */
        private final double handleLength = 1;

        public OrientHandle( OccTargetGeometry geom )
        { d_geom = geom; }

        @Override
        public boolean equals( Object obj )
        { return obj == this || obj instanceof OrientHandle; }

        @Override
        public IGeomNode getGeom()
        { return GeomNodeUtil.newNode( getOrientGeom( d_geom.location, d_geom.orient, handleLength ) ); }

        public Pair<SnapMode, IIsectFilter> getPickFilter()
        { return null; }

        /**
         * Keeps dragging in the plane through the target location with the room normal.
         */
        public ISnapConstraint getConstraint( Point3d handleLoc )
        { return new PlanarConstraint( new Plane3d( d_geom.normal, d_geom.location ) ); }

        public void begin( Point3d handleLoc, ISnapConstraint constraint )
        {}

        @Override
        public OccTargetGeometry modify( Point3d newLoc ) throws ManipException
        {
            // The reference point sits one unit along +X from the location, so the angle is
            // measured from the +X direction toward newLoc.
            Point3d agentLoc = d_geom.location;
            Point3d agentOrient = new Point3d( agentLoc );
            agentOrient.add( new Point3d( 1, 0, 0 ) );

            double newAngle = Inter2D.getAngle( agentLoc, agentOrient, newLoc );
            // Each drag step replaces d_geom, keeping room, normal, location and radius, and end()
            // returns the latest of these.
            d_geom = new OccTargetGeometry( d_geom.room, d_geom.normal, d_geom.location, d_geom.radius, newAngle );

            return d_geom;
        }

        @Override
        public OccTargetGeometry end()
        { return d_geom; }
    }
}
