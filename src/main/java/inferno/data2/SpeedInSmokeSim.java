/*
 * Holds the speed-in-smoke settings used by the simulation: a mode, a visibility threshold, a
 * function type and an optional visibility function. An instance is built either from the four
 * values directly or from a SpeedInSmoke.Data, whose packed x/y values are turned into a
 * PiecewiseFunction1d. Equality and hashing cover all four fields, so two instances with the same
 * settings compare as equal. DEFAULT is derived from the interop default.
 */
package inferno.data2;

import common.data.SpeedInSmoke;

import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

public class SpeedInSmokeSim implements Serializable {

    private static final long serialVersionUID = 1L;
    public final SpeedInSmoke.Mode mode;
    public final UnitDouble customFuncVisThreshold;
    public final SpeedInSmoke.FuncType customFuncVisType;
    public final IFunction1d customFuncVis;

    public SpeedInSmokeSim(
            SpeedInSmoke.Mode mode,
            UnitDouble customFuncVisThreshold,
            SpeedInSmoke.FuncType customFuncVisType,
            IFunction1d customFuncVis
    ) {
        this.mode = mode;
        this.customFuncVisThreshold = customFuncVisThreshold;
        this.customFuncVisType = customFuncVisType;
        this.customFuncVis = customFuncVis;
    }

    public SpeedInSmokeSim(SpeedInSmoke.Data interop) {
        this.mode = interop.mode;
        this.customFuncVisThreshold = interop.customFuncVisThreshold;
        this.customFuncVisType = interop.customFuncVisType;

        // A null interop function stays null here, which is why equals and hashCode go through the
        // Objects helpers, since those accept null fields.
        this.customFuncVis = (interop.customFuncVis != null)
                ? PiecewiseFunction1d.fromPacked(interop.customFuncVis.xyValues,
                        interop.customFuncVis.extrapolate)
                : null;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always produce equal
        // hash codes.
        return Objects.hash(
                customFuncVis,
                customFuncVisThreshold,
                customFuncVisType,
                mode
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain SpeedInSmokeSim, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SpeedInSmokeSim other = (SpeedInSmokeSim) obj;
        return Objects.equals(customFuncVis, other.customFuncVis)
                && Objects.equals(customFuncVisThreshold, other.customFuncVisThreshold)
                && customFuncVisType == other.customFuncVisType
                && mode == other.mode;
    }

    /**
     * Built through the interop constructor, so the default function goes through the same
     * packed-to-piecewise conversion as loaded data.
     */
    public static SpeedInSmokeSim DEFAULT = new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT);

    @Override
    public String toString() {
        return "SpeedInSmokeSim [mode=" + mode
                + ", customFuncVisThreshold=" + customFuncVisThreshold
                + ", customFuncVisType=" + customFuncVisType
                + ", customFuncVis=" + customFuncVis + "]";
    }
}
