/*
 * Receives the outcome of an alias removal and logs the flag and the SDK message. It then hands an
 * AliasResultAction of kind 1 to UmengPushPlugin.postOnMainThread, so the stored Result gets true
 * or a DELETE_ALIAS_FAILED error carrying that message.
 */
package app.plugins;

import com.umeng.message.UTrack;

import io.flutter.plugin.common.MethodChannel;

public final class RemoveAliasCallback implements UTrack.ICallBack {
    public final UmengPushPlugin plugin;
    public final MethodChannel.Result result;

    public RemoveAliasCallback(UmengPushPlugin umengPushPlugin, MethodChannel.Result result) {
        this.plugin = umengPushPlugin;
        this.result = result;
    }

    @Override // com.umeng.message.UTrack.ICallBack
    public final void onMessage(boolean success, String message) {
        System.out.println("🔔 [UmengPush] 删除别名, 结果: " + success + ", 消息: " + message);
        UmengPushPlugin.postOnMainThread(this.plugin, new AliasResultAction(success, this.result, message, 1));
    }
}
