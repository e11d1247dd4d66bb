package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.BooleanAction;

public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp {

    private static final long serialVersionUID = 6467746175649123785L;
    private int d_options = 4;
    
    
    /**
     * @param desc      header string for the action
     * @param initValue initial state of checkbox
     */
    public AMerlinBoolAction(boolean workerThread, String desc, boolean initValue) {
        this(workerThread, desc, initValue, null);
    }

    /**
     * @param desc      header string for the action
     * @param icon      icon to appear on button
     * @param initValue initial state of checkbox
     */
    public AMerlinBoolAction(boolean workerThread, String desc, boolean initValue, Icon icon) {

        super(desc, initValue, icon);
        
        // run on the UI thread when no worker thread is wanted
        if( !workerThread )
            d_options |= 1;
    }
    
    /**
     * Specify what run options this action has. Default value is 4.
     */
    public void setOptions(int options) {
        d_options = options;
    }
    
    /**
     * Runs the action through UIHook when the event comes from a component.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if( e.getSource() instanceof Component ) {
            invoke(UIHook.getComponent(e));
        }
    }
    
    /**
     * Runs this action through UIHook with the current run options.
     */
    public void invoke(final Component c) {
        UIHook.run(c, UIHook.formatForActionLog(this), this, d_options);
    }
    
    @Override
    public void run(MerlinApp app, MerlinData md) {
        work(md, isSelected());
    }
    
    protected abstract void work(MerlinData md, boolean value);
}
