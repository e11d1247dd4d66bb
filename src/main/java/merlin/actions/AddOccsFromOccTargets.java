/*
 * Turns the selected occupant targets into egress agents in two phases. While holding the read
 * lock, it asks through md.ui for profile and behavior distributions. For each target it searches
 * for a valid location and builds an agent, placing it in groups that copy the target's hierarchy.
 * It then reports skipped targets and asks whether to delete the used targets. Only after every
 * dialog is accepted does it take the write lock and, as one undo step, run the deletion and add
 * the groups and ungrouped agents.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.gui.DistributionEditor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Tuple3;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Places occupants on the floor based on occupant target. See {@link OccTarget} for more information.
 */
public class AddOccsFromOccTargets extends AMerlinOp implements IEventObserver {
    
    public static final UIHook UI_HOOK = new UIHook(new AddOccsFromOccTargets(), 
            Intl.intl("Create occupants from targets...,-,Creates occupants based on the selected occupant targets."));
    
    /**
     * The fixed seed makes profile and behavior draws repeatable from a fresh instance, but this
     * one instance is shared, so draws continue from run to run rather than restarting.
     */
    private final Random rnd = new Random(598927);
    /**
     * Both editors are built on the first call to getDistributions and then kept, so the user's
     * last choices reappear on the next run.
     */
    private DistributionEditor<OccProfile> profEd;
    private DistributionEditor<Behavior> behaviorEd;
    
    public AddOccsFromOccTargets() {
        // The action is enabled and disabled from selection changes involving OccTarget, and the
        // update(null) call sets its starting state before any event arrives.
        SelectionObserver.add(this, OccTarget.class);
        update(null);
    }

    @Override
    public void update(Events e) {
        Collection<OccTarget> locs = MerlinApp.getApp().getData().selection.flatten(OccTarget.class);
        setEnabled(!locs.isEmpty());
    }

    @SuppressWarnings("null")
    @Override
    public void run(MerlinApp app, MerlinData md) {
        
        // The default is a no-op so the write phase can always call it; it is replaced only when
        // the delete reports SUCCESS.
        Runnable delTask = () -> {};
        List<ICompElement> groups = new ArrayList<>();
        List<EgressAgent> occs = new ArrayList<>();
        
        // The read lock covers all searching and dialogs, and the finally block releases it even
        // on the early cancel returns.
        md.beginRead();
        
        try {
            
            // ask for distributions to use
            Pair<IDistributedVal<OccProfile>, IDistributedVal<Behavior>> distributions = md.ui(() -> getDistributions(app, md));
            // A null result means the distribution dialog was cancelled, so nothing has been
            // changed yet.
            if( distributions == null )
                return; // cancel
            
            // The identity set keeps selection order and drops a target selected twice, so each
            // target yields at most one agent, and removeAll works on the same objects later.
            Collection<OccTarget> occTargets = new LinkedIdentityHashSet<>(md.selection.flatten(OccTarget.class));
            
            // Maps each hierarchy node to its created group, so targets under the same parent
            // share one group.
            Map<Object,EgressAgentComp> groupMap = new IdentityHashMap<>();
            List<OccTarget> skippedLocs = new ArrayList<>();
            IDistributedVal<OccProfile> profiles = distributions.v1;
            IDistributedVal<Behavior> behaviors = distributions.v2;
            // Profiles that were drawn but failed persist across targets and are retried first at
            // later targets, so a failed draw is not simply thrown away.
            List<OccProfile> attemptedProfiles = new LinkedList<>();
            // Each target gets at most 10 profiles times 10 seeds, which is 100 location searches,
            // before it is skipped.
            int maxProfAttempts = 10;
            int maxSeedAttempts = 10;
            for(OccTarget occTarget : occTargets) {
                
                double orient = occTarget.get(OccTarget.ORIENT).get(Geometry.ANGLE_UNIT);
                // The behavior is drawn once per target before the search, so it is consumed even
                // when the target ends up skipped.
                Behavior behavior = behaviors.getValue(rnd);
                
                // try to build at the location for some number of uniquely-generated seeds
                Function<OccProfile, Pair<OccLocation,Long>> tryProfile = prof -> {
                    for(int m = 0; m < maxSeedAttempts; ++m) {
                        long nextSeed = OccProfile.newSeed();
                        OccLocation oloc = md.findValidOccLocation(prof, nextSeed, occTarget.get(OccTarget.LOCATION), orient, 0, Predicates.alwaysTrue());
                        // A location is accepted only if it lies in a room and does not overlap
                        // walls.
                        if( oloc.room != null && !oloc.overlapsWalls )
                            return new Pair<>(oloc, nextSeed);
                    }
                    return null;
                };
                
                // retry previously failed profiles first, then draw new ones until a valid location is found or attempts run out
                // profiles that fail are kept in the attemptedProfiles list for later targets
                Supplier<Tuple3<OccProfile,OccLocation,Long>> getLocAndSeed = () -> {
                    int nattempts = 0;
                    // Retries and new draws share the one nattempts budget. For example, 4 stored
                    // profiles that all fail leave 6 fresh draws, and a retried profile that
                    // succeeds is removed from the list.
                    for(Iterator<OccProfile> it = attemptedProfiles.iterator(); it.hasNext() && nattempts < maxProfAttempts; ++nattempts) {
                        OccProfile prof = it.next();
                        Pair<OccLocation,Long> attempt = tryProfile.apply(prof);
                        if( attempt != null ) {
                            it.remove();
                            return new Tuple3<>(prof, attempt.v1, attempt.v2);
                        }
                    }
                    for(; nattempts < maxProfAttempts; ++nattempts) {
                        OccProfile prof = profiles.getValue(rnd);
                        Pair<OccLocation,Long> attempt = tryProfile.apply(prof);
                        if( attempt != null ) {
                            return new Tuple3<>(prof, attempt.v1, attempt.v2);
                        } else {
                            // A new draw that fails is stored for later targets but not retried
                            // for this one.
                            attemptedProfiles.add(prof);
                        }
                    }
                    return null;
                };
     
                Tuple3<OccProfile,OccLocation,Long> loc = getLocAndSeed.get();
                if( loc == null ) {
                    skippedLocs.add(occTarget);
                    continue;
                }
                
                // The agent uses the same seed that produced the accepted location.
                EgressAgent agent = new EgressAgent(new OccProfile(loc.v1), behavior, loc.v3);
                agent.setName(String.format(Intl.intl("Occupant: %s"), occTarget.getName()));
                agent.setLocation(loc.v2);
                agent.setOrient(orient);
                
                // look at target's path in occ targets and add occ there
                // starting set of targets only consists of occ targets, so when we 
                // go up the path we increase scope the higher we go
                Object[] path = md.hierarchy.getPath(occTarget, md.occTargets, false);
                if( path.length <= 1 ) {
                    occs.add(agent);
                } else {
                    EgressAgentComp parent = getParentGroup(groupMap, path, path.length-2, groups);
                    assert parent != null;
                    parent.add(agent);
                }
            }
            
            // If every target was skipped, only a warning is shown and CANCEL is returned, so the
            // action aborts. Otherwise the user chooses whether to continue with the rest.
            if( !skippedLocs.isEmpty() ) {
                int sel = md.ui(() -> {
                    if( skippedLocs.size() == occTargets.size() ) {
                        JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Cannot create occupants for any of the occupant targets."),
                            Intl.intl("Cannot create occupants"), JOptionPane.WARNING_MESSAGE);
                        return JOptionPane.CANCEL_OPTION;
                    } else {
                        String msg = skippedLocs.size() == 1 ? 
                            String.format(Intl.intl("An occupant cannot be created for %s."), skippedLocs.get(0).getName()) :
                            String.format(Intl.intl("%d occupants cannot be created."), skippedLocs.size());
                        msg = "<html>" + msg + "<br>";
                        msg += Intl.intl("Would you like to create occupants for the remaining targets?");
                        return JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, 
                                Intl.intl("Cannot create all occupants"), JOptionPane.YES_NO_OPTION);
                    }
                });
                if( sel != JOptionPane.YES_OPTION )
                    return; // cancel
            }
        
            int selOpt = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), 
                Intl.intl("Would you like to delete the selected occupant targets?"), 
                Intl.intl("Delete selected occupant targets?"), JOptionPane.YES_NO_CANCEL_OPTION));
            
            // Only YES or NO continue; Cancel or closing the dialog aborts before any change is
            // made.
            final boolean delLocs;
            if( selOpt == JOptionPane.YES_OPTION )
                delLocs = true;
            else if( selOpt == JOptionPane.NO_OPTION )
                delLocs = false;
            else
                return; // cancel
    
            if( delLocs ) {
                // don't delete skipped locs
                occTargets.removeAll(skippedLocs);
                
                // startUiDelete returns a status and a runnable that is run later under the write
                // lock and inside the undo step. CANCELLED aborts the whole action, and any other
                // non-success status continues without deleting.
                Pair<Delete.DelStatus,Runnable> status = Delete.startUiDelete(app, md, occTargets, false);
                if( status.v1 == Delete.DelStatus.CANCELLED ) {
                    return;
                } else if( status.v1 == Delete.DelStatus.SUCCESS ) {
                    delTask = status.v2;
                }
            }
            
        } finally {
            md.endRead();
        }
        
        // The write lock is taken only after the read lock has been released in the finally block
        // above.
        md.beginWrite();
        try {
            // Deletion and both additions are grouped into one "Add Occupants" undo step; groups
            // are added before the ungrouped agents.
            Undo.begin(Intl.intl("Add Occupants"));
            delTask.run();
            AddObject.add(md, md.agents, groups);
            AddObject.add(md, md.agents, occs);
            Undo.end(md);
        } finally {
            md.endWrite();
        }
    }
    
    /**
     * Returns the chosen profile and behavior distributions, or null when the dialog is not
     * confirmed. If exactly one profile and one behavior are available, it returns an InfiniteUrn
     * of each without showing the dialog.
     */
    @SuppressWarnings("null")
    private Pair<IDistributedVal<OccProfile>, IDistributedVal<Behavior>> getDistributions(MerlinApp app, MerlinData md) {
        
        // create editors on first use
        if( profEd == null || behaviorEd == null ) {
            profEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
            behaviorEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);
        }
        
        // skip the distribution dialog if there is only one available since no choice is possible
        if( profEd.getAvailable().size() == 1 && behaviorEd.getAvailable().size() == 1 ) {
            return new Pair<>(
                    new InfiniteUrn<>(profEd.getAvailable().get(0)),
                    new InfiniteUrn<>(behaviorEd.getAvailable().get(0)));
        }
                
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Choose Distributions"), 9);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(new Object[] { Intl.intl("Profile:"), profEd, 1.0, 0 });
        gb.addRow(new Object[] { Intl.intl("Behavior:"), behaviorEd, 1.0, 0 });
        gb.finalizeRows();
        
        // Any result other than 1 from doModal is treated as a cancel.
        if( dlg.doModal() != 1 ) {
            return null;
        }

        return new Pair<>(profEd.getValue(), behaviorEd.getValue());
    }
    
    /**
     * Returns the group for agentsPath[index], creating it and then its ancestors recursively on
     * first use, or null when index is below zero. A new group with no parent group is appended to
     * roots, and a node that is not an IMerlinObj is named with the generic "Group" label.
     */
    private static EgressAgentComp getParentGroup(Map<Object,EgressAgentComp> groupMap, Object[] agentsPath, int index, List<? super EgressAgentComp> roots) {
        if( index < 0 )
            return null;
        Object agentGroup = agentsPath[index];
        return groupMap.computeIfAbsent(agentGroup, g -> {
            EgressAgentComp lgroup = new EgressAgentComp(g instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj)g) : Intl.intl("Group"));
            EgressAgentComp parent = getParentGroup(groupMap, agentsPath, index - 1, roots); 
            if( parent == null )
                roots.add(lgroup);
            else
                parent.add(lgroup);
            return lgroup;
        });
    }
}
