// Stand-in for Umeng's UTrack: only its ICallBack, the answer of an alias call on the local push service
// (com.umeng.message.PushAgent).
package com.umeng.message;

public final class UTrack {
    private UTrack() {
    }

    public interface ICallBack {
        void onMessage(boolean success, String message);
    }
}
