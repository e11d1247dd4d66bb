/*
 * Represents an egress blockage and keeps its property values, its search geometry and the room
 * geometry it cuts into. The search geometry is either set by the user or, under CAD display with
 * linking on, derived as a vertical prism around the imported CAD geometry. getGeom joins per-room
 * geometry, search geometry and the CAD node into one cached BlockageGeom for display, picking and
 * manipulation, and getSearchModel builds a Model from the search geometry. updateTopo refills the
 * per-room map that getGeom, getConnections and the A* helpers read. changedEvt clears caches in a
 * cascade: linked search geometry, then search model, then topology, with a separate flag for the
 * display cache.
 */
package merlin.data.egress.blockages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * Serializable, but the per-room map is written and read separately through writeTopology and
 * readTopology. IDirectDependent lets the material and CAD dependencies be snapshotted and
 * swapped.
 */
public class EgressBlockage extends NamedMerlinObj implements Serializable, IEgressObj, IDirectDependent<MerlinData> {
	
	static final long										serialVersionUID				= 1L;
	
	private static final Logger				LOGGER							= Logger.getLogger(EgressBlockage.class.getSimpleName());
	
	/**
	 * Defaults to SIMPLE. The callback rebuilds the search chain only when linking is on and
	 * CAD_GEOM is the old or the new type, because only then does derived search geometry appear
	 * or disappear. setProperty has already cleared the linked cache itself when the type leaves
	 * CAD_GEOM.
	 */
	public static final BlkgProp<DisplayType>		DISPLAY_TYPE						= new BlkgProp<DisplayType>("EgressBlockage.DISPLAY_TYPE", DisplayType.SIMPLE, (blkg, oldVal, newVal) -> {
		// If we're moving to or from a CAD_GEOM display type, then a search geom regen is required.
		if(blkg.getLinkCadGeomToSearch() && (newVal == DisplayType.CAD_GEOM || oldVal == DisplayType.CAD_GEOM)) {
			blkg.changedEvt(true, true, true, false);
		}
	});
	/**
	 * Reuses the occupiable key, so getProperty and setProperty treat a speed modifier on a
	 * blockage and on an occupiable under the same key.
	 */
	public static final IPropertySet.Prop<SpeedModifier>	SPEED_MODIFIER					= IEgressOccupiable.SPEED_MODIFIER;
	
	/**
	 * The last flag is always true, and changedEvt ORs it into the search-model and topology
	 * flags. So every CAD change clears the linked search geometry and the search model and marks
	 * topology dirty, whatever isSearchGeomCalculated returns.
	 */
	public static final BlkgProp<DisplayGeom>			CAD_GEOM						= new BlkgProp<DisplayGeom>("EgressBlockage.CAD_GEOM", DisplayGeom.EMPTY, (blkg, oldVal, newVal) -> {
		boolean searchGeomDirty = blkg.isSearchGeomCalculated();
		// A CAD geom change definitely means the room geom will be different.
		blkg.changedEvt(true, searchGeomDirty, searchGeomDirty, true);
	});
	/**
	 * Defaults to true and only takes effect while the display type is CAD_GEOM; see
	 * isSearchGeomCalculated.
	 */
	public static final BlkgProp<Boolean>					LINK_CAD_GEOM_TO_SEARCH			= new BlkgProp<Boolean>("EgressBlockage.LINK_CAD_GEOM_TO_SEARCH", true, (blkg, oldVal, newVal) -> {
		// If the display type is CAD_GEOM, then we need to either regenerate or clear
		// our linked search geom.
		if(blkg.getDisplayType() == DisplayType.CAD_GEOM) {
			blkg.changedEvt(true, true, true, false);
		}
	});
	/**
	 * Extra depth added below the CAD geometry when the linked search prism is extruded. The
	 * default is 6 feet, converted with Geometry.LENGTH_UNIT in getLinkedSearchGeom.
	 */
	public static final BlkgProp<UnitDouble>				CAD_HEAD_HEIGHT					= new BlkgProp<UnitDouble>("EgressBlockage.CAD_HEAD_HEIGHT", new UnitDouble(6.0, NonSI.FOOT), (blkg, oldVal, newVal) -> {
		boolean searchGeomDirty = blkg.isSearchGeomCalculated();
		blkg.changedEvt(true, searchGeomDirty, searchGeomDirty, true);
	});
	
	/**
	 * Properties exposed under every display type. The linked set keeps insertion order, which the
	 * derived sets below keep as well.
	 */
	private static final Set<Object>			SHARED_PROPS					= Sets.<Object> fromArrayLHS(
	        
	        NAME, MerlinData.VISIBILITY, DISPLAY_TYPE, SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER, CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, CAD_HEAD_HEIGHT);
	
	/**
	 * SIMPLE display adds the appearance properties that setProperty resets when the type leaves
	 * SIMPLE.
	 */
	public static final Set<Object>				SIMPLE_GEOM_PROPS				= Sets.appendLHS(
	        
	        SHARED_PROPS, MerlinData.COLOR, MerlinData.MATERIAL, MerlinData.OPACITY);
	public static final Set<Object>				NO_GEOM_PROPS					= SHARED_PROPS;
	/**
	 * Built as a copy so that the static block can append the generic CAD geometry properties
	 * without changing SHARED_PROPS.
	 */
	public static final Set<Object>				CAD_GEOM_PROPS					= new LinkedHashSet<Object>(SHARED_PROPS);
	static {
		CAD_GEOM_PROPS.addAll(GeomUtil.CAD_GEOM_PROPS);
	}
	
	/**
	 * Returned by getProperty for PROP_TYPE_FILTER, so every speed modifier type except CONSTANT
	 * is offered.
	 */
	public final static Predicate<SpeedModifier.Type>		ALLOWED_SPEED_MOD_TYPES			= Filters.reject(SpeedModifier.Type.CONSTANT);
	/**
	 * A FACTOR modifier with constant value 0. It is also the fallback from convertLegacyFactor
	 * when the state has no entries.
	 */
	public static final SpeedModifier						DEFAULT_SPEED_MOD				= new SpeedModifier(SpeedModifier.Type.FACTOR, new ConstVariant<UnitDouble>(new UnitDouble(0.0, Unit.ONE)));
	public static final Opacity								DEFAULT_OPACITY					= new Opacity(0.5f);
	
	/**
	 * Holds every BlkgProp and MerlinData property value. Name and visibility are kept elsewhere.
	 */
	private PropertySet										d_props							= new PropertySet();
	/**
	 * User-set search geometry. getSearchGeom uses it only while the search geometry is settable,
	 * and ensureValidSetSearchGeom can fill it from the derived prism.
	 */
	private IGeomNode										d_setSearchGeom					= GeomNodeUtil.EMPTY_NODE;
	/**
	 * Lazily computed prism around the CAD geometry; see getLinkedSearchGeom.
	 */
	private CachedValue<IGeomNode>							d_linkedSearchGeom				= new CachedValue<>();
	@SkipDep
	private transient Map<EgressRoom, Pair<IGeom, IGeom>>	d_roomGeom						= new LinkedIdentityHashMap<>();
	/**
	 * Cached result of getGeom, cleared whenever changedEvt gets geomChanged.
	 */
	private CachedValue<BlockageGeom>						d_cachedGeom					= new CachedValue<>();
	/**
	 * Soft cache, so the search Model can be dropped under memory pressure and rebuilt on the next
	 * getSearchModel.
	 */
	private SoftCachedValue<Model>							d_searchModel					= new SoftCachedValue<>();
	/**
	 * Visibility is kept outside d_props and reported through getProperty and setProperty under
	 * MerlinData.VISIBILITY.
	 */
	private boolean											d_visible						= true;
	
	private boolean getLinkCadGeomToSearch() {
		return getProp(LINK_CAD_GEOM_TO_SEARCH).get();
	}
	
	/**
	 * Material is stored as a one-slot array holding null. getRoomFaceProps and replaceDependency
	 * read slot 0, and replaceDependency asserts a length of one.
	 */
	public EgressBlockage(String name) {
		super(name);
		
		setProp(EgressBlockage.SPEED_MODIFIER, DEFAULT_SPEED_MOD);
		
		setProp(MerlinData.MATERIAL, new IMaterial[] { null });
		setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
	}
	
	/**
	 * Caches are assigned before defaultReadObject. The non-transient ones are then overwritten by
	 * streamed values, while the transient room map keeps the fresh empty map.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_cachedGeom = new CachedValue<>();
		d_linkedSearchGeom = new CachedValue<>();
		d_roomGeom = new LinkedIdentityHashMap<>();
		d_searchModel = new SoftCachedValue<>();
		d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
		in.defaultReadObject();
	}
	
	/**
	 * Converts a boolean blocking-state variant into a factor variant: blocking entries get
	 * speedFactor and other entries get 1.0. Example: state false at t=0 and true at t=60 with
	 * speedFactor 0.2 gives entries (0, 1.0) and (60, 0.2).
	 */
	public static SpeedModifier convertLegacyFactor(double speedFactor, IVariant<Boolean> state) {
		List<DiscreteVariant.Entry<UnitDouble>> speedFactors = new ArrayList<>();
		for(DiscreteVariant.Entry<Boolean> bEntry : VariantUtil.getDiscreteValues(state, true)) {
			boolean blocking = bEntry.val.booleanValue();
			speedFactors.add(new DiscreteVariant.Entry<UnitDouble>(bEntry.t, new UnitDouble(blocking ? speedFactor : 1.0, Unit.ONE)));
		}
		
		return speedFactors.isEmpty() ? DEFAULT_SPEED_MOD : new SpeedModifier(SpeedModifier.Type.FACTOR, VariantUtil.newVariant(speedFactors));
	}
	
	/**
	 * Takes references from the snapshot made by getRestoreObj rather than copying them, and does
	 * not restore d_visible. The caches come from the snapshot, so only topology is marked dirty.
	 */
	@Override
	public void restoreFrom(Object obj) {
		if(!(obj instanceof EgressBlockage)) {
			return;
		}
		EgressBlockage blockage = (EgressBlockage)obj;
		
		pauseUpdates();
		
		//copy only those fields that are stored in the restore thingy
		d_roomGeom = blockage.d_roomGeom;
		d_cachedGeom = blockage.d_cachedGeom;
		d_searchModel = blockage.d_searchModel;
		d_setSearchGeom = blockage.d_setSearchGeom;
		d_linkedSearchGeom = blockage.d_linkedSearchGeom;
		d_props = blockage.d_props;
		
		changedEvt(false, true, false, false);
		
		resumeUpdates();
	}
	
	/**
	 * The snapshot is a clone, so later cache clears or property edits on this object do not reach
	 * it.
	 */
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	
	/**
	 * super.clone copies field references. The maps, caches and property set are then duplicated
	 * so that clearing or editing one object leaves the other unchanged. d_setSearchGeom stays
	 * shared.
	 */
	@Override
	public EgressBlockage clone() {
		EgressBlockage clone = (EgressBlockage)super.clone();
		//copy everything from this class
		clone.d_roomGeom = new LinkedIdentityHashMap<>(d_roomGeom);
		clone.d_cachedGeom = d_cachedGeom.clone();
		clone.d_searchModel = d_searchModel.clone();
		clone.d_linkedSearchGeom = d_linkedSearchGeom.clone();
		clone.d_props = d_props.clone();
		return clone;
	}
	
	public EgressBlockage.DisplayType getDisplayType() {
		return d_props.get(DISPLAY_TYPE);
	}
	
	@Override
	public boolean isVisible() {
		return d_visible;
	}
	
	/**
	 * Returns early when the value is unchanged, so no VISIBILITY event fires for a repeated
	 * setting.
	 */
	@Override
	public void setVisible(boolean visible) {
		if(d_visible == visible) {
			return;
		}
		
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
	
	public void setSpeedModifier(SpeedModifier smod) {
		setProp(SPEED_MODIFIER, smod);
	}
	
	public SpeedModifier getSpeedModifier() {
		// Returns null when no modifier is stored.
		return getProp(SPEED_MODIFIER).orElse(null);
	}
	
	/**
	 * Reads slot 0 of the material array only under SIMPLE display; other types give null.
	 */
	public Material getSimpleDisplayMaterial() {
		if(getDisplayType() == DisplayType.SIMPLE) {
			return (Material)getProp(MerlinData.MATERIAL).map(mats -> mats[0]).orElse(null);
		}
		return null;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		switch(d_props.get(DISPLAY_TYPE)) {
			case CAD_GEOM:
				return CAD_GEOM_PROPS;
			case NONE:
				return NO_GEOM_PROPS;
			case SIMPLE:
				return SIMPLE_GEOM_PROPS;
		}
		
		// Reached only if DisplayType gains a constant that the switch does not handle.
		assert false;
		return Collections.emptySet();
	}
	
	@Override
	public Object getProperty(Object property) {
		if(property == SpeedModifier.PROP_TYPE_FILTER) {
			return ALLOWED_SPEED_MOD_TYPES;
		} else if(property == NAME) {
			return this.getName();
		} else if(property == MerlinData.VISIBILITY) {
			return isVisible();
		} else if(GeomUtil.CAD_GEOM_PROPS.contains(property) && getDisplayType() == DisplayType.CAD_GEOM) {
			@SuppressWarnings("null")
			DisplayGeom dg = getProp(CAD_GEOM).get();
			return GeomUtil.getCadGeomProp(dg.node, dg.props, property);
		} else if(property instanceof IPropertySet.Prop && getPropTypes(0).contains(property)) {
			@SuppressWarnings({
			                "unchecked", "rawtypes"})
			IPropertySet.Prop<?> prop = (IPropertySet.Prop)property;
			return d_props.get(prop);
		}
		return NOT_SUPPORTED;
	}
	
	@Override
	public <T> void setProperty(Object property, T value) {
		if(property == NAME) {
			setName((String)value);
		} else if(property == MerlinData.VISIBILITY) {
			setVisible((Boolean)value);
		} else if(GeomUtil.CAD_GEOM_PROPS.contains(property) && getDisplayType() == DisplayType.CAD_GEOM) {
			@SuppressWarnings("null")
			DisplayGeom dg = getProp(CAD_GEOM).get();
			dg = GeomUtil.setCadGeomProp(dg.node, dg.props, property, value);
			setProp(CAD_GEOM, dg);
		} else if(property instanceof IPropertySet.Prop && getPropTypes(0).contains(property)) {
			@SuppressWarnings({
			                "unchecked", "rawtypes"})
			IPropertySet.Prop<? super T> prop = (IPropertySet.Prop)property;
			pauseUpdates();
			@SuppressWarnings("unchecked")
			T prevVal = (T)d_props.get(prop);
			// An equal value does nothing: no clean-up, no event and no markChanges.
			if(!Objects.equals(prevVal, value)) {
				if(prop == DISPLAY_TYPE) {
					// Leaving CAD_GEOM with linking on: ensureValidSetSearchGeom still sees
					// CAD_GEOM, so it copies the derived prism into d_setSearchGeom before the CAD
					// geometry and the linked cache are dropped. The user keeps that shape as
					// editable search geometry.
					DisplayType dtype = (DisplayType)value;
					// Some changes need to be undone when moving off CAD geometry.
					if(dtype != DisplayType.CAD_GEOM) {
						// If the linked search geom was already generated, then it might be
						// the only place a user didn't want destroyed.
						ensureValidSetSearchGeom();
						setProp(CAD_GEOM, CAD_GEOM.defVal);
						d_linkedSearchGeom.clear();
					}
					// Others need to be undone when moving off simple geometry.
					if(dtype != DisplayType.SIMPLE) {
						// Leaving SIMPLE puts material, color and opacity back to their defaults,
						// so they are not kept in d_props while hidden from getPropTypes.
						setProp(MerlinData.MATERIAL, new IMaterial[] { null });
						setProp(MerlinData.COLOR, MerlinData.COLOR.defVal);
						setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
					}
					// The available property set depends on the display type, so listeners are
					// told that it changed.
					changedEvt(MerlinData.SUPPORTED_PROPS_CHANGED);
				} else if(prop == LINK_CAD_GEOM_TO_SEARCH) {
					// Under CAD_GEOM the link is still on at this point, so
					// ensureValidSetSearchGeom can copy the derived prism before the link is
					// switched off.
					if(getDisplayType() == DisplayType.CAD_GEOM) {
						// This code just ensures that there's really a search geom there to hold.
						ensureValidSetSearchGeom();
					}
					if(!(Boolean)value) {
						d_linkedSearchGeom.clear();
					}
				}
				
				// Stored through setIfNotDefault; it is given the prop, not a PropertySet key.
				d_props.setIfNotDefault(prop, value);
				this.changedEvt(prop);
				// Only BlkgProp constants have a markChanges callback. Other properties, such as
				// the MerlinData ones, stop after the event.
				if(property instanceof BlkgProp<?>) {
					((BlkgProp<? super T>)property).markChanges.accept(this, prevVal, value);
				}
			}
			resumeUpdates();
		}
	}
	
	/**
	 * Fills the user search geometry only when it is still the empty node (compared by reference)
	 * and the display is CAD_GEOM. Existing user geometry is never overwritten.
	 */
	private void ensureValidSetSearchGeom() {
		if(d_setSearchGeom == GeomNodeUtil.EMPTY_NODE && this.getDisplayType() == DisplayType.CAD_GEOM) {
			d_setSearchGeom = this.getLinkedSearchGeom();
		}
	}
	
	private static int getNumFaces(IGeomNode node) {
		return node.getNumPrims(1);
	}
	
	private static int getNumEdges(IGeomNode node) {
		return node.getNumPrims(2);
	}
	
	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps) {
		if(dispProps instanceof IMerlinDispProps) {
			BlockageGeom bgeom = getDisplayBaseGeom((IMerlinDispProps)dispProps);
			return new DisplayGeom(bgeom, IPickable.DEF_PROPS);
		}
		
		return IEgressObj.super.getPickGeom(dispProps);
	}
	
	/**
	 * When the search geometry is derived and the options leave out SHOW_CAD_SEARCH, the search
	 * child is replaced by an empty node and marked non-manipulatable. Room and CAD children are
	 * kept.
	 */
	private BlockageGeom getDisplayBaseGeom(IMerlinDispProps mprops) {
		BlockageGeom bgeom = getGeom();
		if(isSearchGeomCalculated() && !mprops.getBlockageOptions().contains(IMerlinDispProps.BlockageOptions.SHOW_CAD_SEARCH)) {
			//If showing search geom is not supported, turn it off
			bgeom = new BlockageGeom(bgeom.room, GeomNodeUtil.EMPTY_NODE, bgeom.cad, false);
		}
		
		return bgeom;
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		if(!(props instanceof IMerlinDispProps)) {
			return DisplayGeom.EMPTY;
		}
		IMerlinDispProps mprops = (IMerlinDispProps)props;
		DisplayType dtype = this.getDisplayType();
		
		BlockageGeom bgeom = getDisplayBaseGeom(mprops);
		
		PropsBuilder dprops = new PropsBuilder();
		int numFaces = getNumFaces(bgeom.room);
		int numEdges = getNumEdges(bgeom.room);
		
		dprops.add(getRoomFaceProps(mprops), numFaces);
		dprops.add(mprops.getEdgeProps(this, IMerlinDispProps.EgressType.BLOCKAGE, null, 1f), numEdges);
		
		int numSearchFaces = getNumFaces(bgeom.search);
		// Search faces are drawn at 0.3 opacity. They take the blockage color only under SIMPLE;
		// otherwise the color is null.
		if(numSearchFaces != 0) {
			float searchOpacity = 0.3f;
			Color searchColor = null;
			if(dtype == DisplayType.SIMPLE) {
				searchColor = getNullableProp(MerlinData.COLOR).get().val;
			}
			
			dprops.add(mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE_SEARCH, null, searchColor, searchOpacity), numSearchFaces);
		}
		
		// The CAD geometry keeps its own stored properties.
		if(dtype == DisplayType.CAD_GEOM) {
			
			DisplayGeom dg = getProp(CAD_GEOM).get();
			dprops.add(dg.props, dg.node.getNumPrims(7));
		}
		
		IPropsSrc finalProps = dprops.finalizeProps();
		IGeomNode geom = GeomUtil.finalizeTexCoords(bgeom, finalProps);
		
		return new DisplayGeom(geom, finalProps);
	}
	
	/**
	 * Room face appearance: no material, no color and opacity 1 unless the display is SIMPLE, in
	 * which case the stored material, color and opacity are used.
	 */
	public IPrimProps getRoomFaceProps(IMerlinDispProps mprops) {
		Material mat = null;
		Color color = null;
		float opacity = 1.0f;
		if(getDisplayType() == DisplayType.SIMPLE) {
			mat = (Material)getProp(MerlinData.MATERIAL).get()[0];
			color = getNullableProp(MerlinData.COLOR).get().val;
			opacity = getProp(MerlinData.OPACITY).get().getValue();
		}
		
		return mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE, mat, color, opacity);
	}
	
	public boolean isSearchGeomSettable() {
		return !isSearchGeomCalculated();
	}
	
	/**
	 * True only under CAD_GEOM display with the link flag on. isSearchGeomSettable is always its
	 * negation.
	 */
	public boolean isSearchGeomCalculated() {
		return getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM && getProp(LINK_CAD_GEOM_TO_SEARCH).get();
	}
	
	private IGeomNode getLinkedSearchGeom() {
		// Locks on the cache object, so concurrent callers compute the prism once. The prism is
		// built from the convex hull of every triangle vertex, segment endpoint and point of the
		// flattened CAD geometry, projected to XY.
		synchronized(d_linkedSearchGeom) {
			return d_linkedSearchGeom.get(() -> {
				if(!isSearchGeomCalculated()) {
					return GeomNodeUtil.EMPTY_NODE;
				}
				
				Mesh dmesh = new Mesh();
				//Work with the flattened version of the cad geometry
				IGeomNode cad = getProp(CAD_GEOM).get().node.flatten();
				
				// Starts at the opposite extremes, so the first point sets both the minimum and
				// the maximum.
				double[] zrange = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
				Set<Point2d> closedPoints = new HashSet<>();
				Consumer<Point3d> addPoint = p -> {
					zrange[0] = Math.min(zrange[0], p.z);
					zrange[1] = Math.max(zrange[1], p.z);
					
					// Points that round to the same 2D value are added to the mesh only once.
					Point2d p2d = Util2D.round(new Point2d(p.x, p.y), 3);
					//This avoids attempting to add close points, which causes
					//the mesh to throw an exception
					if(closedPoints.add(p2d)) {
						dmesh.addPoint(p2d.x, p2d.y);
					}
				};
				
				// Tolerances come from the domain's simulation parameters, or 1e-6 when there is
				// no domain.
				double faceTol = getDomain() != null ? ((MerlinData)getDomain()).simParams.faceError : 1e-6;
				double edgeTol = getDomain() != null ? ((MerlinData)getDomain()).simParams.edgeError : 1e-6;
				
				//Collect the cad geometry points
				List<Triangle> tris = thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(faceTol, cad.getLocalGeom());
				for(Triangle tri : tris) {
					for(int m = 0; m < 3; m++) {
						addPoint.accept(tri.getPoint(m));
					}
				}
				
				List<LineSeg> lineSegs = thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(edgeTol, cad.getLocalGeom());
				for(LineSeg ls : lineSegs) {
					addPoint.accept(ls.p1);
					addPoint.accept(ls.p2);
				}
				
				List<Point> points = thunderheadeng.geometry.objs.GeomUtil.explode(cad.getLocalGeom(), Point.class);
				points.stream().forEach(p -> addPoint.accept(p.loc));
				
				// CAD geometry with no triangles, segments or points gives an empty search
				// geometry.
				if(closedPoints.isEmpty()) {
					return GeomNodeUtil.EMPTY_NODE;
				}
				
				if(!dmesh.triangulateConvexHull(0)) {
					//I don't believe this should ever actually happen since no two points are the same...
					return GeomNodeUtil.EMPTY_NODE;
				}
				
				List<Point2d> chull = dmesh.getConvexHull();
				
				// A hull with fewer than three points, such as all points on one line, cannot form
				// a polygon.
				if(chull.size() < 3) {
					return GeomNodeUtil.EMPTY_NODE;
				}
				
				Point3d[] basePoints = new Point3d[chull.size()];
				for(int m = 0; m < chull.size(); m++) {
					Point2d p2d = chull.get(m);
					// The base polygon sits at the highest CAD z value.
					basePoints[m] = new Point3d(p2d.x, p2d.y, zrange[1]);
				}
				
				IPolygon base = PolyUtil.newPoly(basePoints);
				// The extrusion goes down by the CAD height plus the head height. Example: CAD
				// spanning z 0 to 2 m with a head height of 1.83 m puts the base at z=2 and gives
				// an extrusion of -3.83, so the bottom lies at z=-1.83.
				Vector3d extrusion = new Vector3d(0.0, 0.0, (zrange[0] - zrange[1]) - d_props.get(CAD_HEAD_HEIGHT).get(Geometry.LENGTH_UNIT));
				
				ExtrudedPoly epoly = new ExtrudedPoly(base, extrusion);
				
				return GeomNodeUtil.newNode(epoly);
			});
		}
	}
	
	/**
	 * Ignored while the search geometry is derived. Otherwise it accepts a different node
	 * reference whose getNumPrims(6) count is zero, then clears all caches and marks topology
	 * dirty.
	 */
	public void setSearchGeom(IGeomNode geom) {
		if(!isSearchGeomSettable()) {
			return;
		}
		
		if(geom != d_setSearchGeom && geom.getNumPrims(6) == 0) {
			d_setSearchGeom = geom;
			changedEvt(true, true, true, false);
		}
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		if(!(geom instanceof BlockageGeom)) {
			assert false : "You probably wanted to use setSearchGeom instead";
			return;
		}
		
		pauseUpdates();
		
		BlockageGeom bgeom = (BlockageGeom)geom;
		DisplayType dt = this.getDisplayType();
		TransformInfo xformInfo = bgeom.getLocalTransform().getInfo();
		
		if(isSearchGeomSettable()) {
			setSearchGeom(bgeom.search.transform(xformInfo));
		}
		
		if(dt == DisplayType.CAD_GEOM) {
			DisplayGeom existingCad = getProp(CAD_GEOM).get();
			assert existingCad != null;
			if(existingCad != null) {
				// CAD geometry is replaced only when the prim counts match. The new node reuses
				// the existing CAD properties, so those properties keep lining up with the prims.
				boolean primCountMatch = existingCad.node.getNumPrims(7) == bgeom.cad.getNumPrims(7);
				assert primCountMatch;
				
				//Yes, I know the geometry could still be different --- but not worth worrying about until we find a scenario in which we need to worry about it.
				if(primCountMatch) {
					setProp(CAD_GEOM, new DisplayGeom(bgeom.cad.quickTransform(xformInfo), existingCad.props));
					
					if(isSearchGeomCalculated()) {
						// The transformed prism is kept when the transform keeps it an upright
						// prism. Example: a pure translation keeps it, while a rotation about the
						// x axis clears it so it is rebuilt from the moved CAD geometry.
						d_linkedSearchGeom.set(bgeom.search.transform(xformInfo));
						
						//If any non-trivial transforms occurred, we need to regenerate
						boolean regenLinkedSearch = !(LINKED_SEARCH_GEOM_IDOF.accept(xformInfo));
						changedEvt(true, true, true, regenLinkedSearch);
					}
				}
			}
		}
		
		resumeUpdates();
	}
	
	/**
	 * Accepts the identity, or transforms made only of translations, z-axis rotations, scales with
	 * nonzero x and y and z equal to 1, and mirrors whose plane has a z component near zero. The
	 * transform list is tested first, then the combined matrix.
	 */
	private static final IDOF LINKED_SEARCH_GEOM_IDOF = new IDOF() {
		
		@Override
		public boolean accept(TransformInfo ti) {
			if(ti.isIdentity()) {
				return true;
			}
			
			Predicate<TranslateXform> ttest = Predicates.alwaysTrue();
			Predicate<RotateXform> rtest = r -> thunderheadeng.geometry.objs.GeomUtil.isZRotation(r, 1e-9);
			Predicate<ScaleXform> stest = s -> !theUtil.eq0(s.x, 1e-6) && !theUtil.eq0(s.y, 1e-6) && theUtil.eq(s.z, 1.0, 1e-9);
			Predicate<MirrorXform> mtest = mir -> theUtil.eq0(mir.plane.z, 1e-9);
			
			return thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.xform, ttest, mtest, rtest, stest, o -> o.isIdentity()) || thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.getMatrix(), ttest, rtest, stest);
		}
		
		public void describeRules(Set<String> rules) {
		}
		
		@Override
		public String toString() {
			return "EgressBlock.LINKED_SEARCH_GEOM_IDOF";
		}
	};
	
	/**
	 * Flags cascade: regenerating linked search geometry implies a new search model, which implies
	 * a topology update. geomChanged alone clears only the display cache; for example, (false,
	 * false, false, true) clears the linked and model caches and marks topology dirty but keeps
	 * d_cachedGeom.
	 */
	public boolean changedEvt(boolean geomChanged, boolean regenTopo, boolean regenSearchModel, boolean regenLinkedSearchGeom) {
		regenSearchModel |= regenLinkedSearchGeom;
		regenTopo |= regenSearchModel;
		
		if(regenLinkedSearchGeom) {
			d_linkedSearchGeom.clear();
		}
		
		if(regenSearchModel) {
			d_searchModel.clear();
		}
		
		if(geomChanged) {
			d_cachedGeom.clear();
		}
		
		if(regenTopo) {
			this.markTopoDirty();
		}
		
		return super.changedEvt();
	}
	
	protected void markTopoDirty() {
		changedEvt(MerlinData.TOPOLOGY);
	}
	
	@Override
	public BlockageGeom getGeom() {
		return d_cachedGeom.get(() -> {
			DisplayType dt = this.getDisplayType();
			
			List<IGeom> faces = new ArrayList<>();
			List<IGeom> edges = new ArrayList<>();
			for(Pair<IGeom, IGeom> entry : d_roomGeom.values()) {
				faces.add(entry.v1);
				edges.add(entry.v2);
			}
			List<IGeom> allRoomGeoms = new ArrayList<>(faces.size() + edges.size());
			allRoomGeoms.addAll(faces);
			allRoomGeoms.addAll(edges);
			IGeom roomGeom = thunderheadeng.geometry.objs.GeomUtil.group(allRoomGeoms);
			IGeomNode roomNode = GeomNodeUtil.newNode(roomGeom);
			
			IGeomNode searchGeom = getSearchGeom();
			
			IGeomNode cadNode = dt == DisplayType.CAD_GEOM ? getProp(CAD_GEOM).get().node : GeomNodeUtil.EMPTY_NODE;
			
			// The search child can be manipulated exactly when the user may set the search
			// geometry.
			return new BlockageGeom(roomNode, searchGeom, cadNode, this.isSearchGeomSettable());
		});
	}
	
	public IGeomNode getSearchGeom() {
		// Chooses between the user-set node and the derived prism using isSearchGeomSettable.
		return isSearchGeomSettable() ? d_setSearchGeom : getLinkedSearchGeom();
	}
	
	public IGeomNode getSetSearchGeom() {
		return d_setSearchGeom;
	}
	
	public Model getSearchModel() {
		// Locks on the soft cache. Faces are exploded from the flattened search geometry, and a
		// per-prim orientation iterator advances once per face, so the orientation elements must
		// line up with the faces one to one.
		synchronized(d_searchModel) {
			return d_searchModel.get(() -> {
				
				double edgeErr = 1e-6;
				double faceErr = 1e-6;
				MerlinData md = (MerlinData)this.getDomain();
				if(md != null) {
					edgeErr = md.simParams.edgeError;
					faceErr = md.simParams.faceError;
				}
				
				Model result = new Model();
				
				IGeomNode fgeom = getSearchGeom().flatten();
				
				assert fgeom.getNumPrims(7) == fgeom.getNumPrims(1);
				
				IElemSource<Elements.Orient> orients = fgeom.getElements(Elements.ORIENT);
				Iterator<Elements.Orient> orientIt = orients.getPerPrimIterator();
				
				List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(fgeom.getLocalGeom(), IFace.class);
				for(IFace face : faces) {
					boolean ccw = orientIt.next().isCCW();
					GeomUtil.addFaceToModel(face, ccw, result, 0, edgeErr, faceErr);
				}
				return result;
			});
		}
	}
	
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { EgressRoom.class };
	}
	
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return d_roomGeom.keySet();
	}
	
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return true;
	}
	
	@Override
	public void disconnectFrom(IEgressObj conn) {
		if(d_roomGeom.remove(conn) != null) {
			changedEvt(true, false, false, false);
		}
	}
	
	@Override
	public void connectTo(IEgressObj conn) {
		assert d_roomGeom.containsKey(conn);
	}
	
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_roomGeom);
	}
	
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Map<EgressRoom, Pair<IGeom, IGeom>> serialized = (Map<EgressRoom, Pair<IGeom, IGeom>>)ois.readObject();
		d_roomGeom = serialized;
	}
	
	@Override
	public boolean updateTopo() {
		//If there exists no domain, then a fix is automatically marked as successful.
		MerlinData md = (MerlinData)this.getDomain();
		if(md == null) {
			return true;
		}
		
		//Remove existing connections
		d_roomGeom.clear();
		
		AABox bounds = getSearchGeom().getBoundingBox(new AABox());
		
		Collection<EgressRoom> nearRooms = md.geomLocation.getLocator().find((ITest)new AABoxTest(bounds, 1e-6), EgressRoom.class, room -> room.getModificationsAllowed(), 1);
		int modelOptions = 0;
		for(EgressRoom room : nearRooms) {
			
			EgressRoom.RoomBlockageInfo blkgInfo = room.intersectBlockages(Collections.singletonList(this));
			
			EgressModelGeom geom = getModelGeom(room, blkgInfo, modelOptions);
			if(geom == null) {
				continue;
			}
			
			List<IGeom> faces = new ArrayList<>();
			List<IGeom> edges = new ArrayList<>();
			geom.getFaceGeom(faces::add);
			geom.getEdgeGeom(edges::add);
			
			d_roomGeom.put(room, new Pair<>(thunderheadeng.geometry.objs.GeomUtil.group(faces), thunderheadeng.geometry.objs.GeomUtil.group(edges)));
		}
		
		// Only the geometry cache is cleared, so getGeom rebuilds from the new map; topology is
		// not marked dirty again.
		changedEvt(true, false, false, false);
		return true;
	}
	
	/**
	 * Builds the same room piece as updateTopo, but keeps in-use edges, and hands it on as
	 * removable geometry with the room face appearance.
	 */
	public void getInfernoGeom(Consumer<InfernoGeom> geoms, IMerlinDispProps dprops, EgressRoom room, EgressRoom.RoomBlockageInfo blkgInfo) {
		EgressModelGeom geom = getModelGeom(room, blkgInfo, EgressModelGeom.KEEP_IN_USE_EDGES);
		if(geom == null)
			return;
		geoms.accept(new InfernoGeom(this, InfernoType.REMOVABLE, geom, getRoomFaceProps(dprops)));
		
	}
	
	/**
	 * A face id of -1 means the intersection has no face for this blockage, so there is nothing to
	 * build.
	 */
	protected EgressModelGeom getModelGeom(EgressRoom room, EgressRoom.RoomBlockageInfo blkgInfo, int modelOptions) {
		int faceId = blkgInfo.getFaceId(this);
		if(faceId == -1) {
			return null;
		}
		
		Model model = blkgInfo.model;
		
		Predicate<Face> faceFilter = new Predicate<Face>() {
			@Override
			public boolean test(Face o) {
				return o.partOfGroup(faceId);
			}
		};
		Predicate<Edge> edgeFilter = new Predicate<Edge>() {
			@Override
			public boolean test(Edge o) {
				// Edges in group 1 are always left out. Otherwise an edge shared by two of this
				// blockage's faces counts 2 and is dropped, while an edge between a blockage face
				// and another face counts 1 and is kept as outline.
				if(o.partOfGroup(1)) {
					return false;
				}
				
				//Only include edges bordering exactly one face of this blockage.
				int fCount = 0;
				for(Face face : o.faces) {
					
					if(face.partOfGroup(faceId)) {
						fCount++;
					}
				}
				return fCount == 1;
			}
		};
		return new EgressModelGeom(model, room.getInUseEdgeFilter(), faceFilter, edgeFilter, modelOptions);
	}
	
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		double closestDistSq = Double.MAX_VALUE;
		Point3d closestPoint = null;
		//The connections just give us an idea of where we should search; find the closest projection point
		for(Pair<IGeom, IGeom> roomGeom : d_roomGeom.values()) {
			//Only check closest projections on faces
			
			for(IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class)) {
				Point3d proj = face.project(p);
				double distSq = proj.distanceSquared(p);
				if(distSq < closestDistSq) {
					closestDistSq = distSq;
					closestPoint = proj;
				}
			}
		}
		
		return closestPoint;
	}
	
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		Pair<IGeom, IGeom> roomGeom = d_roomGeom.get(adj);
		assert roomGeom != null;
		if(roomGeom == null)
			return new Point3d();
		
		for(IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class)) {
			if(face instanceof IPolygon) {
				IPolygon poly = (IPolygon)face;
				return poly.getPoint(0, 0);
			}
			
			thunderheadeng.geometry.objs.Mesh m = face.triangulate(1e-6);
			if(m.vertices.length > 0) {
				return m.vertices[0];
			}
		}
		
		assert false;
		
		return new Point3d();
	}
	
	public void takeDepSnapshot(DepList deps) {
		// Each material in the array becomes a weak dependency. CAD geometry dependencies are
		// added only when a CAD DisplayGeom is stored.
		deps.add(DLink.WEAK, (Object[])d_props.get(MerlinData.MATERIAL));
		
		DisplayGeom dg = getProp(CAD_GEOM).orElse(null);
		if(dg != null) {
			GeomUtil.takeDepSnapshotCadGeom(deps, dg.node, dg.props);
		}
	}
	
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		pauseUpdates();
		
		IMaterial[] mats = d_props.get(MerlinData.MATERIAL);
		if(mats.length > 0) {
			assert mats.length == 1;
			if(old == mats[0]) {
				setProp(MerlinData.MATERIAL, new IMaterial[] { (IMaterial)replacement });
			}
		}
		
		DisplayGeom dg = getProp(CAD_GEOM).orElse(null);
		if(dg != null) {
			dg = GeomUtil.replaceDependency(md, old, replacement, dg.node, dg.props);
			if(dg != null) {
				setProp(CAD_GEOM, dg);
			}
		}
		
		resumeUpdates();
	}
	
	/**
	 * A prop that knows it needs to be marked up whenever it changes. Cleans up some of
	 * the code in setProperty.
	 * 
	 */
	private static class BlkgProp<T> extends IPropertySet.Prop<T> {
		/**
		 * Called by setProperty after the value is stored and the event fired, with the blockage,
		 * the previous value and the new value.
		 */
		public final TriConsumer<EgressBlockage, T, T>			markChanges;
		public BlkgProp(Object key, T defVal, TriConsumer<EgressBlockage, T, T> markChanges) {
			super(key, defVal);
			this.markChanges = markChanges;
		}
	}
	
	/**
	 * name and desc hold the localized label and the explanation for each display mode.
	 */
	public static enum DisplayType {
		//@formatter:off
		NONE(Intl.intl("None"), Intl.intl("The obstacle will not be displayed in Results.")),
		SIMPLE(Intl.intl("Simple"), Intl.intl("The obstacle will be displayed in Results as a polygon extruded up from the nav mesh.")),
		CAD_GEOM(Intl.intl("Imported"), Intl.intl("The obstacle will display imported CAD geometry in Results.")),
		
		;
		//@formatter:on
		public final String name, desc;
		DisplayType(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	/**
	 * Has no geometry of its own, only a transform and three children: room, search and CAD.
	 * setGeom reads that transform back and applies it to the stored geometry.
	 */
	public static class BlockageGeom extends AGeomNode {
		private static final long		serialVersionUID	= 1L;
		
		public final IGeomNode			room, search, cad;
		public final boolean searchGeomManipulatable;
		
		public BlockageGeom() {
			this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, false);
		}
		
		public BlockageGeom(IGeomNode roomGeom, IGeomNode searchGeom, IGeomNode cadGeom, boolean searchGeomManipulatable) {
			this(TransformUtil.IDENTITY, roomGeom, searchGeom, cadGeom, searchGeomManipulatable);
		}
		
		public BlockageGeom(ITransform xform, IGeomNode roomGeom, IGeomNode searchGeom, IGeomNode cadGeom, boolean searchGeomManipulatable) {
			super(xform, EmptyGeom.INSTANCE, Elements.newElements());
			this.room = roomGeom;
			this.search = searchGeom;
			this.cad = cadGeom;
			this.searchGeomManipulatable = searchGeomManipulatable;
		}
		
		/**
		 * Keeps the same three children under the new transform and expects no geometry of its
		 * own.
		 */
		public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements) {
			assert geom.getNumPrims(7) == 0;
			
			return new BlockageGeom(xform, room, search, cad, searchGeomManipulatable);
		}
		
		@Override
		public Collection<? extends IGeomNode> getChildren() {
			return Arrays.<IGeomNode> asList(room, search, cad);
		}
		
		/**
		 * Handles exist only while the search geometry can be manipulated. Each IGeomNode.Handle
		 * from the search child is wrapped; any other handle type is dropped.
		 */
		public Collection<? extends IHandle> generateManipHandles() {
			if(!searchGeomManipulatable) {
				return Collections.emptyList();
			}
			
			
			Collection<? extends IHandle> baseHandles = IGeomNode.generateLocalHandles(search);
			if(baseHandles.isEmpty())
				return Collections.emptyList();
			
			List<SearchGeomHandle> handles = new ArrayList<>(baseHandles.size());
			
			for(IHandle handle : baseHandles) {
				if(handle instanceof IGeomNode.Handle) {
					IGeomNode.Handle dh = (IGeomNode.Handle)handle;
					handles.add(new SearchGeomHandle(dh));
				}
			}
			return handles;
		}
		
		/**
		 * Forwards to the wrapped search handle. modify and end wrap the returned search node in a
		 * new BlockageGeom, so setGeom receives a whole blockage geometry.
		 */
		public class SearchGeomHandle implements IHandle {
			public final IGeomNode.Handle base;
			
			public SearchGeomHandle(IGeomNode.Handle base) {
				this.base = base;
			}
			
			@Override
			public boolean equals(Object obj) {
				if(obj == this)
					return true;
				if(obj == null || obj.getClass() != this.getClass())
					return false;
				
				SearchGeomHandle shan = (SearchGeomHandle)obj;
				return shan.base.equals(base);
			}
			
			@Override
			public IGeomNode getGeom() {
				return base.getGeom();
			}
			
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return base.getPickFilter();
			}
			
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				return base.getConstraint(handleLoc);
			}
			
			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
				base.begin(handleLoc, constraint);
			}
			
			@Override
			public Object modify(Point3d newLoc) throws ManipException {
				return modifySearch(base.modify(newLoc));
			}
			
			@Override
			public Object end() {
				return modifySearch(base.end());
			}
			
			/**
			 * Keeps the outer transform, room, CAD and manipulable flag, and swaps in only the
			 * edited search node.
			 */
			private BlockageGeom modifySearch(IGeomNode newSearch) {
				return new BlockageGeom(getLocalTransform(), room, newSearch, cad, searchGeomManipulatable);
			}
		}
	}
	
}
