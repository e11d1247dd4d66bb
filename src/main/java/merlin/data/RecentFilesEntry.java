package merlin.data;

/** Event object telling observers a file was opened, for the recent files list. */
public class RecentFilesEntry {
	public final String filename;

	public RecentFilesEntry(String filename) {
		this.filename = filename;
	}
}
