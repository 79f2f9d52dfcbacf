package app.push

import app.cache.callback.ActionRunnable
import app.plugins.NotificationMapper
import app.plugins.UmengPushPlugin
import com.galmero.cattery.push.MfrMessageActivity
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage

internal class PushClickHandler(private val activity: MfrMessageActivity) : UmengNotifyClick() {

    override fun onMessage(msg: UMessage) {
        val map = NotificationMapper.toMap(msg)
        // Flutter method channels must be called on the main thread, so the click is forwarded
        // through the main handler whatever thread delivers it. Without a plugin (cold start) it
        // is kept as pendingClick.
        UmengPushPlugin.mainHandler.post(ActionRunnable(map, 20))
        // Finish the activity once the click has been handed off.
        activity.handler.post(activity.exitRunnable)
    }
}
