// Stand-in for the Heytap push SDK's callback interface (not served by any registry).
package com.heytap.msp.push.callback;

import java.util.ArrayList;

public interface ILiquidTaskQueryCallback {
    void onSuccess(ArrayList tasks);

    void onFailure(int code);
}
