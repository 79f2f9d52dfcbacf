/*
 * Bridges the push SDK's tag-add callback to a Flutter reply: onMessage logs the success flag and
 * the tag result's status. It then hands a TagResultAction of kind 0 to
 * UmengPushPlugin.postOnMainThread, which answers the stored channel Result with true or an
 * ADD_TAGS_FAILED error.
 */
package app.plugins;

import com.umeng.message.api.UPushTagCallback;
import com.umeng.message.common.inter.ITagManager;

import io.flutter.plugin.common.MethodChannel;

public final class AddTagCallback implements UPushTagCallback {
    public final UmengPushPlugin plugin;
    public final MethodChannel.Result result;

    public AddTagCallback(UmengPushPlugin umengPushPlugin, MethodChannel.Result result) {
        this.plugin = umengPushPlugin;
        this.result = result;
    }

    @Override // com.umeng.message.api.UPushTagCallback
    public final void onMessage(boolean success, Object obj) {
        // A null obj casts to a null tagResult, so the log shows null and any error reply carries
        // a null message.
        ITagManager.Result tagResult = (ITagManager.Result) obj;
        StringBuilder sb = new StringBuilder("🔔 [UmengPush] 添加标签结果: ");
        sb.append(success);
        sb.append(", ");
        sb.append(tagResult != null ? tagResult.status : null);
        System.out.println(sb.toString());
        UmengPushPlugin.postOnMainThread(this.plugin, new TagResultAction(success, this.result, tagResult, 0));
    }
}
