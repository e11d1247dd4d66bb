/*
 * Stores a numbered 3D point and the triangles around it; the triangle array is transient, so
 * writeAdjacency and readAdjacency must save and restore it in matching order.
 */
package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements Serializable, IIdentifiable {
	
	static final long serialVersionUID = 1L;
	
	public final int id;
	public final Point3d p;
	
	/**
	 * Starts empty, but after default deserialization it is null until readAdjacency runs.
	 */
	public transient Tri[] t = new Tri[0];
	
	public Vertex(int id, Point3d p) {
		this.id = id;
		this.p = p;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	public void setAdjacency(Tri[] t) {
		this.t = t;
	}
	
	private WingedEdgeUse eu(WingedEdgeUse eu) {
		return eu.n1() == this ? eu : null;
	}
	
	public void writeAdjacency(ObjectOutputStream oos) throws IOException {
		oos.writeObject(t);
	}
	
	public void readAdjacency(ObjectInputStream in) throws IOException, ClassNotFoundException {
		t = (Tri[])in.readObject();
	}
	
	@Override
	public String toString() {
		return super.toString() + ": " + p.toString();
	}
}
