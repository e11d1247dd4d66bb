package merlin.mv.gui.propConnections;

import java.util.Collection;

import merlin.data.ICompElement;

import thunderheadeng.util.IEventObserver;

public interface IPropConnection
	extends IEventObserver
{
	/**
	 * Bind the connection to a set of objects. The connection will now
	 * listen for changes to the object and update the fields and properties
	 * accordingly
	 */
	public void bind(Collection<ICompElement> data);
	
	/**
	 * Release from the currently bound objects; the connection will ignore
	 * model changes until the next bind()
	 */
	public void release();
	
	/**
	 * Apply changes to the bound properties, if any
	 */
	public void commit();
}
