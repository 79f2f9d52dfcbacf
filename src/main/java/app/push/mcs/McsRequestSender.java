/*
 * Attaches an optional listener binder to a request intent and starts the MCS service, logging
 * instead of throwing when the start fails.
 */
package app.push.mcs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.push.McsEventListener;
import log.McsLog;

public final class McsRequestSender {
    private McsRequestSender() {
    }

    /** Sends the request to the MCS app, with an event binder ("eventCallback") when there is a listener. */
    public static void dispatch(Context context, Intent intent, McsEventListener listener) {
        if (listener != null) {
            Bundle extras = new Bundle();
            extras.putBinder("eventCallback", new CallbackStub(listener));
            intent.putExtras(extras);
        }
        try {
            // A null result means no installed service matched; exceptions such as a refused
            // background start are caught and logged, never rethrown to the caller.
            if (context.startService(intent) == null) {
                McsLog.error("mcs service not found for " + intent.getAction());
            }
        } catch (Exception e) {
            McsLog.error("dispatch: " + e);
        }
    }
}
