/*
 * Receives the outcome of setting an alias and logs the alias, the flag and the SDK message. It
 * then hands an AliasResultAction of kind 0 to UmengPushPlugin.postOnMainThread, so the stored
 * Result gets true or SET_ALIAS_FAILED.
 */
package app.plugins;

import com.umeng.message.UTrack;

import io.flutter.plugin.common.MethodChannel;

public final class SetAliasCallback implements UTrack.ICallBack {
    /**
     * Used only in the log line; the reply to Flutter does not include it.
     */
    public final String alias;
    public final UmengPushPlugin plugin;
    public final MethodChannel.Result result;

    public SetAliasCallback(String alias, UmengPushPlugin umengPushPlugin, MethodChannel.Result result) {
        this.alias = alias;
        this.plugin = umengPushPlugin;
        this.result = result;
    }

    @Override // com.umeng.message.UTrack.ICallBack
    public final void onMessage(boolean success, String message) {
        System.out.println("🔔 [UmengPush] 设置别名: " + this.alias + ", 结果: " + success + ", 消息: " + message);
        UmengPushPlugin.postOnMainThread(this.plugin, new AliasResultAction(success, this.result, message, 0));
    }
}
