package merlin.data.material;

import merlin.Intl;
import merlin.data.Composite;

/** The model's materials. */
public class MaterialDB extends Composite<Material> {
	private static final long serialVersionUID = 1L;

	public MaterialDB() {
		super(Intl.intl("Materials"));
	}
}
