/*
 * Immutable value of a scale, an x and y translation and an alpha, compared field by field with
 * Double.compare.
 */
package com.galmero.gv_native.engine;

public final class Motion {
    /**
     * Scale 1, no translation and alpha 1.
     */
    public static final Motion IDENTITY = new Motion(1.0d, 0.0d, 0.0d, 1.0d);
    public final double alpha;
    public final double scale;
    public final double tx;
    public final double ty;

    /**
     * Parameters run scale, tx, ty, alpha, unlike the field declaration order.
     */
    public Motion(double scale, double tx, double ty, double alpha) {
        this.scale = scale;
        this.tx = tx;
        this.ty = ty;
        this.alpha = alpha;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Motion)) {
            return false;
        }
        Motion motion = (Motion) obj;
        return Double.compare(this.scale, motion.scale) == 0 && Double.compare(this.tx, motion.tx) == 0 && Double.compare(this.ty, motion.ty) == 0 && Double.compare(this.alpha, motion.alpha) == 0;
    }

    @Override
    public final int hashCode() {
        // Seeds with scale times 31, folds tx and ty through HashSteps.addDoubleHash with
        // multiplier 31, then adds alpha's hash.
        return Double.hashCode(this.alpha) + HashSteps.addDoubleHash(HashSteps.addDoubleHash(Double.hashCode(this.scale) * 31, this.tx, 31), this.ty, 31);
    }

    @Override
    public final String toString() {
        return "GvMotion(scale=" + this.scale + ", tx=" + this.tx + ", ty=" + this.ty + ", alpha=" + this.alpha + ")";
    }
}
