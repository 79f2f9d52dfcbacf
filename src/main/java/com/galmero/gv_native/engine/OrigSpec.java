/*
 * Value object pairing a volume with integer fadeIn and fadeOut values and an on flag. equals
 * compares all four fields and hashCode folds in the same four, so equal specs hash alike.
 */
package com.galmero.gv_native.engine;

import text.TextHelper;

public final class OrigSpec {
    public final double volume;
    public final int fadeIn;
    public final int fadeOut;
    public final boolean on;

    /**
     * The parameter order matches the field order, unlike DuckSpec's constructor.
     */
    public OrigSpec(double volume, int fadeIn, int fadeOut, boolean on) {
        this.volume = volume;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.on = on;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrigSpec)) {
            return false;
        }
        OrigSpec other = (OrigSpec) o;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
        // Double.hashCode and keeps equal specs in the same hash bucket.
        if (Double.compare(this.volume, other.volume) != 0) {
            return false;
        }
        if (this.fadeIn != other.fadeIn) {
            return false;
        }
        if (this.fadeOut != other.fadeOut) {
            return false;
        }
        return this.on == other.on;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.on) + TextHelper.intHashProduct(this.fadeOut, TextHelper.intHashProduct(this.fadeIn, Double.hashCode(this.volume) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "GvOrigSpec(volume=" + this.volume + ", fadeIn=" + this.fadeIn + ", fadeOut=" + this.fadeOut + ", on=" + this.on + ")";
    }
}
