/*
 * Passes the binder from Android's connection callback to a thread that waits for it, through a
 * blocking queue that holds at most one binder.
 */
package binding

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Waits for the device-id service's binder. */
class DeviceIdConnection : ServiceConnection {
    private val binders = LinkedBlockingQueue<IBinder>(1)

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // offer never blocks the callback; if a binder is still queued, a newer one is dropped.
        binders.offer(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {}

    /** Throws IllegalStateException after 5 s without a connection. */
    fun awaitBinder(): IBinder = binders.poll(5, TimeUnit.SECONDS) ?: throw IllegalStateException("device id service not connected")
}
