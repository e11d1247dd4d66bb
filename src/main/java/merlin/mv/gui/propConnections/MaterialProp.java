/*
 * Reads and assigns the material of composite elements through the generic property action base.
 * The public get and set first narrow the element collection with
 * CompElementActions.flattenToLocallyDefined for the material property, then hand it to the base
 * class. The per-object overrides turn each element's material array into one value, or replace it
 * with a one-element array. Setting a material can also rebuild an imported geometry's texture
 * coordinates, so saveState records undo entries for both the display properties and the geometry.
 */
package merlin.mv.gui.propConnections;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IMaterial;

/** Property that handles material assignments */
public class MaterialProp
	extends CompElementActions.DefProp<ICompElement,IMaterial>
{
	public MaterialProp()
	{
		super(MerlinData.MATERIAL);
	}

	/**
	 * Override get to flatten the input collection to include only locally-defined objects
	 */
	@Override
	public Object get(MerlinData data, Collection<? extends ICompElement> objs)
	{
		return super.get(data, CompElementActions.flattenToLocallyDefined(getProp(), objs));
	}
	
	/** Handles the "multiple materials for a single geom" case when there are many
	 * materials but only one is actually assigned */
	private IMaterial[] getMats(MerlinData data, Object prop, ICompElement obj)
	{
		IMaterial[] mats = obj.getProperty(prop);
		
		// For example, [A, A, A] accepted by MerlinUtil.isUniform becomes [A], so get reports A
		// rather than NON_UNIFORM; a one-element or empty array passes through unchanged.
		if (mats.length > 1 && MerlinUtil.isUniform(mats))
			mats = new IMaterial[] { mats[0] };
		
		return mats;
	}
	
	@Override
    protected Object get(MerlinData data, Object prop, ICompElement obj)
    {
        IMaterial[] mats = getMats(data, prop, obj);
		
		if (mats.length == 0)
			return null;
		else if (mats.length == 1)
			return mats[0];
		else
			return ICompElement.NON_UNIFORM;
    }

	@Override
	public void set(MerlinData data, Collection<? extends ICompElement> objs, IMaterial newVal)
	{
		super.set(data, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
	}

    @Override
    protected void set(MerlinData data, Object prop, ICompElement obj, IMaterial newVal)
    {
		IMaterial[] oldMats = getMats(data, prop, obj);
		
		// This is an identity check: reassigning the same single material instance leaves both the
		// geometry and the material untouched.
		if (oldMats.length == 1 && oldMats[0] == newVal)
			return;

		// Possible texCoord change: Finalize to take this into account
		if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM))
		{
			IGeomNode newGeom = obj.getProperty(ImportedGeom.PROP_GEOM);
			// Texture coordinates are requested only when the new material has a texture; a null
			// material counts as untextured.
			newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
			obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
		}
		
		// The whole array is replaced, so an element that had several different materials ends
		// with exactly one, and a null newVal is stored as a one-element array holding null.
		obj.setProperty(prop, new IMaterial[] { newVal });
    }

    private static boolean needsTexCoords(IMaterial mat)
    {
    	if (mat == null)
    		return false;

    	return mat.getAttributes().hasTexture();
    }
    
    @Override
    protected void saveState(
		MerlinData data,
		Object prop,
		Collection<? extends ICompElement> objs,
		IMaterial newVal)
    {
    	Undo.insertUndoEntry_propRestore(data, objs, ImportedGeom.PROP_DISPLAY_PROPS);
    	Undo.insertUndoEntry_propRestore(data, objs, ImportedGeom.PROP_GEOM);
    }
}
