/*
 * Implements the debug property store as a no-op: setters and resetDbg discard their input, and
 * getters report nothing set, returning null, 0, false or the caller's default. Every occupant
 * gets the same shared NullOccProps, which likewise drops writes and returns null.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;

/**
 * Instance of Property storage which does not allow storage.
 */
public class NullProps implements IProps {
	private static final long serialVersionUID = 1L;

	/**
	 * One stateless instance serves every occupant, since it holds no data.
	 */
	public static final NullOccProps OCC_INSTANCE = new NullOccProps();
	
	@Override
	public boolean isNull() { return true; }
	
	@Override
	public IOccDbgProps getProps(Occupant occ) {
		return OCC_INSTANCE;
	}

	@Override public Boolean getDbgBool(Occupant occ, String prop) { return null; }
	/**
	 * A primitive return cannot be null, so an unset double reads as 0.
	 */
	@Override public double getDbgDouble(Occupant occ, String prop) { return 0; }
	@Override public Integer getDbgInt(Occupant occ, String prop) { return null; }
	/**
	 * Hands back defValue so callers fall through to their own fallback.
	 */
	@Override public int getDbgInt(Occupant occ, String prop, int defValue) { return defValue; }
	@Override public Point3d getDbgP3D(Occupant occ, String prop) { return null; }
	@Override public Vector3d getDbgV3D(Occupant occ, String prop) { return null; }
	@Override public Serializable getDbgObj(Occupant occ, String prop) { return null; }
	@Override public boolean isDbgDefined(Occupant occ, String prop) { return false; }
	@Override public void resetDbg(Occupant occ) { }
	@Override public void setDbg(Occupant occ, String prop, Serializable val) { }
	@Override public void setDbgFunc(Occupant occ, String prop, Supplier<Serializable> valFunc) {}
	
	/**
	 * Occupant-level counterpart: isDefined is always false and get always null, whatever property
	 * is asked for.
	 */
	public static final class NullOccProps implements IOccDbgProps {
		@Override
		public boolean isNull() { return true; }
		@Override public <T> void set(IPropertySet.Prop<T> prop, T val) { }
		@Override public <T> boolean isDefined(IPropertySet.Prop<T> prop) { return false; }
		@Override public <T> void remove(IPropertySet.Prop<T> prop) { }
		@Override public <T> T get(IPropertySet.Prop<T> prop) { return null; }
		@Override public <T extends Serializable> void setFromFunc(IPropertySet.Prop<T> prop, Supplier<T> getValue) { }
	}
}
