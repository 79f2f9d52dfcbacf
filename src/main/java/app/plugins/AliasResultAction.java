/*
 * Answers a Flutter channel Result once an alias request finishes. The alias callbacks build it
 * with their success flag, the SDK message and a kind, and invoke sends true on success or an
 * error whose code depends on kind and whose message is the SDK text.
 */
package app.plugins;

import io.flutter.plugin.common.MethodChannel;

import callback.ActionCallback;
import kotlin.Unit;

public final class AliasResultAction implements ActionCallback {
    public final String message;
    public final int kind;
    public final MethodChannel.Result result;
    public final boolean success;

    public AliasResultAction(boolean success, MethodChannel.Result result, String message, int kind) {
        this.kind = kind;
        this.success = success;
        this.result = result;
        this.message = message;
    }

    @Override // callback.ActionCallback
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                if (success) {
                    result.success(Boolean.TRUE);
                } else {
                    result.error("SET_ALIAS_FAILED", message, null);
                }
                break;
            // Any kind other than 0 takes this branch; RemoveAliasCallback passes 1, so its
            // failures report DELETE_ALIAS_FAILED.
            default:
                if (success) {
                    result.success(Boolean.TRUE);
                } else {
                    result.error("DELETE_ALIAS_FAILED", message, null);
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
