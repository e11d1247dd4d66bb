/* Stand-in for the maker's library class thunderheadeng.util.MutableInt (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** An int that lambdas and callees can change. */
public class MutableInt {
    public int val;

    public void set(int v) {
        val = v;
    }

    /** Adds one, then returns the value. */
    public int preInc() {
        return ++val;
    }

    /** Returns the value, then adds one. */
    public int postInc() {
        return val++;
    }
}
