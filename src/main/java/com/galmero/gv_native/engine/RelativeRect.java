package com.galmero.gv_native.engine;

public final class RelativeRect {
    public final double x;
    public final double y;
    public final double w;
    public final double h;

    public RelativeRect(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Value equality over all four coordinates. Double.compare treats NaN as equal to itself and
     * 0.0 as different from -0.0.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelativeRect)) {
            return false;
        }
        RelativeRect other = (RelativeRect) o;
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
        // Hashes the same four fields equals compares, so equal rectangles hash alike.
        return Double.hashCode(this.h) + HashSteps.addDoubleHash(HashSteps.addDoubleHash(Double.hashCode(this.x) * 31, this.y, 31), this.w, 31);
    }

    @Override
    public final String toString() {
        return "GvRect(x=" + this.x + ", y=" + this.y + ", w=" + this.w + ", h=" + this.h + ")";
    }
}
