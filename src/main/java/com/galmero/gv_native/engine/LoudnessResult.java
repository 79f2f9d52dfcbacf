/*
 * Holds two doubles, offsetX and offsetY, fixed at construction; the class has no other behaviour.
 */
package com.galmero.gv_native.engine;

/**
 * Has no equals override, so two instances are equal only when they are the same object.
 */
public final class LoudnessResult {
    public final double offsetX;
    public final double offsetY;

    public LoudnessResult(double offsetX, double offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
