/*
 * Holds an imported geometry node, its display properties and a visibility flag, and exposes each
 * through typed getters and setters and through the generic property keys. The generic setProperty
 * routes to the typed setters, so both paths send the same change event, and restoreFrom copies
 * another ImportedGeom's fields back through those setters with updates paused.
 */
package merlin.data;

import java.util.Set;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Imported CAD geometry shown in the model (for reference, to draw rooms on). */
public class ImportedGeom extends NamedMerlinObj implements ICompElement, IDisplayableGeomSrc {
	private static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<IGeomNode> PROP_GEOM = new IPropertySet.Prop<>("ImportedGeom.GEOM", GeomNodeUtil.EMPTY_NODE);
	public static final IPropertySet.Prop<IPropsSrc> PROP_DISPLAY_PROPS = new IPropertySet.Prop<>("ImportedGeom.DISPLAY_PROPS", DisplayGeom.EMPTY.props);
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.VISIBILITY, PROP_GEOM, PROP_DISPLAY_PROPS });

	/**
	 * Starts as the empty node with empty display properties, so a new object draws nothing until
	 * setGeom is called.
	 */
	private IGeomNode d_geom = GeomNodeUtil.EMPTY_NODE;
	private IPropsSrc d_props = DisplayGeom.EMPTY.props;
	private boolean d_visible = true;

	public ImportedGeom(String name) {
		super(name);
	}

	public IGeomNode getGeom() {
		return d_geom;
	}

	/**
	 * Sends PROP_GEOM on every call, even when the same node is set again, unlike setVisible,
	 * which skips unchanged values.
	 */
	public void setGeom(IGeomNode geom) {
		d_geom = geom;
		changedEvt(PROP_GEOM);
	}

	public IPropsSrc getDisplayProps() {
		return d_props;
	}

	public void setDisplayProps(IPropsSrc props) {
		d_props = props;
		changedEvt(PROP_DISPLAY_PROPS);
	}

	/**
	 * Builds a new DisplayGeom from the stored node and properties on each call; the props
	 * argument is not read.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(d_geom, d_props);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	/**
	 * Keys are matched by identity, so callers must pass these constant objects; any other key
	 * goes to the superclass.
	 */
	@Override
	public Object getProperty(Object property) {
		if (property == PROP_GEOM)
			return d_geom;
		if (property == PROP_DISPLAY_PROPS)
			return d_props;
		if (property == MerlinData.VISIBILITY)
			return d_visible;
		return super.getProperty(property);
	}

	/**
	 * The value is cast to the key's type, so a value of the wrong type throws ClassCastException,
	 * and a null visibility throws on unboxing.
	 */
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_GEOM)
			setGeom((IGeomNode) value);
		else if (property == PROP_DISPLAY_PROPS)
			setDisplayProps((IPropsSrc) value);
		else if (property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else
			super.setProperty(property, value);
	}

	/**
	 * Objects of other classes are ignored. Each of the three setters sends its own event; they
	 * run between pauseUpdates and resumeUpdates, a pair that must stay balanced.
	 */
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ImportedGeom))
			return;
		pauseUpdates();
		super.restoreFrom(obj);
		setGeom(((ImportedGeom) obj).d_geom);
		setDisplayProps(((ImportedGeom) obj).d_props);
		setVisible(((ImportedGeom) obj).d_visible);
		resumeUpdates();
	}
}
