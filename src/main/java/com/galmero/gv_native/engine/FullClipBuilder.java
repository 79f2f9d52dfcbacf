/*
 * Deferred factory: it captures everything a VideoSegmentSource needs and builds a new one on each
 * invoke. The speed map and duration are taken from the clip spec at call time.
 */
package com.galmero.gv_native.engine;

import callback.ActionCallback;

public final class FullClipBuilder implements ActionCallback {
    public final String name;
    public final int start;
    public final GvSegmentSpec clip;
    public final int fps;
    public final int lastFrame;
    public final int segment;
    public final boolean detached;
    public final ProxyMedia proxy;
    public final ReversedSpec effect;

    public FullClipBuilder(String name, int start, GvSegmentSpec clip, int fps, int lastFrame, int segment, boolean detached, ProxyMedia proxy, ReversedSpec effect) {
        this.name = name;
        this.start = start;
        this.clip = clip;
        this.fps = fps;
        this.lastFrame = lastFrame;
        this.segment = segment;
        this.detached = detached;
        this.proxy = proxy;
        this.effect = effect;
    }

    @Override
    public final Object invoke() {
        // The arguments follow the VideoSegmentSource constructor order. lastFrame and effect are
        // forwarded as given, where PlainClipBuilder passes 1 and null instead.
        return new VideoSegmentSource(this.name, this.start, this.clip.speedMap, this.clip.dur, this.fps, this.lastFrame, this.segment, this.detached, this.proxy, this.effect);
    }
}
