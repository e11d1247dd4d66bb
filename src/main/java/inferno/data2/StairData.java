package inferno.data2;

import java.io.Serializable;

/** Step geometry of a stair node. */
public class StairData implements Serializable {

	static final long serialVersionUID = 1L;

	public final double rise;
	public final double tread;
	/** rise over tread */
	public final double slope;

	public StairData(double rise, double tread) {
		this.rise = rise;
		this.tread = tread;
		// A zero tread gives slope 0 instead of a division by zero; e.g. rise 0.18 over tread 0.28
		// is about 0.64.
		this.slope = tread == 0 ? 0 : rise / tread;
	}
}
