/*
 * Immutable value describing a loop by its from, to and period numbers plus a tracks map, compared
 * and hashed by all four.
 */
package com.galmero.gv_native.engine;

import java.util.Map;


public final class LoopSpec {
    public final double from;
    public final double period;
    public final double to;
    /**
     * Declared as Object but only set from a Map by the constructor; equals, hashCode and toString
     * use it directly, so a null map makes equals and hashCode throw NullPointerException.
     */
    public final Object tracks;

    public LoopSpec(double from, double to, double period, Map tracks) {
        this.from = from;
        this.to = to;
        this.period = period;
        this.tracks = tracks;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoopSpec)) {
            return false;
        }
        LoopSpec loopSpec = (LoopSpec) obj;
        return Double.compare(this.from, loopSpec.from) == 0
                && Double.compare(this.to, loopSpec.to) == 0
                && Double.compare(this.period, loopSpec.period) == 0
                && this.tracks.equals(loopSpec.tracks);
    }

    @Override
    public final int hashCode() {
        // Seeds with from times 31, folds in to and period through HashSteps.addDoubleHash, then
        // adds the map's hash last.
        return this.tracks.hashCode() + HashSteps.addDoubleHash(HashSteps.addDoubleHash(Double.hashCode(this.from) * 31, this.to, 31), this.period, 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("GvLoopSpec(from=").append(this.from).append(", to=").append(this.to)
                .append(", period=").append(this.period).append(", tracks=");
        return builder.append(this.tracks).append(")").toString();
    }
}
