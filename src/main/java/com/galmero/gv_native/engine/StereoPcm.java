package com.galmero.gv_native.engine;

public final class StereoPcm {
    public final float[] coords;

    public StereoPcm(float[] coords) {
        this.coords = coords;
    }

    /**
     * Coordinates are x,y pairs; an odd trailing value is ignored, so length 5 gives 2 points.
     */
    public final int frameCount() {
        return this.coords.length / 2;
    }
}
