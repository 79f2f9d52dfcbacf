// Stand-in for Umeng's UPushTagCallback: the answer of a tag call on the local push service.
package com.umeng.message.api;

public interface UPushTagCallback<T> {
    void onMessage(boolean success, T result);
}
