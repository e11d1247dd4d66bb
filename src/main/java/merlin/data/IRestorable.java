package merlin.data;

/** An object whose state can be saved (getRestoreObj) and later put back (restoreFrom), e.g. for undo. */
public interface IRestorable {
	Object getRestoreObj();
	void restoreFrom(Object obj);
}
