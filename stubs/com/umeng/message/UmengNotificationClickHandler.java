// Stand-in for Umeng's UmengNotificationClickHandler: what happens when a notification of the local push service
// (com.umeng.message.PushAgent) is tapped. handleMessage is that tap: a message with a custom payload goes to
// dealWithCustomAction, any other one opens the app.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void handleMessage(Context context, UMessage msg) {
        // Umeng picks the action by the message's after_open field; this stub only checks whether
        // custom is set.
        if (msg != null && msg.custom != null) {
            dealWithCustomAction(context, msg);
        } else {
            launchApp(context, msg);
        }
    }

    /** The app decides what a custom payload does; by default nothing. */
    public void dealWithCustomAction(Context context, UMessage msg) {
    }

    /** Starts the app's launch activity in a new task; an app without one opens nothing. */
    public void launchApp(Context context, UMessage msg) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
