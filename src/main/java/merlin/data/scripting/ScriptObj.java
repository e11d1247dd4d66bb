/*
 * Holds one custom script and writes it as a "custom-scripts" JSON entry, with the source
 * Base64-encoded. The source is fixed at construction, and only visibility can change.
 */
package merlin.data.scripting;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.NamedMerlinObj;

/** A custom JavaScript the simulator runs; written to the simulator input as a "custom-scripts" JSON entry. */
public class ScriptObj extends NamedMerlinObj implements ICompElement, IGetJson {
	private static final long serialVersionUID = 1L;

	private final String d_src;
	private boolean d_visible = true;

	public ScriptObj(String name, String src) {
		super(name);
		d_src = src;
	}

	@Override
	public String getJson() {
		// Base64 of the UTF-8 bytes keeps quotes, backslashes and newlines in the source from
		// breaking the JSON string. For example, "x=1" becomes "eD0x".
		String enc = Base64.getEncoder().encodeToString(d_src.getBytes(StandardCharsets.UTF_8));
		return "{\"custom-scripts\":[{\"src_base64\":\"" + enc + "\"}]}";
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
	}
}
