/*
 * Sorts a system permission answer into granted and denied lists and reports them to the listener.
 * It acts only on the request code held in requestCode, which starts at -1 and can be set only
 * inside the module, so an answer to any other request is left for other handlers.
 */
package app.permission.util

import android.app.Activity
import android.content.pm.PackageManager
import app.permission.listener.PermissionListener

/**
 * A permission request in flight: the activity that asks and the listener told the outcome. The
 * activity passes its onRequestPermissionsResult on to [onRequestPermissionsResult].
 */
class Background(val activity: Activity, var listener: PermissionListener?) {
    var requestCode = -1
        internal set

    /** Returns false for another request code. A cancelled request (empty arrays) is reported as denied. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != this.requestCode) return false
        // A permission with no matching entry in grantResults counts as denied, because getOrNull
        // returns null for a short array instead of throwing. A name listed twice counts as
        // granted if any of its entries was granted.
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }
        if (denied.isEmpty() && permissions.isNotEmpty()) listener?.onGranted(granted) else listener?.onDenied(denied, granted)
        return true
    }
}
