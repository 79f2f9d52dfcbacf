/*
 * Callback for a permission page's outcome: onSuccess, or onFail with a code and message.
 */
package aidl;

import android.os.IInterface;

/** "com.mcs.aidl.INotifiPermissionCallback": the MCS app's answer to a permission page. */
public interface INotifiPermissionCallback extends IInterface {
    void onSuccess();

    void onFail(int code, String message);
}
