package com.galmero.gv_native

internal class ReceiverMapFunction(private val receiver: GvNativePlugin) :
    Function1<Any?, Any?> {
    /**
     * Forwards the payload to emit. A non-map argument throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        @Suppress("UNCHECKED_CAST") val m = p1 as Map<String, Any?>
        receiver.emit(m)
        return Unit
    }
}
