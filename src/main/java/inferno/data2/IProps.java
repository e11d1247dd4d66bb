/*
 * Describes a store of debug values kept per occupant and keyed by property name, with typed
 * getters over Serializable values. A value is set directly or through a Supplier, and isNull lets
 * callers spot an implementation that keeps nothing, such as NullProps.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IProps extends Serializable {
	boolean isNull();
	
	IOccDbgProps getProps(Occupant occ);
	
	void setDbgFunc(Occupant occ, String prop, Supplier<Serializable> getVal);
	void setDbg(Occupant occ, String prop, Serializable val);
	
	boolean isDbgDefined(Occupant occ, String prop);
	
	Vector3d getDbgV3D(Occupant occ, String prop);
	Point3d getDbgP3D(Occupant occ, String prop);
	
	double getDbgDouble(Occupant occ, String prop);
	Integer getDbgInt(Occupant occ, String prop);
	int getDbgInt(Occupant occ, String prop, int defValue);
	
	Boolean getDbgBool(Occupant occ, String prop);
	
	Serializable getDbgObj(Occupant occ, String prop);
	
	void resetDbg(Occupant occ);
}
