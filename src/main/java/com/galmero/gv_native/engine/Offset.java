package com.galmero.gv_native.engine;

/**
 * Has no equals override, so two instances are equal only when they are the same object.
 */
public final class Offset {
    public final double offsetX;
    public final double offsetY;

    public Offset(double offsetX, double offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
