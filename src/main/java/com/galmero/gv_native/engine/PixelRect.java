/*
 * Immutable set of four integer bounds (x0, y0) and (x1, y1), equal when all four match. The
 * constructor neither checks nor reorders them, so x0 may exceed x1.
 */
package com.galmero.gv_native.engine;


public final class PixelRect {
    public final int x0;
    public final int y0;
    public final int x1;
    public final int y1;

    public PixelRect(int x0, int y0, int x1, int y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PixelRect)) {
            return false;
        }
        PixelRect pixelRect = (PixelRect) obj;
        return this.x0 == pixelRect.x0 && this.y0 == pixelRect.y0 && this.x1 == pixelRect.x1 && this.y1 == pixelRect.y1;
    }

    @Override
    public final int hashCode() {
        // Seeds with x0 times 31, folds in y0 and x1 through text.TextHelper.intHashProduct with
        // multiplier 31, then adds y1's hash.
        return Integer.hashCode(this.y1) + text.TextHelper.intHashProduct(this.x1, text.TextHelper.intHashProduct(this.y0, Integer.hashCode(this.x0) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("PixelRect(x0=").append(this.x0).append(", y0=").append(this.y0)
                .append(", x1=").append(this.x1).append(", y1=");
        return builder.append(this.y1).append(")").toString();
    }
}
