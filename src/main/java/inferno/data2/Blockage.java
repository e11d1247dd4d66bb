package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Color4f;

/** An obstacle over some mesh tris that, while active, changes how fast occupants move there (or stops them). */
public class Blockage implements Serializable {

	static final long serialVersionUID = 1L;

	/** how the obstacle is shown in results (same order as the editor's) */
	public enum DisplayType {
		NONE("none"),
		SIMPLE("simple"),
		CAD_GEOM("cad_geom");

		public final String name;

		DisplayType(String name) {
			this.name = name;
		}
	}

	public final int id;
	public final String name;
	/** ids of the tris covered */
	public final int[] tris;
	public final DisplayType displayType;
	public final Material material;
	public final Color4f color;
	public final long cadGeomId;

	private boolean d_active;
	private SpeedModifier d_speedMod = SpeedModifier.IDENTITY;

	public Blockage(int id, String name, int[] tris, DisplayType displayType, Material material, Color4f color, long cadGeomId) {
		this.id = id;
		this.name = name;
		this.tris = tris;
		this.displayType = displayType;
		this.material = material;
		this.color = color;
		this.cadGeomId = cadGeomId;
	}

	public boolean isActive() {
		return d_active;
	}

	public void setActive(boolean active) {
		d_active = active;
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedMod;
	}

	public void setSpeedModifier(SpeedModifier mod) {
		d_speedMod = mod;
	}

	@Override
	public String toString() {
		return name;
	}
}
