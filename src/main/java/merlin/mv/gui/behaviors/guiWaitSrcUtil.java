/*
 * Formats a wait-until source by testing, one after another, the three source kinds it knows, and
 * formats each time with guiCurveUtil.format. The verbose flag only switches to a localized
 * template that names the kind.
 */
package merlin.mv.gui.behaviors;

import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.guiCurveUtil;

/** Text of the times a wait-until action waits for. */
public class guiWaitSrcUtil {
	/** verbose: with the kind of time source ("time", "times", "interval"). */
	public static String format(IWaitUntilSrc src, boolean verbose) {
		if (src instanceof IWaitUntilSrc.SimpleWaitUntilSrc) {
			String t = guiCurveUtil.format(((IWaitUntilSrc.SimpleWaitUntilSrc) src).d_waitTime);
			return verbose ? String.format(Intl.intl("Time: %s"), t) : t;
		}
		if (src instanceof IWaitUntilSrc.ListedWaitUntilSrc) {
			// The listed times are joined with ", ", so three times read "a, b, c" and an empty
			// list gives an empty string.
			String t = ((IWaitUntilSrc.ListedWaitUntilSrc) src).d_goTimes.stream().map(guiCurveUtil::format).collect(Collectors.joining(", "));
			return verbose ? String.format(Intl.intl("Times: %s"), t) : t;
		}
		if (src instanceof IWaitUntilSrc.CycledWaitUntilSrc) {
			IWaitUntilSrc.CycledWaitUntilSrc c = (IWaitUntilSrc.CycledWaitUntilSrc) src;
			// The same two values fill either template: the first time, then the interval.
			return String.format(verbose ? Intl.intl("Interval: first at %s, then every %s") : Intl.intl("%s, every %s"),
					guiCurveUtil.format(c.d_initialTime), guiCurveUtil.format(c.d_intervalTime));
		}
		// Any other kind falls back to its toString; a null source gives "null", since no
		// instanceof test matches null.
		return String.valueOf(src);
	}
}
