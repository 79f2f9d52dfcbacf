/*
 * Reacts to notification clicks from the push SDK. The custom-action path and the launch-app path
 * both log, convert the UMessage with NotificationMapper.toMap and post an ActionRunnable built
 * from that map to UmengPushPlugin.mainHandler. A null message is logged and nothing is posted.
 */
package app.plugins;

import android.content.Context;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import app.cache.callback.ActionRunnable;

public final class NotificationClickHandler extends UmengNotificationClickHandler {
    @Override // com.umeng.message.UmengNotificationClickHandler
    public final void dealWithCustomAction(Context context, UMessage msg) {
        StringBuilder sb = new StringBuilder("🔔 友盟推送自定义消息: ");
        sb.append(msg != null ? msg.custom : null);
        System.out.println(sb.toString());
        if (msg != null) {
            UmengPushPlugin.mainHandler.post(new ActionRunnable(NotificationMapper.toMap(msg), 20));
        }
    }

    @Override // com.umeng.message.UmengNotificationClickHandler
    public final void launchApp(Context context, UMessage msg) {
        // The SDK's own launch behaviour runs first, before the message map is posted.
        super.launchApp(context, msg);
        System.out.println("🔔 点击推送启动应用");
        if (msg != null) {
            UmengPushPlugin.mainHandler.post(new ActionRunnable(NotificationMapper.toMap(msg), 20));
        }
    }
}
