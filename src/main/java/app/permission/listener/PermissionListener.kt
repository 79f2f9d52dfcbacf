/*
 * Callback contract for a permission request's outcome, as Background reports it once the system
 * answers.
 */
package app.permission.listener

/** The outcome of a permission request: everything granted, or what was denied. */
interface PermissionListener {
    fun onGranted(permissions: List<String>)

    fun onDenied(denied: List<String>, granted: List<String>)
}
