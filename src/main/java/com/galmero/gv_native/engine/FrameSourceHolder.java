package com.galmero.gv_native.engine;

public final class FrameSourceHolder {

    /**
     * Volatile so a source set by one thread is visible to readers on others; updates are not
     * atomic.
     */
    public volatile FrameSource value;
}
