/*
 * Named group of occupant targets in the geometry tree; its filter admits OccTarget items and
 * nested OccTargetComp groups, and new subgroups are made as this same type.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

public class OccTargetComp extends GeomComposite<OccTarget>
{
    private static final long serialVersionUID = 1L;
	/**
	 * One filter instance is shared by every group.
	 */
	private static final Predicate<ICompElement>	s_filter	= new TypeFilter( OccTarget.class, OccTargetComp.class );

	public OccTargetComp()
	{ this( Intl.intl("Occupant Targets") ); }

	public OccTargetComp( String name )
	{ super( name ); }

	@Override
	public Predicate<ICompElement> getFilter()
	{ return s_filter; }

	@Override
	public Composite<?> newGroup( String name )
	{ return new OccTargetComp( name ); }

	@Override
	public Object getProperty( Object property )
	{
		// The name is answered here directly; other properties go to the superclass.
		if( property == NamedMerlinObj.NAME )
			return getName();
		return super.getProperty( property );
	}

	@Override
	public String getNewGroupName()
	{ return Intl.intl( "Occ Target Group" ); }
}
