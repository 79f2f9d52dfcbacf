/*
 * Decides and requests Android media-read permissions, choosing one of three strategies by sdkInt:
 * 0 uses the legacy read/write storage pair, 1 uses READ_EXTERNAL_STORAGE alone, and any other
 * value uses the granular READ_MEDIA_* permissions selected by bits of requestType.
 * getPermissionState reports only Authorized or Denied. requestPermissions checks the same
 * permissions and either passes them straight to the callback's listener or hands the list to
 * BasePermissionHandler.requestPermissionList. hasLegacyStorageAccess supplies the legacy test to
 * both methods.
 */
package app.permission

import android.app.Application
import android.content.Context

import app.permission.core.BasePermissionHandler
import app.permission.result.PermissionResult
import app.permission.util.Background

class MediaPermissionHandler(val sdkInt: Int) : BasePermissionHandler(5) {
    /**
     * For sdkInt 0 media location always counts as available; any other value requires
     * ACCESS_MEDIA_LOCATION to be granted.
     */
    override fun hasMediaLocationAccess(context: Context): Boolean {
        when (this.sdkInt) {
            0 -> {
                return true
            }

            1 -> {
                return BasePermissionHandler.isPermissionGranted(context, "android.permission.ACCESS_MEDIA_LOCATION")
            }

            else -> {
                return BasePermissionHandler.isPermissionGranted(
                    context,
                    "android.permission.ACCESS_MEDIA_LOCATION"
                )
            }
        }
    }

    /**
     * requestType is read only in the granular branch; sdkInt 0 and 1 ignore it.
     */
    override fun getPermissionState(context: Application, requestType: Int): PermissionResult {
        when (this.sdkInt) {
            0 -> {
                return if (this.hasLegacyStorageAccess(context)) PermissionResult.Authorized
                else PermissionResult.Denied
            }

            1 -> return if (hasAllPermissions(
                    context,
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
            ) PermissionResult.Authorized
            else PermissionResult.Denied
            else -> {
                // Bits of requestType: 1 is images, 2 is video and 4 is audio. For example,
                // requestType 6 checks READ_MEDIA_VIDEO and READ_MEDIA_AUDIO but not images. With
                // no bits set nothing is checked and the result is Authorized.
                val requestImages = (requestType and 1) == 1
                val requestAudio = (requestType and 4) == 4
                // granted starts true when video is not requested, so the later && checks can only
                // narrow it. Each && also skips the remaining lookups once a permission is
                // missing.
                var granted = if ((requestType and 2) == 2) {
                    BasePermissionHandler.isPermissionGranted(
                        context,
                        "android.permission.READ_MEDIA_VIDEO"
                    )
                } else {
                    true
                }
                if (requestImages) {
                    granted = granted && BasePermissionHandler.isPermissionGranted(
                        context,
                        "android.permission.READ_MEDIA_IMAGES"
                    )
                }
                if (requestAudio) {
                    granted = granted && BasePermissionHandler.isPermissionGranted(
                        context,
                        "android.permission.READ_MEDIA_AUDIO"
                    )
                }
                return if (granted) PermissionResult.Authorized
                else PermissionResult.Denied
            }
        }
    }

    /**
     * required adds ACCESS_MEDIA_LOCATION for sdkInt 1 and the granular branch, but not for sdkInt
     * 0. When everything is already held, the listener receives the full list at once and no
     * request is made; a null listener skips the callback silently.
     */
    override fun requestPermissions(
        permissionCallback: Background,
        context: Context,
        requestType: Int,
        required: Boolean
    ) {
        when (this.sdkInt) {
            0 -> {
                val permissions = arrayListOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                // Uses the same legacy test as getPermissionState, so an undeclared and ungranted
                // WRITE permission does not by itself force a request.
                if (this.hasLegacyStorageAccess(context)) {
                    permissionCallback.listener?.onGranted(permissions)
                } else {
                    BasePermissionHandler.requestPermissionList(
                        permissionCallback,
                        permissions,
                        3001
                    )
                }
            }

            1 -> {
                val permissions = arrayListOf("android.permission.READ_EXTERNAL_STORAGE")
                if (required) {
                    permissions.add("android.permission.ACCESS_MEDIA_LOCATION")
                }
                if (hasAllPermissions(
                        context,
                        *permissions.toTypedArray()
                    )
                ) {
                    permissionCallback.listener?.onGranted(permissions)
                } else {
                    BasePermissionHandler.requestPermissionList(
                        permissionCallback,
                        permissions,
                        3001
                    )
                }
            }

            else -> {
                // Uses the same bit layout as getPermissionState. For example, requestType 5 with
                // required true builds [READ_MEDIA_IMAGES, READ_MEDIA_AUDIO,
                // ACCESS_MEDIA_LOCATION].
                val requestVideo = (requestType and 2) == 2
                val requestImages = (requestType and 1) == 1
                val requestAudio = (requestType and 4) == 4
                val permissions = ArrayList<String>()
                if (requestVideo) {
                    permissions.add("android.permission.READ_MEDIA_VIDEO")
                }
                if (requestImages) {
                    permissions.add("android.permission.READ_MEDIA_IMAGES")
                }
                if (requestAudio) {
                    permissions.add("android.permission.READ_MEDIA_AUDIO")
                }
                if (required) {
                    permissions.add("android.permission.ACCESS_MEDIA_LOCATION")
                }
                if (hasAllPermissions(
                        context,
                        *permissions.toTypedArray()
                    )
                ) {
                    permissionCallback.listener?.onGranted(permissions)
                } else {
                    BasePermissionHandler.requestPermissionList(
                        permissionCallback,
                        permissions,
                        3001
                    )
                }
            }
        }
    }

    /**
     * WRITE_EXTERNAL_STORAGE counts as held when isPermissionDeclared reports it is not declared,
     * so an app that declares only READ passes on read alone. Otherwise both permissions must be
     * granted for the result to be true.
     */
    fun hasLegacyStorageAccess(context: Context): Boolean {
        val writeAccessHeld = !BasePermissionHandler.isPermissionDeclared(
            context,
            "android.permission.WRITE_EXTERNAL_STORAGE"
        ) || BasePermissionHandler.isPermissionGranted(
            context,
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
        val readAuthorized = BasePermissionHandler.isPermissionGranted(
            context,
            "android.permission.READ_EXTERNAL_STORAGE"
        )
        return readAuthorized && writeAccessHeld
    }
}
