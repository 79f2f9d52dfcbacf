/*
 * Deferred factory that builds a new VideoSegmentSource for a clip on every invoke. It uses the
 * clip's duration, a fixed 1 in the slot where FullClipBuilder passes lastFrame, and a freshly
 * built two-point curve, so sources never share a curve instance.
 */
package com.galmero.gv_native.engine;

import callback.ActionCallback;

/**
 * Builds a video source for a clip while ignoring the clip's own speed map and passing no reversed source.
 */
public final class PlainClipBuilder implements ActionCallback {
    public final String name;
    public final int start;
    public final GvSegmentSpec clip;
    public final int fps;
    public final int segment;
    public final boolean detached;
    public final ProxyMedia proxy;

    public PlainClipBuilder(String name, int start, GvSegmentSpec clip, int fps, int segment, boolean detached, ProxyMedia proxy) {
        this.name = name;
        this.start = start;
        this.clip = clip;
        this.fps = fps;
        this.segment = segment;
        this.detached = detached;
        this.proxy = proxy;
    }

    @Override
    public final Object invoke() {
        PiecewiseCurve timeMap = new PiecewiseCurve(new double[]{0.0d, 1.0d}, new double[]{1.0d, 1.0d}, false);
        return new VideoSegmentSource(this.name, this.start, timeMap, this.clip.dur, this.fps, 1, this.segment, this.detached, this.proxy, null);
    }
}
