/*
 * Renders rows of text cells as aligned text: toString first finds each column's widest cell over
 * all rows, then writes each row with its cells padded to those widths and tab-separated, one line
 * per row. Null cells count as empty.
 */
package inferno.sim.output;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of text cells printed as tab-separated rows whose columns are padded to a common width.
 */
public class TsvOutput {

    private final List<String[]> d_rows = new ArrayList<>();

    public void addRow(String... cells) {
        d_rows.add(cells);
    }

    @Override
    public String toString() {
        List<Integer> widths = new ArrayList<>();
        for (String[] row : d_rows) {
            for (int i = 0; i < row.length; i++) {
                int len = row[i] == null ? 0 : row[i].length();
                // A row longer than any earlier one opens new columns.
                if (i >= widths.size()) {
                    widths.add(len);
                } else if (len > widths.get(i)) {
                    widths.set(i, len);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String[] row : d_rows) {
            for (int i = 0; i < row.length; i++) {
                String cell = row[i] == null ? "" : row[i];
                sb.append(cell);
                // The last cell of a row gets no padding or tab; with a column width of 4, "ab"
                // gets two spaces before its tab.
                if (i < row.length - 1) {
                    for (int k = cell.length(); k < widths.get(i); k++) {
                        sb.append(' ');
                    }
                    sb.append('\t');
                }
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
}
