/*
 * Builds a GlProgram from label and path on each invoke and records it in the queue's items list.
 * GlSegmentRenderer.releaseAll walks that list to delete every program id, so each program built
 * here is deleted there.
 */
package com.galmero.gv_native.engine;

import callback.ActionCallback;

/**
 * Each call builds a new GlProgram, appends it to the shared queue's items and returns that same
 * instance.
 */
public final class LazyProgramFactory implements ActionCallback {
    public final String label;
    public final String path;
    public final ShaderPrograms queue;

    public LazyProgramFactory(String label, String path, ShaderPrograms queue) {
        this.label = label;
        this.path = path;
        this.queue = queue;
    }

    @Override
    public final Object invoke() {
        GlProgram program = new GlProgram(this.label, this.path);
        this.queue.items.add(program);
        return program;
    }
}
