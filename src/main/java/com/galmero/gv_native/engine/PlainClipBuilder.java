package com.galmero.gv_native.engine;

import callback.ActionCallback;

/**
 * Builds a video source for a clip while ignoring the clip's own speed map and passing no effect.
 */
public final class PlainClipBuilder implements ActionCallback {
    public final String name;
    public final int start;
    public final GvSegmentSpec clip;
    public final int width;
    public final int height;
    public final boolean loop;
    public final ProxyMedia kt;

    public PlainClipBuilder(String name, int start, GvSegmentSpec clip, int width, int height, boolean loop, ProxyMedia kt) {
        this.name = name;
        this.start = start;
        this.clip = clip;
        this.width = width;
        this.height = height;
        this.loop = loop;
        this.kt = kt;
    }

    @Override
    public final Object invoke() {
        Object budget = VideoSegmentSource.decodeBudget;
        if (!Double.isInfinite(1.0d)) {
            Double.isNaN(1.0d);
        }
        // Flat curve at 1.0 over 0..1, giving constant playback speed for the whole clip.
        PiecewiseCurve timeMap = new PiecewiseCurve(new double[]{0.0d, 1.0d}, new double[]{1.0d, 1.0d}, false);
        return new VideoSegmentSource(this.name, this.start, timeMap, this.clip.dur, this.width, 1, this.height, this.loop, this.kt, null);
    }
}
