/*
 * Integrates a rate that runs linearly between points (xs, ys). The constructor stores the running
 * integral up to each point in cumulative. evaluate maps a value onto [0, 1] of span, finds its
 * segment by binary search and scales the integral there by span.
 */
package com.galmero.gv_native.engine;

import kotlin.ranges.RangesKt;

public final class PiecewiseCurve {
    public final double[] cumulative;
    public final boolean curved;
    public final double total;
    public final double[] xs;
    public final double[] ys;

    public PiecewiseCurve(double[] xs, double[] ys, boolean curved) {
        this.xs = xs;
        this.ys = ys;
        this.curved = curved;
        // Needs at least two points and matching lengths; the loop leaves cumulative[0] at 0.
        if (xs.length < 2 || xs.length != ys.length) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.cumulative = new double[xs.length];
        int length = xs.length - 1;
        for (int i = 0; i < length; i++) {
            this.cumulative[i + 1] = segmentValue(this.xs[i + 1] - this.xs[i], i) + this.cumulative[i];
        }
        // When curved is false, the rate is the constant ys[0].
        this.total = this.curved
                ? this.cumulative[this.cumulative.length - 1]
                : this.ys[0];
    }

    public final double evaluate(double value, double span) {
        if (!this.curved) {
            return this.total * value;
        }
        if (value < 0.0d || span <= 0.0d) {
            return value * this.ys[0];
        }
        if (value > span) {
            // Beyond span the last rate continues; for example, xs {0, 1} and ys {1, 3} give total
            // 2, so evaluate(12, 10) = 2 * 3 + 2 * 10 = 26.
            return ((value - span) * this.ys[this.ys.length - 1]) + (this.total * span);
        }
        double position = RangesKt.coerceIn(value / span, 0.0d, 1.0d);
        if (!this.curved) {
            position = this.total * position;
        } else {
            int high = this.xs.length - 2;
            int low = 0;
            // Binary search for the last segment whose start is <= position
            while (low < high) {
                // Rounding mid up means low = mid always makes progress; the search relies on xs
                // being ascending.
                int mid = ((low + high) + 1) >>> 1;
                if (this.xs[mid] <= position) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            // For the same curve, evaluate(5, 10) gives position 0.5 and segmentValue 0.25 + 0.5 =
            // 0.75, so 7.5 is returned.
            position = this.cumulative[low] + segmentValue(position - this.xs[low], low);
        }
        return position * span;
    }

    // Integral of the linearly interpolated ys over the first offset units of segment i
    public final double segmentValue(double offset, int i) {
        return (this.ys[i + 1] - this.ys[i]) / (this.xs[i + 1] - this.xs[i]) * offset * offset / 2 + (this.ys[i] * offset);
    }
}
