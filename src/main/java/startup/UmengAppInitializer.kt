package startup

import android.content.Context

/** Holds the context of the identifier query worker. */
class UmengAppInitializer(@JvmField val kind: Int) {
    @JvmField
    var context: Context? = null
}
