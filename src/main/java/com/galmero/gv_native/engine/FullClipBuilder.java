package com.galmero.gv_native.engine;

import callback.ActionCallback;

/**
 * Builds a video source using the clip's own speed map, its last frame and its reversed source.
 */
public final class FullClipBuilder implements ActionCallback {
    public final String path;
    public final int inMs;
    public final GvSegmentSpec clip;
    public final int fps;
    public final int lastFrame;
    public final int segment;
    public final boolean detached;
    public final ProxyMedia proxy;
    public final ReversedSpec reversed;

    public FullClipBuilder(String path, int inMs, GvSegmentSpec clip, int fps, int lastFrame, int segment, boolean detached, ProxyMedia proxy, ReversedSpec reversed) {
        this.path = path;
        this.inMs = inMs;
        this.clip = clip;
        this.fps = fps;
        this.lastFrame = lastFrame;
        this.segment = segment;
        this.detached = detached;
        this.proxy = proxy;
        this.reversed = reversed;
    }

    @Override
    public final Object invoke() {
        // Clip duration and speed map are read when invoked, not when the builder is made.
        return new VideoSegmentSource(this.path, this.inMs, this.clip.speedMap, this.clip.dur, this.fps, this.lastFrame, this.segment, this.detached, this.proxy, this.reversed);
    }
}
