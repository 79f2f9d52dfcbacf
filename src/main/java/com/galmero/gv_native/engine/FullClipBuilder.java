package com.galmero.gv_native.engine;

import callback.ActionCallback;

/**
 * Builds a video source using the clip's own speed map, frame rate and effect.
 */
public final class FullClipBuilder implements ActionCallback {
    public final String name;
    public final int start;
    public final GvSegmentSpec clip;
    public final int width;
    public final int height;
    public final int frameRate;
    public final boolean loop;
    public final ProxyMedia kt;
    public final ReversedSpec effect;

    public FullClipBuilder(String name, int start, GvSegmentSpec clip, int width, int height, int frameRate, boolean loop, ProxyMedia kt, ReversedSpec effect) {
        this.name = name;
        this.start = start;
        this.clip = clip;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.loop = loop;
        this.kt = kt;
        this.effect = effect;
    }

    @Override
    public final Object invoke() {
        Object budget = VideoSegmentSource.decodeBudget;
        // Clip duration and speed map are read when invoked, not when the builder is made.
        return new VideoSegmentSource(this.name, this.start, this.clip.speedMap, this.clip.dur, this.width, this.height, this.frameRate, this.loop, this.kt, this.effect);
    }
}
