package gl.texture

/** The one EGL helper. */
typealias GlContext = app.export3.GlHelper

/** A loaded resource (Glide's Resource). */
typealias RenderCache<T> = com.bumptech.glide.load.engine.Resource<T>
