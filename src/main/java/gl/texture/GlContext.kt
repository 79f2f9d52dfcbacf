package gl.texture

/** The one EGL helper. */
typealias GlContext = com.galmero.gv_native.engine.GlHelper

/** A loaded resource (Glide's Resource). */
typealias RenderCache<T> = com.bumptech.glide.load.engine.Resource<T>
