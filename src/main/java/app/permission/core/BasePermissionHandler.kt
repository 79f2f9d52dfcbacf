/*
 * Base for permission handlers: subclasses supply the media checks and requests, while the shared
 * helpers test grants and manifest declarations and start a request through an activity.
 */
package app.permission.core

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.permission.result.PermissionResult
import app.permission.util.Background

/** The checks and requests one storage model needs (kind 5 is media). */
abstract class BasePermissionHandler(val kind: Int) {
    abstract fun hasMediaLocationAccess(context: Context): Boolean

    /** [requestType] is a mask: 1 images, 2 video, 4 audio. */
    abstract fun getPermissionState(context: Application, requestType: Int): PermissionResult

    abstract fun requestPermissions(permissionCallback: Background, context: Context, requestType: Int, required: Boolean)

    /**
     * True for an empty list; one missing grant makes it false.
     */
    fun hasAllPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { isPermissionGranted(context, it) }

    companion object {
        @JvmStatic
        fun isPermissionGranted(context: Context, permission: String): Boolean =
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

        /** Whether the app's manifest asks for [permission] at all. */
        @JvmStatic
        fun isPermissionDeclared(context: Context, permission: String): Boolean {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // requestedPermissions is null when the manifest asks for none, which counts as not
            // declared.
            return info.requestedPermissions?.contains(permission) == true
        }

        @JvmStatic
        fun requestPermissionList(background: Background, permissions: ArrayList<String>, requestCode: Int) {
            // Stored before the request, so the Background already holds the code the result will
            // carry.
            background.requestCode = requestCode
            background.activity.requestPermissions(permissions.toTypedArray(), requestCode)
        }
    }
}
