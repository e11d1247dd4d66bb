/*
 * Named group of attractors whose filter admits only Attractor and nested AttractorComp elements.
 * New subgroups are created as AttractorComp with a localized default name.
 */
package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

public class AttractorComp extends GeomComposite<Attractor>
{
	static final long serialVersionUID = 1L;
	
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Attractor.class, AttractorComp.class);
	
	public AttractorComp() { this(Intl.intl("Attractors")); }
	public AttractorComp(String name) { super(name); }

	@Override
	public Predicate<ICompElement> getFilter() { return s_filter; }
	
	@Override
	public Composite<?> newGroup(String name) { return new AttractorComp(name); }
	
	@Override
	public Object getProperty(Object property)
	{
		// NAME is answered here from getName by identity match, and every other key, including
		// unknown ones, goes to GeomComposite.
		if(property == NamedMerlinObj.NAME)
			return getName();
		else
			return super.getProperty(property);
	}
	
	@Override
	public String getNewGroupName() { return Intl.intl("Attractor Group"); }
}
