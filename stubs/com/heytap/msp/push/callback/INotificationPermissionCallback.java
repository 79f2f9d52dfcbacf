// Stand-in for the Heytap push SDK's callback interface (not served by any registry).
package com.heytap.msp.push.callback;

public interface INotificationPermissionCallback extends IBaseCallback {
    void onSuccess();

    void onFail(int code, String message);
}
