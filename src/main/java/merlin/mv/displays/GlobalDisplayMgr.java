/*
 * Routes every display operation to a fixed, ordered list of per-type display managers, and is
 * itself a manager for any object. The constructor builds the list once, pairing each manager with
 * the predicate it reported at registration. Object-carrying calls (add, update, remove, add to or
 * remove from scene) give each manager only the subset of the objects that its own getType and
 * getFilter pick out. Transform, event and full-refresh calls go to every manager unchanged. The
 * list order set in the constructor is the order in which managers are invoked.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class GlobalDisplayMgr implements IMerlinDispMgr<Object> {
  /**
   * Each entry's first element is the manager that receives calls; the second is the filter
   * captured when it was added.
   */
  private final List<Pair<IMerlinDispMgr<?>, Predicate<?>>> d_managers;
  
  public GlobalDisplayMgr(MerlinData md, ModelView mv, AgentRenderer agentRenderer, ModelScene importedGeomScene,
      ModelScene bgImageScene, ModelScene behaviorScene, ModelScene elevatorScene, ModelScene egressScene,
      ModelScene cameraScene, ModelScene queueScene, ModelScene attractorsScene, ModelScene occTargetsScene,
      ModelScene blockagesScene)
  {
    // Scenes handed to the floor manager; the camera, behavior and egress scenes are not among
    // them.
    ModelScene[] clipScenes = { importedGeomScene, bgImageScene, elevatorScene, queueScene, occTargetsScene,
        attractorsScene, blockagesScene };
    
    // The order of the add calls below fixes the order in which every forwarded call reaches the
    // managers.
    d_managers = new ArrayList<>();
    
    add(d_managers, new GeomDispMgr<>(md, mv, ImportedGeom.class, new DefSceneFinder<>(importedGeomScene)));
    add(d_managers, new ImageDispMgr(md, mv, bgImageScene));
    add(d_managers, new AgentDispMgr(md, egressScene, agentRenderer, AgentDisplayType.HUMAN));
    add(d_managers, new AgentDispMgr(md, egressScene, agentRenderer, AgentDisplayType.VEHICLE));
    add(d_managers, new BehaviorActionDispMgr(md, mv, new DefSceneFinder<>(behaviorScene)));
    add(d_managers, new FloorDispMgr(md, clipScenes));
    add(d_managers, new GeomDispMgr<>(md, mv, Attractor.class, new DefSceneFinder<>(attractorsScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, EgressBlockage.class, new DefSceneFinder<>(blockagesScene)));
    // Egress components share one manager but are split across two scenes by the finder built
    // below.
    add(d_managers, new GeomDispMgr<>(md, mv, IEgressComp.class, getEgressSceneFinder(egressScene, elevatorScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, Elevator.class, new DefSceneFinder<>(elevatorScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, MeasurementRegionObj.class, new DefSceneFinder<>(importedGeomScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, OccSourceObj.class, new DefSceneFinder<>(importedGeomScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, ICameraObj.class, new DefSceneFinder<>(cameraScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, IQueueElement.class, new DefSceneFinder<>(queueScene)));
    add(d_managers, new GeomDispMgr<>(md, mv, OccTarget.class, new DefSceneFinder<>(occTargetsScene)));
  }
  
  /**
   * Reads the manager's filter once, at registration, and stores it beside the manager.
   */
  private static void add(List<Pair<IMerlinDispMgr<?>, Predicate<?>>> list, IMerlinDispMgr<?> mgr) {
    list.add(new Pair(mgr, mgr.getFilter()));
  }
  
  private static ISceneFinder<IEgressComp> getEgressSceneFinder(final ModelScene egressScene, 
      final ModelScene elevatorScene)
  {
    // Elevator parts of egress geometry go to the elevator scene and all other parts go to the
    // egress scene.
    return new ISceneFinder<IEgressComp>() {
      @Override
      public Predicate<IEgressComp> getFilter(ModelScene scene) {
        // Reference comparison, so any scene other than the egress scene, including the elevator
        // scene, gets the elevator-only predicate.
        if(scene == egressScene)
          return new Predicate<IEgressComp>() {
            @Override
            public boolean test(IEgressComp o) { return !(o instanceof IElevatorComp); }
          };
        else
          return new Predicate<IEgressComp>() {
            @Override
            public boolean test(IEgressComp o) { return o instanceof IElevatorComp; }
          };
      }

      @Override
      public ModelScene[] getPossibleScenes() {
        return new ModelScene[] { egressScene, elevatorScene };
      }
    };
  }
  
  /**
   * Exposes only the managers, dropping the stored filters.
   */
  public Collection<IMerlinDispMgr<?>> getManagers() {
    return theUtil.map(d_managers, obj -> (IMerlinDispMgr)obj.v1);
  }
  
  /**
   * Accepting every object of type Object lets this composite stand wherever a single manager is
   * expected.
   */
  @Override public Predicate<Object> getFilter() { return Filters.<Object>acceptAll(); }
  @Override public Class<Object> getType() { return Object.class; }
  
  @Override
  public void removeAll() { for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) mgr.v1.removeAll(); }
  
  /**
   * The type parameter captures the manager's wildcard so the filtered collection matches the
   * argument type of its methods; calling through IMerlinDispMgr<?> directly would not compile.
   * The manager's filter is fetched again on each call.
   */
  private static <T> Collection<T> filter(IMerlinDispMgr<T> mgr, Collection<?> objs) {
    return theUtil.filter(objs, mgr.getType(), mgr.getFilter());
  }
  
  private static <T> void filterAddDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
    mgr.addDisplays(filter(mgr, objs));
  }
  
  private static <T> void filterUpdateDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
    mgr.updateDisplays(filter(mgr, objs));
  }
  
  private static <T> void filterRemoveDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
    mgr.removeDisplays(filter(mgr, objs));
  }
  
  private static <T> void filterRemoveFromScene(IMerlinDispMgr<T> mgr, Collection<?> objs) {
    mgr.removeFromScene(filter(mgr, objs));
  }
  
  private static <T> void filterAddToScene(IMerlinDispMgr<T> mgr, Collection<?> objs) {
    mgr.addToScene(filter(mgr,objs));
  }
  
  /**
   * A manager whose type and filter match none of objs still gets called, with the subset the
   * filter returns.
   */
  @Override
  public void addDisplays(Collection<? extends Object> objs) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) filterAddDisplays(mgr.v1, objs);
  }

  @Override
  public void updateDisplays(Collection<? extends Object> objs) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) filterUpdateDisplays(mgr.v1, objs);
  }

  @Override
  public void removeDisplays(Collection<? extends Object> objs) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) filterRemoveDisplays(mgr.v1, objs);
  }

  @Override
  public void removeFromScene(Collection<? extends Object> objs) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) filterRemoveFromScene(mgr.v1, objs);
  }

  @Override
  public void addToScene(Collection<? extends Object> objs) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) filterAddToScene(mgr.v1, objs);
  }
  
  /**
   * Applied to every manager without filtering, since a transform is not tied to particular
   * objects.
   */
  @Override
  public void setTransform(Matrix4d xform) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) mgr.v1.setTransform(xform);
  }
  
  /**
   * Each manager receives the same events object in list order.
   */
  @Override
  public void update(Events events) {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) mgr.v1.update(events);
  }
  
  @Override
  public void updateAll() {
    for(Pair<IMerlinDispMgr<?>,Predicate<?>> mgr : d_managers) mgr.v1.updateAll();
  }
}
