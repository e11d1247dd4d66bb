package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.TypeFilter;

public class OccProfileComp extends Composite<OccProfile>
{
	static final long serialVersionUID = 1L;

    public OccProfile NO_CHANGE;
    public OccProfile DEFAULT;

	public OccProfileComp()
	{
		this( Intl.intl("Profiles") );
		addDefault();
		initNoChangeProfile();
	}

	public OccProfileComp( String name )
	{ super( name ); }

	private static final Predicate<ICompElement> s_filter = new TypeFilter( OccProfile.class, OccProfileComp.class );
	@Override
	public Predicate<ICompElement> getFilter()
	{ return s_filter; }

	@Override
	public Composite<?> newGroup( String name )
	{ return new OccProfileComp( name ); }

	public void addDefault()
	{
		OccProfile profile = DEFAULT = new OccProfile();
		profile.setProperty( OccProfile.PROP_NAME, Intl.intl("Default") );
		add( profile );
	}

	/**
	 * Creates a profile to be used in situations where no change in profile is desired.
	 * This profile should not be added to the profile group - instead, it should
	 * only be used for specific selection purposes in- and out within gui elements.
	 * Specifying this profile for an agent should have no affect on their agent profile.
	 */
	private void initNoChangeProfile()
	{
		NO_CHANGE = new OccProfile();
		NO_CHANGE.setName( Intl.intl("No Change") );
		NO_CHANGE.setProperty( OccProfile.PROP_NO_CHANGE, true );
		NO_CHANGE.setDomain( (MerlinData)getDomain(), this );
	}

	public void restoreFrom( OccProfileComp profComp )
	{
		super.restoreFrom( profComp );
		if( isEmpty() )
			addDefault();
		NO_CHANGE = profComp.NO_CHANGE;
		if( NO_CHANGE == null )
			initNoChangeProfile();
	}

    public void reset()
	{
        pauseUpdates();
        clear();
		addDefault();
		resumeUpdates();
	}

	@Override
	public Object getProperty( Object property )
	{
		if( property == OccProfile.PROP_NAME )
			return getName();
		return super.getProperty( property );
	}

	@Override
	public String getNewGroupName()
	{ return Intl.intl( "Profile Group" ); }
}
