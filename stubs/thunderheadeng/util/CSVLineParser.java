/* Stand-in for the maker's library class thunderheadeng.util.CSVLineParser (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Splits a line into tokens. Runs of delimiter characters separate tokens. Quotes are given as open/close pairs
 * ("\"\"()"), or as single characters that open and close (a one-character string); within a quote delimiters are
 * plain text, and pairs of different characters nest. The escape character makes the next character plain text.
 */
public final class CSVLineParser {
    /** Option: keep the quote characters in the tokens. */
    private static final int KEEP_QUOTES = 1;
    /** Option: keep the escape characters in the tokens. */
    private static final int KEEP_ESCAPES = 2;

    private CSVLineParser() {
    }

    public static List<String> parse(String line, String delims, String quotes) {
        return parse(new ArrayList<>(), line, delims, quotes, null, null, 0);
    }

    public static List<String> parse(String line, String delims, String quotes, BitSet quotedVals) {
        return parse(new ArrayList<>(), line, delims, quotes, quotedVals, null, 0);
    }

    /** Adds the tokens to out and returns it; quotedVals (if given) gets the indices of tokens that had a quote. */
    public static List<String> parse(List<String> out, String line, String delims, String quotes, BitSet quotedVals,
            Character escape, int options) {
        String opens, closes;
        if (quotes.length() % 2 == 0) {
            StringBuilder o = new StringBuilder(), c = new StringBuilder();
            for (int i = 0; i < quotes.length(); i += 2) {
                o.append(quotes.charAt(i));
                c.append(quotes.charAt(i + 1));
            }
            opens = o.toString();
            closes = c.toString();
        } else {
            opens = closes = quotes;
        }
        StringBuilder tok = new StringBuilder();
        boolean inTok = false, quoted = false;
        StringBuilder stack = new StringBuilder(); // closing characters awaited
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (escape != null && ch == escape && i + 1 < line.length()) {
                if ((options & KEEP_ESCAPES) != 0)
                    tok.append(ch);
                tok.append(line.charAt(++i));
                inTok = true;
                continue;
            }
            if (stack.length() > 0) {
                char close = stack.charAt(stack.length() - 1);
                int oi = opens.indexOf(ch);
                if (ch == close) {
                    stack.setLength(stack.length() - 1);
                    if (stack.length() > 0 || (options & KEEP_QUOTES) != 0)
                        tok.append(ch);
                } else if (oi >= 0 && opens.charAt(closes.indexOf(close)) != close) {
                    stack.append(closes.charAt(oi)); // a group nested in a bracket pair
                    tok.append(ch);
                } else {
                    tok.append(ch);
                }
                continue;
            }
            int oi = opens.indexOf(ch);
            if (oi >= 0) {
                stack.append(closes.charAt(oi));
                if ((options & KEEP_QUOTES) != 0)
                    tok.append(ch);
                inTok = quoted = true;
            } else if (delims.indexOf(ch) >= 0) {
                if (inTok)
                    add(out, tok, quoted, quotedVals);
                inTok = quoted = false;
            } else {
                tok.append(ch);
                inTok = true;
            }
        }
        if (inTok)
            add(out, tok, quoted, quotedVals);
        return out;
    }

    private static void add(List<String> out, StringBuilder tok, boolean quoted, BitSet quotedVals) {
        if (quoted && quotedVals != null)
            quotedVals.set(out.size());
        out.add(tok.toString());
        tok.setLength(0);
    }
}
