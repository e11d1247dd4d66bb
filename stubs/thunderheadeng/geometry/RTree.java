/* Stand-in for the maker's library class thunderheadeng.geometry.RTree (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree (Guttman, quadratic split) of objects by their axis-aligned bounds; each object is held once.
 * A search tests node bounds against the region: outside nodes are skipped, the objects under an inside node are
 * marked INSIDE without further tests, the others are marked with the result of testing their own bounds.
 */
public class RTree<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int MAX_KIDS = 8, MIN_KIDS = 3;

    private static final class Entry<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        final AABox box;
        final T obj;
        Node leaf;

        Entry(AABox box, T obj) {
            this.box = box;
            this.obj = obj;
        }
    }

    private static final class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        final boolean leaf;
        final List<Object> kids = new ArrayList<>(MAX_KIDS + 1); // Nodes, or Entries in a leaf
        final AABox box = new AABox();
        Node parent;

        Node(boolean leaf) {
            this.leaf = leaf;
        }

        void refit() {
            box.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            for (Object k : kids) box.add(boxOf(k));
        }
    }

    private Node d_root;
    private final Map<T, Entry<T>> d_entries = new HashMap<>();

    public RTree() {
    }

    /** Adds obj with these bounds (replacing its earlier bounds if it is already held). */
    public void insert(AABox bounds, T obj) {
        remove(obj);
        Entry<T> e = new Entry<>(new AABox(bounds), obj);
        d_entries.put(obj, e);
        insertEntry(e);
    }

    public void remove(T obj) {
        Entry<T> e = d_entries.remove(obj);
        if (e == null) return;
        Node n = e.leaf;
        n.kids.remove(e);
        List<Entry<?>> orphans = new ArrayList<>();
        while (n != d_root) {
            Node p = n.parent;
            if (n.kids.size() < MIN_KIDS) {
                p.kids.remove(n);
                collect(n, orphans);
            } else {
                n.refit();
            }
            n = p;
        }
        d_root.refit();
        while (!d_root.leaf && d_root.kids.size() == 1) {
            d_root = (Node) d_root.kids.get(0);
            d_root.parent = null;
        }
        if (d_root.kids.isEmpty()) d_root = null;
        for (Entry<?> o : orphans) insertEntry(o);
    }

    public void clear() {
        d_root = null;
        d_entries.clear();
    }

    public boolean isEmpty() {
        return d_entries.isEmpty();
    }

    /** The bounds obj was inserted with, or null if it is not held. */
    public AABox getBounds(T obj) {
        Entry<T> e = d_entries.get(obj);
        return e == null ? null : new AABox(e.box);
    }

    public void find(ITest<AABox> test, IResult<? super T> result) {
        if (d_root != null) find(d_root, test, result);
    }

    @SuppressWarnings("unchecked")
    private void find(Node n, ITest<AABox> test, IResult<? super T> result) {
        for (Object k : n.kids) {
            Containment c = test.test(boxOf(k));
            if (c == Containment.OUTSIDE) continue;
            if (n.leaf) result.mark(((Entry<T>) k).obj, c);
            else if (c == Containment.INSIDE) markAll((Node) k, result);
            else find((Node) k, test, result);
        }
    }

    @SuppressWarnings("unchecked")
    private void markAll(Node n, IResult<? super T> result) {
        for (Object k : n.kids) {
            if (n.leaf) result.mark(((Entry<T>) k).obj, Containment.INSIDE);
            else markAll((Node) k, result);
        }
    }

    private static void collect(Node n, List<Entry<?>> out) {
        for (Object k : n.kids) {
            if (n.leaf) out.add((Entry<?>) k);
            else collect((Node) k, out);
        }
    }

    private void insertEntry(Entry<?> e) {
        if (d_root == null) d_root = new Node(true);
        Node n = d_root;
        while (!n.leaf) {
            Node best = null;
            double bestGrow = 0, bestSize = 0;
            for (Object k : n.kids) {
                Node kn = (Node) k;
                double size = measure(kn.box), grow = measure(union(kn.box, e.box)) - size;
                if (best == null || grow < bestGrow || grow == bestGrow && size < bestSize) {
                    best = kn;
                    bestGrow = grow;
                    bestSize = size;
                }
            }
            n = best;
        }
        addKid(n, e);
        for (Node p = e.leaf; p != null; p = p.parent) p.refit();
    }

    private void addKid(Node n, Object kid) {
        n.kids.add(kid);
        setParent(kid, n);
        if (n.kids.size() <= MAX_KIDS) return;
        Node m = split(n);
        if (n.parent == null) {
            d_root = new Node(false);
            d_root.kids.add(n);
            d_root.kids.add(m);
            n.parent = m.parent = d_root;
            d_root.refit();
        } else {
            addKid(n.parent, m);
        }
    }

    /** Quadratic split: moves about half of n's kids to a new sibling, which it returns. */
    private static Node split(Node n) {
        List<Object> rest = new ArrayList<>(n.kids);
        n.kids.clear();
        Node m = new Node(n.leaf);
        int s1 = 0, s2 = 1;
        double worst = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < rest.size(); i++) {
            for (int j = i + 1; j < rest.size(); j++) {
                AABox bi = boxOf(rest.get(i)), bj = boxOf(rest.get(j));
                double waste = measure(union(bi, bj)) - measure(bi) - measure(bj);
                if (waste > worst) {
                    worst = waste;
                    s1 = i;
                    s2 = j;
                }
            }
        }
        Object k2 = rest.remove(s2), k1 = rest.remove(s1);
        n.kids.add(k1);
        m.kids.add(k2);
        AABox b1 = new AABox(boxOf(k1)), b2 = new AABox(boxOf(k2));
        while (!rest.isEmpty()) {
            Object k = rest.remove(rest.size() - 1);
            boolean toFirst;
            if (n.kids.size() + rest.size() + 1 <= MIN_KIDS) toFirst = true;
            else if (m.kids.size() + rest.size() + 1 <= MIN_KIDS) toFirst = false;
            else {
                AABox bk = boxOf(k);
                double g1 = measure(union(b1, bk)) - measure(b1), g2 = measure(union(b2, bk)) - measure(b2);
                toFirst = g1 < g2 || g1 == g2 && n.kids.size() <= m.kids.size();
            }
            (toFirst ? n : m).kids.add(k);
            (toFirst ? b1 : b2).add(boxOf(k));
        }
        for (Object k : n.kids) setParent(k, n);
        for (Object k : m.kids) setParent(k, m);
        n.refit();
        m.refit();
        return m;
    }

    private static void setParent(Object kid, Node n) {
        if (kid instanceof Node) ((Node) kid).parent = n;
        else ((Entry<?>) kid).leaf = n;
    }

    private static AABox boxOf(Object kid) {
        return kid instanceof Node ? ((Node) kid).box : ((Entry<?>) kid).box;
    }

    private static AABox union(AABox a, AABox b) {
        AABox u = new AABox(a);
        u.add(b);
        return u;
    }

    /** Box size for choosing where objects go; padded so flat boxes still compare. */
    private static double measure(AABox b) {
        final double pad = 0.01;
        return (b.getMaxX() - b.getMinX() + pad) * (b.getMaxY() - b.getMinY() + pad) * (b.getMaxZ() - b.getMinZ() + pad);
    }
}
