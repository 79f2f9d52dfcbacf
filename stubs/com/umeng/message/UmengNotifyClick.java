// Stand-in for Umeng's UmengNotifyClick: reads the message of a vendor-notification tap from the tapped intent
// and hands it to onMessage. The local push service puts the message in the string extra "body" as JSON
// {title, text, custom, extra: {key: value}}; an intent without it is offered to the parsers registered with
// com.taobao.agoo.BaseNotifyClickActivity.addNotifyListener. An intent with no readable message is ignored.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import com.taobao.agoo.BaseNotifyClickActivity;
import com.umeng.message.entity.UMessage;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {
    public static final String EXTRA_BODY = "body";

    public void onCreate(Activity activity, Intent intent) {
        deliver(intent);
    }

    public void onNewIntent(Intent intent) {
        deliver(intent);
    }

    protected abstract void onMessage(UMessage msg);

    private void deliver(Intent intent) {
        if (intent == null) return;
        String body = intent.getStringExtra(EXTRA_BODY);
        if (body == null) body = BaseNotifyClickActivity.parseNotifyIntent(intent);
        if (body == null) return;
        UMessage msg;
        try {
            msg = new UMessage(new JSONObject(body));
        } catch (JSONException e) {
            Log.w("UmengNotifyClick", "unreadable notification message: " + e.getMessage());
            return;
        }
        onMessage(msg);
    }
}
