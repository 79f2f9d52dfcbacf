/*
 * Two-callback contract: one for the permissions still to request, one with the denied, granted
 * and needed lists after a request.
 */
package permission

import java.util.ArrayList

/** Hears which runtime permissions are still needed and how a request ended. */
interface PermissionCallback {
    fun onPermissionsNeeded(needPermissions: ArrayList<String>)
    fun onPermissionsResult(deniedPermissions: ArrayList<String>, grantedPermissions: ArrayList<String>, needPermissions: ArrayList<String>)
}
