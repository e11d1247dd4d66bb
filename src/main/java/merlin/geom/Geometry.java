package merlin.geom;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The units the model's geometry is stored in. */
public class Geometry {
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit LU = LENGTH_UNIT;
	public static final Unit ANGLE_UNIT = SI.RADIAN;

	/** The open outline through the points in order. */
	public static Path2D.Double pointsToPath(List<Point2d> points) {
		Path2D.Double path = new Path2D.Double();
		for(int m = 0; m < points.size(); m++) {
			Point2d p = points.get(m);
			if(m == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		return path;
	}
}
