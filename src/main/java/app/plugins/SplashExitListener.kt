/*
 * Splash exit callback that hands the splash view to ActionRunnable with action 19 and runs it at
 * once on the calling thread.
 */
package app.plugins

import android.window.SplashScreen
import android.window.SplashScreenView
import app.cache.callback.ActionRunnable

/** Removes the system splash view as soon as it may exit (API 31+). */
class SplashExitListener : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(view: SplashScreenView) {
        ActionRunnable(view, 19).run()
    }
}
