/*
 * Looks up an optional system id provider once, on first use, keeping its class, an instance and
 * its method.
 */
package reflect

import android.content.Context
import java.lang.reflect.Method

/** The system id provider found by reflection (com.android.id.impl.IdProviderImpl.getOAID), if the device has it. */
object IdentifierReflection {
    @JvmField
    var providerClass: Class<*>? = null
    @JvmField
    var provider: Any? = null
    @JvmField
    var oaidMethod: Method? = null

    init {
        try {
            providerClass = Class.forName("com.android.id.impl.IdProviderImpl")
            provider = providerClass!!.getDeclaredConstructor().newInstance()
            oaidMethod = providerClass!!.getMethod("getOAID", Context::class.java)
        } catch (e: Exception) {
            providerClass = null
            provider = null
            oaidMethod = null
        }
    }
}
