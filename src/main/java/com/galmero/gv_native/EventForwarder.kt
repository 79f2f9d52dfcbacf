package com.galmero.gv_native

internal class EventForwarder(private val receiver: GvNativePlugin) :
    Function1<Any?, Any?> {
    /**
     * Forwards the payload to emit. A non-map argument throws ClassCastException.
     */
    override fun invoke(event: Any?): Any? {
        @Suppress("UNCHECKED_CAST") val m = event as Map<String, Any?>
        receiver.emit(m)
        return Unit
    }
}
