/*
 * Combines a running int hash with Double.hashCode(value), then multiplies; int overflow wraps as
 * Java int arithmetic does.
 */
package com.galmero.gv_native.engine;

/** Hash steps the data classes' hashCode methods share. */
public final class HashSteps {
    private HashSteps() {}

    /** (acc + hash(value)) * multiplier. */
    public static int addDoubleHash(int acc, double value, int multiplier) {
        return (acc + Double.hashCode(value)) * multiplier;
    }
}
