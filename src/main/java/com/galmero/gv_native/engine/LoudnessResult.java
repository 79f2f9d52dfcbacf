package com.galmero.gv_native.engine;

/**
 * Has no equals override, so two instances are equal only when they are the same object.
 */
public final class LoudnessResult {
    public final double lufs;
    public final double gainDb;

    public LoudnessResult(double lufs, double gainDb) {
        this.lufs = lufs;
        this.gainDb = gainDb;
    }
}
