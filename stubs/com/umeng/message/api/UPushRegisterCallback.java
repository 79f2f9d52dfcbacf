// Stand-in for Umeng's UPushRegisterCallback: the answer of PushAgent.register on the local push service.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
