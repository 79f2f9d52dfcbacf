/*
 * Callbacks for a push connection's progress, messages, events, and its start, ready, release,
 * stop and dismiss stages.
 */
package push

/** Follows a push connection through its life. */
interface ConnectionListener {
    fun onProgress(progress: Int)
    fun onMessage(message: String)
    fun onEvent(event: PushEvent)
    fun onReady()
    fun onStart()
    fun onRelease()
    fun onStop()
    fun onDismiss()
}
