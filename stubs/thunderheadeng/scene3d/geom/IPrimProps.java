/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IPrimProps (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

/** How one displayed primitive (face, edge or vertex) looks. Equal when all settings are equal. */
public interface IPrimProps extends java.io.Serializable {
    /** Solid line stipple. */
    int DEF_STIPPLE = Edge.makeStipple(1, (short) 0xffff);

    Color getColor();

    /** The face material (null for none, and for edges and vertices). */
    IMaterial getMaterial();

    final class Face implements IPrimProps {
        public final Color color;
        public final IMaterial material;
        public final int options;

        public Face(Color color, IMaterial material, int options) {
            this.color = color;
            this.material = material;
            this.options = options;
        }

        @Override
        public Color getColor() { return color; }

        @Override
        public IMaterial getMaterial() { return material; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Face && Objects.equals(color, ((Face) o).color) && Objects.equals(material, ((Face) o).material)
                && options == ((Face) o).options;
        }

        @Override
        public int hashCode() { return Objects.hash(color, material, options); }
    }

    final class Edge implements IPrimProps {
        public final Color color;
        public final double width;
        public final int stipple;
        public final int options;

        public Edge(Color color, double width, int stipple, int options) {
            this.color = color;
            this.width = width;
            this.stipple = stipple;
            this.options = options;
        }

        /** Line stipple as in OpenGL glLineStipple: repeat factor in the high 16 bits, bit pattern in the low 16. */
        public static int makeStipple(int factor, short pattern) {
            return factor << 16 | pattern & 0xffff;
        }

        @Override
        public Color getColor() { return color; }

        @Override
        public IMaterial getMaterial() { return null; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Edge && Objects.equals(color, ((Edge) o).color) && width == ((Edge) o).width
                && stipple == ((Edge) o).stipple && options == ((Edge) o).options;
        }

        @Override
        public int hashCode() { return Objects.hash(color, width, stipple, options); }
    }

    final class Vertex implements IPrimProps {
        public final Color color;
        public final double size;

        public Vertex(Color color, double size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public Color getColor() { return color; }

        @Override
        public IMaterial getMaterial() { return null; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Vertex && Objects.equals(color, ((Vertex) o).color) && size == ((Vertex) o).size;
        }

        @Override
        public int hashCode() { return Objects.hash(color, size); }
    }
}
