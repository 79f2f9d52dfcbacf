package com.galmero.gv_native.engine;

public final class StereoPcm {
    public final float[] samples;

    public StereoPcm(float[] samples) {
        this.samples = samples;
    }

    /**
     * Samples are left,right pairs; an odd trailing value is ignored, so length 5 gives 2 frames.
     */
    public final int frameCount() {
        return this.samples.length / 2;
    }
}
