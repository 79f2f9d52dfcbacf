/*
 * Plain mutable holder of untyped public Java fields; all start null and callers fill them.
 */
package device

/** The device data a report sends. */
class Background {
    @JvmField var os: Any? = null
    @JvmField var rpcVersion: Any? = null
    @JvmField var apdid: Any? = null
    @JvmField var apdidToken: Any? = null
    @JvmField var umidToken: Any? = null
    @JvmField var dynamicKey: Any? = null
    @JvmField var deviceData: Any? = null
}
