/*
 * Stores each occupant's debug values in a synchronized map kept on the occupant itself and
 * created on first use, keyed by a property's key as a string. Every read and write goes through
 * values(), so the typed view from getProps and the string-keyed setDbg calls share one set of
 * entries. A value stored as a Supplier is kept as the function and called on each read by
 * getDbgObj, so the typed getters see its current result.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;

/**
 * Records the debug values of the occupants while debugging (see KB.isDebugging), each occupant's in its own
 * dbgProps map. A value given as a function is computed when it is read.
 */
public class DbgProps implements IProps {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isNull() {
		return false;
	}

	private static Map<String, Object> values(Occupant occ) {
		// Locking the occupant makes the null check and the creation one step, so two threads
		// cannot each install their own map and lose entries.
		synchronized (occ) {
			if (occ.dbgProps == null)
				occ.dbgProps = Collections.synchronizedMap(new HashMap<>());
			return occ.dbgProps;
		}
	}

	@Override
	public IOccDbgProps getProps(Occupant occ) {
		return new IOccDbgProps() {
			@Override
			public boolean isNull() {
				return false;
			}

			@Override
			public <T> void set(IPropertySet.Prop<T> prop, T val) {
				// The key is String.valueOf(prop.key), the same string form setDbg and getDbgObj
				// use, so a value set here can be read there.
				values(occ).put(String.valueOf(prop.key), val);
			}

			@Override
			public <T extends Serializable> void setFromFunc(IPropertySet.Prop<T> prop, Supplier<T> getValue) {
				values(occ).put(String.valueOf(prop.key), getValue);
			}

			@Override
			public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
				return isDbgDefined(occ, String.valueOf(prop.key));
			}

			@Override
			public <T> void remove(IPropertySet.Prop<T> prop) {
				values(occ).remove(String.valueOf(prop.key));
			}

			@Override
			@SuppressWarnings("unchecked")
			public <T> T get(IPropertySet.Prop<T> prop) {
				// An undefined property yields its default rather than null; a defined one goes
				// through getDbgObj, so a stored supplier is evaluated.
				return isDefined(prop) ? (T) getDbgObj(occ, String.valueOf(prop.key)) : prop.defVal;
			}
		};
	}

	@Override
	public void setDbgFunc(Occupant occ, String prop, Supplier<Serializable> getVal) {
		values(occ).put(prop, getVal);
	}

	@Override
	public void setDbg(Occupant occ, String prop, Serializable val) {
		values(occ).put(prop, val);
	}

	@Override
	public boolean isDbgDefined(Occupant occ, String prop) {
		return values(occ).containsKey(prop);
	}

	@Override
	public Serializable getDbgObj(Occupant occ, String prop) {
		Object val = values(occ).get(prop);
		// A supplier is called again on every read, nothing is cached; a missing key gives null,
		// and a non-Serializable result fails this cast.
		return (Serializable) (val instanceof Supplier ? ((Supplier<?>) val).get() : val);
	}

	@Override
	public Vector3d getDbgV3D(Occupant occ, String prop) {
		return (Vector3d) getDbgObj(occ, prop);
	}

	@Override
	public Point3d getDbgP3D(Occupant occ, String prop) {
		return (Point3d) getDbgObj(occ, prop);
	}

	@Override
	public double getDbgDouble(Occupant occ, String prop) {
		Serializable v = getDbgObj(occ, prop);
		// A missing key (null) or a non-numeric value gives NaN.
		return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
	}

	@Override
	public Integer getDbgInt(Occupant occ, String prop) {
		Serializable v = getDbgObj(occ, prop);
		// Missing or non-numeric values give null, which the three-argument overload replaces with
		// its default.
		return v instanceof Number ? ((Number) v).intValue() : null;
	}

	@Override
	public int getDbgInt(Occupant occ, String prop, int defValue) {
		Integer v = getDbgInt(occ, prop);
		return v != null ? v : defValue;
	}

	@Override
	public Boolean getDbgBool(Occupant occ, String prop) {
		return (Boolean) getDbgObj(occ, prop);
	}

	@Override
	public void resetDbg(Occupant occ) {
		// Empties the map but leaves it in place on the occupant.
		values(occ).clear();
	}
}
