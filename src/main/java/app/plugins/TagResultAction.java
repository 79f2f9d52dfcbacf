/*
 * Answers a Flutter channel Result after a tag request. The tag callbacks construct it with the
 * success flag, the SDK's tag result and a kind, and invoke sends true on success or an error
 * whose message is the tag result's status.
 */
package app.plugins;

import com.umeng.message.common.inter.ITagManager;

import io.flutter.plugin.common.MethodChannel;

import callback.ActionCallback;
import kotlin.Unit;

public final class TagResultAction implements ActionCallback {
    public final int kind;
    public final MethodChannel.Result channelResult;
    public final ITagManager.Result tagResult;
    public final boolean success;

    public TagResultAction(boolean success, MethodChannel.Result channelResult, ITagManager.Result tagResult, int kind) {
        this.kind = kind;
        this.success = success;
        this.channelResult = channelResult;
        this.tagResult = tagResult;
    }

    @Override // callback.ActionCallback
    public final Object invoke() {
        // Kind 0, passed by AddTagCallback, selects ADD_TAGS_FAILED; every other kind, such as the
        // 1 from RemoveTagCallback, selects DELETE_TAGS_FAILED.
        switch (this.kind) {
            case 0:
                if (success) {
                    channelResult.success(Boolean.TRUE);
                    break;
                } else {
                    // A null tagResult still produces an error reply, only with a null message.
                    channelResult.error("ADD_TAGS_FAILED", tagResult != null ? tagResult.status : null, null);
                    break;
                }
            default:
                if (success) {
                    channelResult.success(Boolean.TRUE);
                    break;
                } else {
                    channelResult.error("DELETE_TAGS_FAILED", tagResult != null ? tagResult.status : null, null);
                    break;
                }
        }
        // Returns Unit.INSTANCE whatever the outcome.
        return Unit.INSTANCE;
    }
}
