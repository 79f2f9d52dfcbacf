/*
 * Plain data holder filled from a report reply; every field starts false or null, and @JvmField
 * exposes each to Java as a bare field.
 */
package report

/** What a device data report gave back. */
class ReportResult {
    @JvmField var success = false
    @JvmField var resultCode: String? = null
    @JvmField var apseDegrade: String? = null
    @JvmField var apdid: String? = null
    @JvmField var apdidToken: String? = null
    @JvmField var dynamicKey: String? = null
    @JvmField var timeInterval: String? = null
    @JvmField var webrtcUrl: String? = null
    @JvmField var extraInfo: String? = null
    @JvmField var drmSwitchFirst: String? = null
    @JvmField var drmSwitchThird: String? = null
}
