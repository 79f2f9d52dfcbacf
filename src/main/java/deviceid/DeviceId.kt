/*
 * Wraps a binder for the device-id service: an in-process binder is cast directly, and a remote
 * one gets a proxy whose getId sends the interface token on the first transaction code and reads
 * back a string. Both parcels are recycled even when the call throws.
 */
package deviceid

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/** Samsung's device-id service ("com.samsung.android.deviceidservice.IDeviceIdService"). */
interface DeviceIdInterface : IInterface {
    fun getId(): String?
}

object DeviceIdStub {
    const val DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService"

    @JvmStatic
    fun asInterface(binder: IBinder): DeviceIdInterface =
        binder.queryLocalInterface(DESCRIPTOR) as? DeviceIdInterface ?: object : DeviceIdInterface {
            override fun asBinder() = binder

            override fun getId(): String? {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                    // Rethrows an exception the service reported, before any string is read.
                    reply.readException()
                    return reply.readString()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
}
