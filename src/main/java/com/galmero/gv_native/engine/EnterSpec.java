/*
 * Holds an entry offset (dx, dy) and an integer duration as an immutable value. equals compares
 * both offsets and then the duration, and hashCode combines the same three fields, so specs that
 * are equal share a hash.
 */
package com.galmero.gv_native.engine;

public final class EnterSpec {
    public final double dx;
    public final double dy;
    public final int duration;

    /**
     * Parameter order is duration, dx, dy, unlike the field order.
     */
    public EnterSpec(int duration, double dx, double dy) {
        this.dx = dx;
        this.dy = dy;
        this.duration = duration;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails this check, so the result is false rather than an exception.
        if (!(o instanceof EnterSpec)) {
            return false;
        }
        EnterSpec other = (EnterSpec) o;
        // Offsets compare with Double.compare, matching Double.hashCode for NaN and signed zero.
        if (Double.compare(this.dx, other.dx) != 0) {
            return false;
        }
        if (Double.compare(this.dy, other.dy) != 0) {
            return false;
        }
        return this.duration == other.duration;
    }

    @Override
    public final int hashCode() {
        // Seeds with dx's hash times 31, folds in dy with multiplier 31, then adds the duration's
        // hash.
        return Integer.hashCode(this.duration) + HashSteps.addDoubleHash(Double.hashCode(this.dx) * 31, this.dy, 31);
    }

    @Override
    public final String toString() {
        return "GvEnterSpec(dx=" + this.dx + ", dy=" + this.dy + ", dur=" + this.duration + ")";
    }
}
