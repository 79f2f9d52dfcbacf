/*
 * Immutable value for a move to the point x1, y1, starting at t0 and lasting dur, with equality,
 * hashing and text built from all four fields.
 */
package com.galmero.gv_native.engine;

public final class MoveSpec {
    public final int dur;
    public final int t0;
    public final double x1;
    public final double y1;

    /**
     * x1 and y1 are doubles. t0 and dur are whole numbers, compared exactly with ==.
     */
    public MoveSpec(double x1, double y1, int t0, int dur) {
        this.x1 = x1;
        this.y1 = y1;
        this.t0 = t0;
        this.dur = dur;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MoveSpec)) {
            return false;
        }
        MoveSpec moveSpec = (MoveSpec) obj;
        // All four fields take part in equality.
        return Double.compare(this.x1, moveSpec.x1) == 0 && Double.compare(this.y1, moveSpec.y1) == 0 && this.t0 == moveSpec.t0 && this.dur == moveSpec.dur;
    }

    @Override
    public final int hashCode() {
        // x1 and y1 are folded through HashSteps, t0 through TextHelper, then dur's hash is added,
        // so every field equals compares feeds the hash.
        return Integer.hashCode(this.dur) + text.TextHelper.intHashProduct(this.t0, HashSteps.addDoubleHash(Double.hashCode(this.x1) * 31, this.y1, 31), 31);
    }

    @Override
    public final String toString() {
        // The text names GvMoveSpec rather than the class name.
        return "GvMoveSpec(x1=" + this.x1 + ", y1=" + this.y1 + ", t0=" + this.t0 + ", dur=" + this.dur + ")";
    }
}
