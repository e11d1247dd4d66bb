/*
 * Builds a MultiValEditor whose choices are kinds of ICurve, each edited through a row of unit
 * fields. getEntries makes one entry per bit set in curveOpts, pairing a CurveFieldsEditor with a
 * load function (curve to field values), a save function (field values to curve) and an instance
 * test. Each entry's converter turns null, or a curve of another kind, into one of its own kind.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.gui.MerlinUDF;
import merlin.gui.value.AValEditor;
import merlin.gui.value.MultiValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/** Edits a distributed value (ICurve) of a unit type: constant, uniform, normal or log-normal (options bits 1, 2, 4, 8). */
public class VerboseCurveEditor extends MultiValEditor<ICurve> {
	/**
	 * DEF_OPTIONS is 1+2+4+8, so it offers all four kinds; entries keep this order whatever bits
	 * are set.
	 */
	public static final int CONSTANT = 1, UNIFORM = 2, NORMAL = 4, LOG_NORMAL = 8, DEF_OPTIONS = 15;

	public VerboseCurveEditor(int unitType, boolean nullable) {
		this(unitType, nullable, DEF_OPTIONS, UnitDoubleVR.unbounded());
	}

	public VerboseCurveEditor(int unitType, boolean nullable, UnitDoubleVR range) {
		this(unitType, nullable, DEF_OPTIONS, range);
	}

	public VerboseCurveEditor(int unitType, boolean nullable, int curveOpts) {
		this(unitType, nullable, curveOpts, UnitDoubleVR.unbounded());
	}

	private VerboseCurveEditor(int unitType, boolean nullable, int curveOpts, UnitDoubleVR range) {
		super(ICurve.class, new ArrayList<>(getEntries(unitType, curveOpts, nullable, range)), nullable);
	}

	public static Collection<Entry<ICurve, ? extends ICurve>> getEntries(int unitType, int curveOpts, boolean nullable, UnitDoubleVR range) {
		// The unit is read from the application's unit system once; every field and zero default
		// built here uses it.
		Unit u = MerlinApp.getApp().getUnitSystem().getUnit(unitType);
		List<Entry<ICurve, ? extends ICurve>> out = new ArrayList<>();
		if ((curveOpts & CONSTANT) != 0)
			out.add(entry(Intl.intl("Constant"), Intl.intl("The same value for every occupant."), ICurve.class, u, range,
					new String[] { Intl.intl("Value:") }, c -> new UnitDouble[] { c.getAvg() },
					v -> new ConstantCurve<>(v[0]), c -> c instanceof ConstantCurve));
		if ((curveOpts & UNIFORM) != 0)
			out.add(entry(Intl.intl("Uniform"), Intl.intl("Values spread evenly between a minimum and a maximum."), ICurve.class, u, range,
					new String[] { Intl.intl("Min:"), Intl.intl("Max:") }, c -> new UnitDouble[] { c.getMin(), c.getMax() },
					v -> new UniformCurve(v[0], v[1]), c -> c instanceof UniformCurve));
		// Fields read Mean, Std. Dev., Min, Max, but StdNormCurve takes min, max, mean, std. dev.,
		// hence v[2], v[3], v[0], v[1]; another kind of curve loads with std. dev. 0.
		if ((curveOpts & NORMAL) != 0)
			out.add(entry(Intl.intl("Standard Normal"), Intl.intl("Normally distributed values, truncated to a minimum and a maximum."),
					ICurve.class, u, range, new String[] { Intl.intl("Mean:"), Intl.intl("Std. Dev.:"), Intl.intl("Min:"), Intl.intl("Max:") },
					c -> new UnitDouble[] { c.getAvg(), c instanceof StdNormCurve ? ((StdNormCurve) c).getStdDev() : new UnitDouble(0, u), c.getMin(), c.getMax() },
					v -> new StdNormCurve(v[2], v[3], v[0], v[1]), c -> c instanceof StdNormCurve));
		// Same field order and argument mapping as the normal entry.
		if ((curveOpts & LOG_NORMAL) != 0)
			out.add(entry(Intl.intl("Log-Normal"), Intl.intl("Log-normally distributed values, truncated to a minimum and a maximum."),
					ICurve.class, u, range, new String[] { Intl.intl("Mean:"), Intl.intl("Std. Dev.:"), Intl.intl("Min:"), Intl.intl("Max:") },
					c -> new UnitDouble[] { c.getAvg(), c instanceof LogNormCurve ? ((LogNormCurve) c).getStdDev() : new UnitDouble(0, u), c.getMin(), c.getMax() },
					v -> new LogNormCurve(v[2], v[3], v[0], v[1]), c -> c instanceof LogNormCurve));
		return out;
	}

	private static Entry<ICurve, ICurve> entry(String key, String tooltip, Class<ICurve> type, Unit u, UnitDoubleVR range, String[] labels,
			Function<ICurve, UnitDouble[]> load, Function<UnitDouble[], ICurve> save, java.util.function.Predicate<ICurve> filter) {
		CurveFieldsEditor ed = new CurveFieldsEditor(u, range, labels, load, save);
		// Converter: null gives this kind built from zeros in u, e.g. Uniform 0 to 0; a curve
		// already of this kind is kept; any other is rebuilt through convert.
		return new Entry<>(key, tooltip, ed, filter, () -> true, c -> c == null ? save.apply(fill(labels.length, new UnitDouble(0, u)))
				: filter.test(c) ? c : save.apply(convert(load, c, labels.length)));
	}

	/** The parameters of another kind of curve for this one: the mean for all, then min and max where asked. */
	private static UnitDouble[] convert(Function<ICurve, UnitDouble[]> load, ICurve c, int n) {
		// The mean fills every slot, which is the whole result for one field (Constant).
		UnitDouble[] v = fill(n, c.getAvg());
		// Two fields are Min and Max: a normal curve truncated to 1 and 3 becomes Uniform 1 to 3.
		if (n == 2) {
			v[0] = c.getMin();
			v[1] = c.getMax();
		} else if (n == 4) {
			// Four fields are Mean, Std. Dev., Min, Max; std. dev. becomes 0 in the mean's unit,
			// so a uniform curve turns into a normal one without spread.
			v[1] = new UnitDouble(0, c.getAvg().getUnit());
			v[2] = c.getMin();
			v[3] = c.getMax();
		}
		return v;
	}

	/**
	 * Every slot holds the same UnitDouble object.
	 */
	private static UnitDouble[] fill(int n, UnitDouble v) {
		UnitDouble[] a = new UnitDouble[n];
		java.util.Arrays.fill(a, v);
		return a;
	}

	/** Labelled unit fields for the parameters of one kind of curve. */
	private static class CurveFieldsEditor extends AValEditor<ICurve> {
		private static final long serialVersionUID = 1L;
		private final MerlinUDF[] d_flds;
		private final Function<ICurve, UnitDouble[]> d_load;
		private final Function<UnitDouble[], ICurve> d_save;

		CurveFieldsEditor(Unit u, UnitDoubleVR range, String[] labels, Function<ICurve, UnitDouble[]> load, Function<UnitDouble[], ICurve> save) {
			super(ICurve.class);
			d_load = load;
			d_save = save;
			d_flds = new MerlinUDF[labels.length];
			GridBagHelper gb = new GridBagHelper(this, false);
			for (int i = 0; i < labels.length; i++) {
				d_flds[i] = new MerlinUDF(u, range);
				d_flds[i].setColumns(6);
				// An edited field calls updateValue, which fires "value" unless a load is in
				// progress.
				d_flds[i].addActionListener(e -> updateValue());
				// A single field (Constant) gets no label beside it.
				if (labels.length > 1)
					gb.add(labels[i]);
				gb.add(d_flds[i], 1d);
			}
		}

		@Override
		protected void loadValue(ICurve value) {
			UnitDouble[] v = d_load.apply(value);
			for (int i = 0; i < d_flds.length; i++)
				d_flds[i].setValue(v[i]);
		}

		@Override
		protected ICurve saveValue() {
			// Reads the fields back in label order, casting each to UnitDouble, and save builds
			// the curve.
			UnitDouble[] v = new UnitDouble[d_flds.length];
			for (int i = 0; i < v.length; i++)
				v[i] = (UnitDouble) d_flds[i].getValue();
			return d_save.apply(v);
		}
	}
}
