package inferno.sim.output;

import java.io.Serializable;

/**
 * Column headers of the CSV outputs: the text written to files stays untranslated so the files stay readable by tools.
 */
public class WriterIntl {

    public static ColHeader intl(String fileStr) {
        return new ColHeader(fileStr);
    }

    public static class ColHeader implements Serializable {
        static final long serialVersionUID = 1L;

        public final String fileStr;

        public ColHeader(String fileStr) {
            this.fileStr = fileStr;
        }

        @Override
        public String toString() {
            return fileStr;
        }
    }
}
