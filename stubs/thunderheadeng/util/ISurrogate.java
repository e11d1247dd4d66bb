/* Stand-in for the maker's library interface thunderheadeng.util.ISurrogate (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** An object that can say whether another one stands for the same thing (content equality, see theUtil.equal). */
public interface ISurrogate {
    boolean surrogateEquals(Object o);
}
