/*
 * Clears MediaComposer's probe cache under memory pressure.
 */
package app.memory

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.galmero.gv_native.engine.MediaComposer

/** On memory pressure the engine drops what it can rebuild: the probe cache. */
class MemoryCallbacks : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
        // Levels from TRIM_MEMORY_RUNNING_LOW up clear the cache: TRIM_MEMORY_UI_HIDDEN does,
        // TRIM_MEMORY_RUNNING_MODERATE does not.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) MediaComposer.clearProbeCache()
    }

    override fun onLowMemory() = MediaComposer.clearProbeCache()

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
