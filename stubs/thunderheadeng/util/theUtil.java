/*
 * Stand-in for the maker's library class thunderheadeng.util.theUtil (not available):
 * only the members this project calls, written from their callers.
 */
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import thunderheadeng.util.stat.IUrn;

public final class theUtil {

    private theUtil() {
    }

    /**
     * Parses a number as printed by this program in any locale: surrounding white space is ignored and a
     * decimal comma is read as a decimal point.
     */
    public static double parseDoubleRobust(String s) {
        String t = s.trim();
        if (t.indexOf('.') < 0)
            t = t.replace(',', '.');
        return Double.parseDouble(t);
    }

    // ---- tolerant comparisons: tol is the absolute tolerance

    public static boolean eq(double a, double b, double tol) {
        return Math.abs(a - b) <= tol;
    }

    public static boolean eq0(double a, double tol) {
        return Math.abs(a) <= tol;
    }

    public static boolean gt(double a, double b, double tol) {
        return a > b + tol;
    }

    public static boolean ge(double a, double b, double tol) {
        return a >= b - tol;
    }

    public static boolean lt(double a, double b, double tol) {
        return a < b - tol;
    }

    public static boolean le(double a, double b, double tol) {
        return a <= b + tol;
    }

    public static boolean gt0(double a, double tol) {
        return a > tol;
    }

    public static boolean ge0(double a, double tol) {
        return a >= -tol;
    }

    public static boolean lt0(double a, double tol) {
        return a < -tol;
    }

    public static boolean le0(double a, double tol) {
        return a <= tol;
    }

    /** 0 when a and b are within tol, else the sign of a - b. */
    public static int compare(double a, double b, double tol) {
        return eq(a, b, tol) ? 0 : (a < b ? -1 : 1);
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** True when options has any of the mask's bits. */
    public static boolean testAny(int options, int mask) {
        return (options & mask) != 0;
    }

    /** The system property of that name read as a double, or defVal when it is not set. */
    public static double getSystemDouble(String name, double defVal) {
        String s = System.getProperty(name);
        return s == null ? defVal : parseDoubleRobust(s);
    }

    // ---- collections

    /** The members of a collection that passed a filter, copied in the collection's order. */
    private static final class Filtered<T> extends AbstractSet<T> implements IFilteredCollection<T> {
        private final ArrayList<T> d_items = new ArrayList<>();

        @Override
        public Iterator<T> iterator() {
            return d_items.iterator();
        }

        @Override
        public int size() {
            return d_items.size();
        }
    }

    public static <T> IFilteredCollection<T> filter(Collection<? extends T> c, Predicate<? super T> filter) {
        Filtered<T> out = new Filtered<>();
        for (T t : c)
            if (filter.test(t))
                out.d_items.add(t);
        return out;
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<? extends T> type) {
        Filtered<T> out = new Filtered<>();
        for (Object o : c)
            if (type.isInstance(o))
                out.d_items.add(type.cast(o));
        return out;
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> type, Predicate<? super T> filter) {
        Filtered<T> out = new Filtered<>();
        for (Object o : c)
            if (type.isInstance(o) && filter.test(type.cast(o)))
                out.d_items.add(type.cast(o));
        return out;
    }

    public static <T, R> List<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
        List<R> out = new ArrayList<>(c.size());
        for (T t : c)
            out.add(f.apply(t));
        return out;
    }

    public static <T, R> List<R> flatMap(Collection<? extends T> c, Function<? super T, ? extends Collection<? extends R>> f) {
        List<R> out = new ArrayList<>();
        for (T t : c)
            out.addAll(f.apply(t));
        return out;
    }

    /** A new list of the items in reverse order. */
    public static <T> List<T> reverse(List<T> list) {
        List<T> out = new ArrayList<>(list.size());
        for (int i = list.size() - 1; i >= 0; i--)
            out.add(list.get(i));
        return out;
    }

    /** True when every item is "equal" to the first one. */
    public static <T> boolean isUniform(Collection<? extends T> c, BiPredicate<? super T, ? super T> eq) {
        Iterator<? extends T> it = c.iterator();
        if (!it.hasNext())
            return true;
        T first = it.next();
        while (it.hasNext())
            if (!eq.test(first, it.next()))
                return false;
        return true;
    }

    public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
        @SuppressWarnings("unchecked")
        T[] a = (T[]) Array.newInstance(type, c.size());
        return c.toArray(a);
    }

    /** An array whose component type is the most derived class shared by all items (Object for none). */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c) {
        Class<?> type = null;
        for (T t : c) {
            if (type == null)
                type = t.getClass();
            while (!type.isInstance(t))
                type = type.getSuperclass();
        }
        return toArray(c, (Class<T>) (type == null ? Object.class : type));
    }

    public static int[] toIntArray(Collection<Integer> c) {
        return c.stream().mapToInt(Integer::intValue).toArray();
    }

    public static double[] toDoubleArray(Collection<Double> c) {
        return c.stream().mapToDouble(Double::doubleValue).toArray();
    }

    // ---- equality of surrogates

    public static int hashCode(Object o) {
        return o instanceof Object[] ? Arrays.deepHashCode((Object[]) o) : Objects.hashCode(o);
    }

    public static boolean equal(Object a, Object b) {
        return equal(a, b, new HashSet<>());
    }

    /**
     * Content equality: surrogates through surrogateEquals / cyclicEquals (a pair already being compared counts
     * as equal, which ends cycles), collections, maps and urns member by member, anything else through equals.
     */
    public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof ICyclicSurrogate) {
            if (!comparedSet.add(new UnorderedPair<>(a, b)))
                return true;
            return ((ICyclicSurrogate) a).cyclicEquals(b, comparedSet);
        }
        if (a instanceof ISurrogate)
            return ((ISurrogate) a).surrogateEquals(b);
        if (a instanceof List && b instanceof List)
            return surrogateListsEqual((List<?>) a, (List<?>) b, comparedSet);
        if (a instanceof Collection && b instanceof Collection)
            return surrogateSetsEqual((Collection<?>) a, (Collection<?>) b, comparedSet);
        if (a instanceof IUrn && b instanceof IUrn)
            return mapsEqual(((IUrn<?>) a).getWeights(), ((IUrn<?>) b).getWeights(), comparedSet);
        if (a instanceof Map && b instanceof Map)
            return mapsEqual((Map<?, ?>) a, (Map<?, ?>) b, comparedSet);
        return a.equals(b);
    }

    private static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a.size() != b.size())
            return false;
        for (Map.Entry<?, ?> ea : a.entrySet()) {
            boolean found = false;
            for (Map.Entry<?, ?> eb : b.entrySet())
                if (equal(ea.getKey(), eb.getKey(), comparedSet) && equal(ea.getValue(), eb.getValue(), comparedSet)) {
                    found = true;
                    break;
                }
            if (!found)
                return false;
        }
        return true;
    }

    public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b) {
        return surrogateSetsEqual(a, b, new HashSet<>());
    }

    /** Same size and every member of a has an equal member in b. */
    public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        outer: for (Object oa : a) {
            for (Object ob : b)
                if (equal(oa, ob, comparedSet))
                    continue outer;
            return false;
        }
        return true;
    }

    public static boolean surrogateListsEqual(List<?> a, List<?> b) {
        return surrogateListsEqual(a, b, new HashSet<>());
    }

    private static boolean surrogateListsEqual(List<?> a, List<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++)
            if (!equal(a.get(i), b.get(i), comparedSet))
                return false;
        return true;
    }

    // ---- misc

    /** A seed for a new random stream drawn from the given one. */
    public static long randomSeed(Random rnd) {
        return rnd.nextLong();
    }

    /** Colour component in [0, 1] to an unsigned byte. */
    public static byte toCCb(double c) {
        return (byte) Math.round(Math.max(0, Math.min(1, c)) * 255);
    }

    /** Unsigned byte colour component to [0, 1]. */
    public static float toCCf(byte c) {
        return (c & 0xFF) / 255f;
    }

    public static Color newRandomColor() {
        Random r = ThreadLocalRandom.current();
        return Color.getHSBColor(r.nextFloat(), 0.5f + 0.5f * r.nextFloat(), 0.5f + 0.5f * r.nextFloat());
    }

    public static Color newRandomLightColor() {
        Random r = ThreadLocalRandom.current();
        return Color.getHSBColor(r.nextFloat(), 0.2f + 0.3f * r.nextFloat(), 0.85f + 0.15f * r.nextFloat());
    }

    /** Sets a final instance field by reflection (used after deserialization or cloning). */
    public static void assignFinalField(Object obj, Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
