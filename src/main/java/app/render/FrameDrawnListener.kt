/*
 * A fun interface, so Kotlin callers can pass a lambda directly.
 */
package app.render

/** Called with each preview frame the renderer draws (frame index, size), e.g. to capture it. */
fun interface FrameDrawnListener {
    fun onFrameDrawn(frameIndex: Int, width: Int, height: Int)
}
