package merlin.mv.gui.propConnections;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.Events;

/** Base implementation of IPropConnection that handles most of the details associated
 * with creating a working prop connection. Subclasses merely need to convert between
 * property values and their editing controls.
 */
public abstract class APropConnection<T extends JComponent>
	extends APropEditorListener
	implements IPropConnection
{
	private static final int TYPE_DELAY = 200;
	private Object d_prop;
	private T d_control;
	private Collection<ICompElement> d_data;
	private Action d_listenerAction;
	private Semaphore d_lock; // Lock controlling whether updates can be done
	private boolean d_live; // True if editor always treats changes as complete
	
	public APropConnection(
		Object prop,
		T control)
	{
		d_prop = prop;
		d_control = control;
		d_live = true;
		d_lock = new Semaphore(1);

		d_listenerAction = new AbstractAction()
		{
			private static final long serialVersionUID = -4648901793085810153L;
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onControlChanged();
			}
		};

		// Set up the enter action
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		
		d_control.getInputMap().put(enter, "enter");
		d_control.getActionMap().put("enter", d_listenerAction);
	}
	
	protected Object                getProp   () { return d_prop;    }
	public    T                     getControl()  { return d_control; }
	public    void                  setUpdateLock(Semaphore mutex)    { d_lock = mutex;         }
	public    Semaphore             getUpdateLock()                   { return d_lock;          }
	protected boolean               isLocked()                        { return d_lock.availablePermits() == 0; }
	public    Collection<ICompElement> getObjs()   { return d_data; }
	protected boolean               isDataEmpty() { return d_data == null || d_data.isEmpty(); }
	protected boolean               isModified(T comp) { return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified(); }
	protected void                  setModified(T comp, boolean m) { if (comp instanceof Modifiable) ((Modifiable)comp).setModified(m);   }
	
	public abstract void setProp(Object prop, Collection<? extends ICompElement> data, T control);
	
	public abstract void initFromProp(Object prop, Collection<? extends ICompElement> data, T control);
	
	@Override
	public void keyPressed(KeyEvent evt)
	{
		// Ignored: The main thing is to know when the enter key is hit, and
		// this is able to be set up using the input map
	}

	/**
	 * Set whether the editing component is always live (default), meaning 
	 * updates occur as they are entered, or whether they should only update
	 * following a return event
	 */
	public void setLive(boolean isLive)
	{
		d_live = isLive;
	}
	
	public boolean isLive()
	{
		return d_live;
	}
	
	@Override
	public void onControlChanged()
	{
		if (d_live)
			commit();
	}

	/** Commit current control values to properties */
	@Override
	public void commit()
	{
		if (!d_lock.tryAcquire())
			return;
		
		try {
			if (isDataEmpty() || !isModified(d_control))
				return;

			MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
		}
		finally
		{
			d_lock.release();
		}
	}
	
	/**
	 * Listen for changes to the model, updating the display from the
	 * bound objects.
	 */
	@Override
	public void update(Events data)
	{
		if (!d_lock.tryAcquire())
			return;
		
        try {
            if (isDataEmpty())
            	return;
            
            initFromProp();
        }
        finally
        {
        	d_lock.release();
        }
	}
	
	protected void initFromProp()
	{
		initFromProp(d_prop, d_data, d_control);
	}
	
	/** Ask Swing to initialize the controls on the EDT */
	@Override
	public void bind(Collection<ICompElement> data)
	{
		d_data = data;
		
		Runnable r = new Runnable()
        {
			@Override
            public void run()
			{
				if (!d_lock.tryAcquire())
					return;
				
				try {
					if (isDataEmpty())
		            	return;
		            
		            initFromProp();
		        }
		        finally
		        {
		        	d_lock.release();
		        }
			}
        };
        SwingUtilities.invokeLater(r);
	}
	
	@Override
	public void release()
	{
		d_data = Collections.emptyList();
	}
}
