/*
 * Holds a crop rectangle as four doubles with value semantics. equals checks x, y, w and h in that
 * order and stops at the first mismatch, and hashCode folds the same four fields, so equal specs
 * hash alike.
 */
package com.galmero.gv_native.engine;

public final class CropSpec {
    public final double x;
    public final double y;
    public final double w;
    public final double h;

    /**
     * Value type for a crop rectangle; equality and hashing cover all four fields.
     */
    public CropSpec(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(o instanceof CropSpec)) {
            return false;
        }
        CropSpec other = (CropSpec) o;
        // Double.compare treats NaN as equal to itself and separates 0.0 from -0.0, matching
        // Double.hashCode.
        if (Double.compare(this.x, other.x) != 0) {
            return false;
        }
        if (Double.compare(this.y, other.y) != 0) {
            return false;
        }
        if (Double.compare(this.w, other.w) != 0) {
            return false;
        }
        return Double.compare(this.h, other.h) == 0;
    }

    @Override
    public final int hashCode() {
        // Starts from x's hash times 31, folds in y and then w through HashSteps.addDoubleHash
        // with multiplier 31, and adds h's hash last.
        return Double.hashCode(this.h) + HashSteps.addDoubleHash(HashSteps.addDoubleHash(Double.hashCode(this.x) * 31, this.y, 31), this.w, 31);
    }

    @Override
    public final String toString() {
        return "GvCropSpec(x=" + this.x + ", y=" + this.y + ", w=" + this.w + ", h=" + this.h + ")";
    }
}
