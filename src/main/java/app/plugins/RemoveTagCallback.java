/*
 * Receives the outcome of a tag removal and logs the success flag and the tag result's status. It
 * then hands a TagResultAction of kind 1 to UmengPushPlugin.postOnMainThread, which answers the
 * stored Result with true or a DELETE_TAGS_FAILED error.
 */
package app.plugins;

import com.umeng.message.api.UPushTagCallback;
import com.umeng.message.common.inter.ITagManager;

import io.flutter.plugin.common.MethodChannel;

public final class RemoveTagCallback implements UPushTagCallback {
    public final UmengPushPlugin plugin;
    public final MethodChannel.Result result;

    public RemoveTagCallback(UmengPushPlugin umengPushPlugin, MethodChannel.Result result) {
        this.plugin = umengPushPlugin;
        this.result = result;
    }

    @Override // com.umeng.message.api.UPushTagCallback
    public final void onMessage(boolean success, Object obj) {
        // A null obj becomes a null tagResult, which is logged as null and sent as a null error
        // message.
        ITagManager.Result tagResult = (ITagManager.Result) obj;
        StringBuilder sb = new StringBuilder("🔔 [UmengPush] 删除标签结果: ");
        sb.append(success);
        sb.append(", ");
        sb.append(tagResult != null ? tagResult.status : null);
        System.out.println(sb.toString());
        UmengPushPlugin.postOnMainThread(this.plugin, new TagResultAction(success, this.result, tagResult, 1));
    }
}
