// Stand-in for the Heytap push SDK's callback interface (not served by any registry).
package com.heytap.msp.push.callback;

public interface IContentServiceStatus {
    void onQueryContentServiceStatus(int code, String message);
}
