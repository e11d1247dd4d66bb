/* Stand-in for the maker's library interface thunderheadeng.gui.IAdditionalLogParams (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.util.List;

/** Adds application-specific lines (e.g. the behavior mode) to the parameters written into a log or error report. */
public interface IAdditionalLogParams {
    void getAdditionalParams(List<String> params);
}
