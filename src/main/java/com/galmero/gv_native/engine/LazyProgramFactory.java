package com.galmero.gv_native.engine;

import callback.ActionCallback;

/**
 * Each call builds a new GlProgram, appends it to the shared programs' items and returns that same
 * instance.
 */
public final class LazyProgramFactory implements ActionCallback {
    public final String vertexSource;
    public final String fragmentSource;
    public final ShaderPrograms programs;

    public LazyProgramFactory(String vertexSource, String fragmentSource, ShaderPrograms programs) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        this.programs = programs;
    }

    @Override
    public final Object invoke() {
        GlProgram program = new GlProgram(this.vertexSource, this.fragmentSource);
        this.programs.items.add(program);
        return program;
    }
}
