/*
 * Turns the selected occupants into occupant targets placed at each occupant's location with its
 * initial orientation, optionally deleting the occupants. Asks first whether to delete. Under a
 * read lock it prepares the deletion, which can itself be cancelled. Under the write lock it
 * builds the targets and mirrors the occupants' group hierarchy into target groups. The deletion
 * and both additions to occTargets share one undo group.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

/**
 * Creates occupant targets from the selected occupants. See {@link OccTarget} for more information.
 */
public class AddOccTargetsFromOccs extends AMerlinOp implements IEventObserver {
    
    public static final UIHook UI_HOOK = new UIHook(new AddOccTargetsFromOccs(), 
            Intl.intl("Create Occupant Targets...,-,Creates occupant target objects based on the selected occupants."));
    
    public AddOccTargetsFromOccs() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }
    
    public void update(Events e) {
        Collection<EgressAgent> agents = MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
        setEnabled(!agents.isEmpty());
    }
    
    public void run(MerlinApp app, MerlinData md) {   
        
        // Any answer other than Yes or No, including closing the dialog, returns before anything
        // is changed.
        int selOpt = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), 
            Intl.intl("Would you like to delete the selected occupants?"), 
            Intl.intl("Delete selected occupants?"), JOptionPane.YES_NO_CANCEL_OPTION));
        
        final boolean delOccs;
        if( selOpt == JOptionPane.YES_OPTION )
            delOccs = true;
        else if( selOpt == JOptionPane.NO_OPTION )
            delOccs = false;
        else
            return; // cancel
    
        Collection<EgressAgent> agents;
        // Stays a no-op unless the delete preparation reports success, so a declined or
        // unsuccessful delete still creates targets.
        Runnable delTask = () -> {};
        md.beginRead();
        try {
            agents = MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
            if( delOccs ) {
                // A cancelled delete aborts the whole action before the write lock is taken. A
                // successful one yields a deferred task that runs later inside the undo group.
                Pair<Delete.DelStatus,Runnable> status = Delete.startUiDelete(app, md, agents, false);
                if( status.v1 == Delete.DelStatus.CANCELLED ) {
                    return;
                } else if( status.v1 == Delete.DelStatus.SUCCESS ) {
                    delTask = status.v2;
                }
            }
        } finally {
            md.endRead();
        }
        
        md.beginWrite();
        try {
        
            // Keys are compared by identity, so each agent group object maps to exactly one target
            // group. groups holds only top-level target groups, and locs holds targets whose
            // occupant has no enclosing group.
            Map<Object,OccTargetComp> groupMap = new IdentityHashMap<>();
            List<ICompElement> groups = new ArrayList<>();
            List<OccTarget> locs = new ArrayList<>();
            for(EgressAgent occ : agents) {
                UnitDouble orient = (UnitDouble)occ.getProfileProp(OccProfile.PROP_INIT_ORIENT);
                OccTarget target = new OccTarget(String.format(Intl.intl("OccTarget: %s"),  occ.getName()));
                target.set(OccTarget.LOCATION, occ.getLocation());
                target.set(OccTarget.ORIENT, orient);
                
                // look at agent's path in occ objects and add target there
                // starting set of agents only consists of occ agents, so when we 
                // go up the path we increase scope the higher we go
                Object[] path = md.hierarchy.getPath(occ, md.agents, false);
                // With a path of one element or less the target is top level. Otherwise the
                // element before the occupant is its group, so a path [a, b, occ] puts the target
                // in b's target group, nested inside a's.
                if( path.length <= 1 ) {
                    locs.add(target);
                } else {
                    OccTargetComp parent = getParentGroup(groupMap, path, path.length-2, groups);
                    assert parent != null;
                    parent.add(target);
                }
            }            
            
            // The undo group opens only after all targets are built. Deletion runs first and the
            // group targets are added before the loose targets, so one undo reverts all of it.
            Undo.begin(Intl.intl("Add Occupant Targets"));
            delTask.run();
            AddObject.add(md, md.occTargets, groups);
            AddObject.add(md, md.occTargets, locs);
            Undo.end(md);
            
        } finally {
            md.endWrite();
        }
    }
    
    /**
     * Returns the target group for agentsPath[index], creating it and all missing ancestors on
     * first use and reusing it afterwards. A negative index returns null, meaning no parent.
     */
    private static OccTargetComp getParentGroup(Map<Object,OccTargetComp> groupMap, Object[] agentsPath, int index, List<? super OccTargetComp> roots) {
        if( index < 0 )
            return null;
        Object agentGroup = agentsPath[index];
        return groupMap.computeIfAbsent(agentGroup, g -> {
            // Only IMerlinObj groups give their name. Other objects get a generic "Group" label.
            OccTargetComp lgroup = new OccTargetComp(g instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj)g) : Intl.intl("Group"));
            OccTargetComp parent = getParentGroup(groupMap, agentsPath, index - 1, roots); 
            // A group with no parent group is added to roots.
            if( parent == null )
                roots.add(lgroup);
            else
                parent.add(lgroup);
            return lgroup;
        });
    }
}
