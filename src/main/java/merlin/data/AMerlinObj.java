package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.util.IPropertySet;

/** Base of the model objects: keeps the domain (model) and parent the object belongs to and sends its change events there. */
public abstract class AMerlinObj implements IMerlinObj, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private transient MerlinData d_domain;
	private transient IMerlinObj d_parent;
	private int d_resultsId = -1;

	@Override
	public MerlinData getDomain() {
		return d_domain;
	}

	@Override
	public IMerlinObj getParent() {
		return d_parent;
	}

	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {
		d_domain = domain;
		d_parent = parent;
		if (domain != null)
			d_resultsId = domain.resultsId(this, d_resultsId);
	}

	@Override
	public int getResultsId() {
		return d_resultsId;
	}

	public void setResultsId(int id) {
		d_resultsId = id;
	}

	@Override
	/** Records a change of this object in its model; false if it is in no model. */
	public boolean changedEvt(Object... types) {
		if (d_domain == null)
			return false;
		d_domain.changed(this, types);
		return true;
	}

	@Override
	public void pauseUpdates() {
		if (d_domain != null)
			d_domain.pauseUpdates();
	}

	@Override
	public void resumeUpdates() {
		if (d_domain != null)
			d_domain.resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return Collections.emptySet();
	}

	@Override
	public Object getProperty(Object property) {
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
	}

	/** The value of a property, empty when the object does not support it. */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> getProp(IPropertySet.Prop<T> prop) {
		Object val = getProperty(prop);
		return val == ICompElement.NOT_SUPPORTED ? Optional.empty() : Optional.ofNullable((T) val);
	}

	@SuppressWarnings("unchecked")
	/** Like getProp, but a supported property whose value is null gives a holder of null rather than empty. */
	public <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> prop) {
		Object val = getProperty(prop);
		return val == ICompElement.NOT_SUPPORTED ? Optional.empty() : Optional.of(new Nullable<>((T) val));
	}

	/** A value that may be null. */
	public static final class Nullable<T> {
		public final T val;

		public Nullable(T val) {
			this.val = val;
		}
	}

	public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
		setProperty(prop, value);
	}

	/** A copy outside any model. */
	@Override
	public Object clone() {
		try {
			AMerlinObj clone = (AMerlinObj) super.clone();
			clone.d_domain = null;
			clone.d_parent = null;
			clone.d_resultsId = -1;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
