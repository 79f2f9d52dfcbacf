/*
 * Immutable holder of six doubles, named like the default tracks in KeyframeInterpolator, with
 * value equality, hashing and a readable string.
 */
package com.galmero.gv_native.engine;

public final class LayerState {
    public final double alpha;
    public final double dx;
    public final double dy;
    public final double reveal;
    public final double rot;
    public final double scale;

    /**
     * Arguments run alpha, dx, dy, scale, rot, reveal, which differs from the field declaration
     * order, so positional callers must follow this order.
     */
    public LayerState(double alpha, double dx, double dy, double scale, double rot, double reveal) {
        this.alpha = alpha;
        this.dx = dx;
        this.dy = dy;
        this.scale = scale;
        this.rot = rot;
        this.reveal = reveal;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LayerState)) {
            return false;
        }
        LayerState layerState = (LayerState) obj;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0.
        return Double.compare(this.alpha, layerState.alpha) == 0 && Double.compare(this.dx, layerState.dx) == 0 && Double.compare(this.dy, layerState.dy) == 0 && Double.compare(this.scale, layerState.scale) == 0 && Double.compare(this.rot, layerState.rot) == 0 && Double.compare(this.reveal, layerState.reveal) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds alpha, dx, dy, scale and rot through HashSteps.addDoubleHash with multiplier 31,
        // then adds reveal's hash last.
        return Double.hashCode(this.reveal) + HashSteps.addDoubleHash(HashSteps.addDoubleHash(HashSteps.addDoubleHash(HashSteps.addDoubleHash(Double.hashCode(this.alpha) * 31, this.dx, 31), this.dy, 31), this.scale, 31), this.rot, 31);
    }

    @Override
    public final String toString() {
        return "GvLayerState(alpha=" + this.alpha + ", dx=" + this.dx + ", dy=" + this.dy + ", scale=" + this.scale
                + ", rot=" + this.rot + ", reveal=" + this.reveal + ")";
    }
}
