/*
 * Presents a Flutter MethodCall as a BaseOperation. Arguments, the method name and whether
 * transactionId is present are read straight from the call. Results go through a ChannelResultSink
 * wrapping the call's Result, so success values and errors are passed on to Flutter through it.
 */
package flutter.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import operation.BaseOperation;

public final class ChannelMethodCall extends BaseOperation {
    public final MethodCall call;
    public final ChannelResultSink reply;

    public ChannelMethodCall(MethodCall call, MethodChannel.Result result) {
        super(6);
        this.call = call;
        this.reply = new ChannelResultSink(result);
    }

    @Override // operation.BaseOperation
    public final Object getArgument(String key) {
        return this.call.argument(key);
    }

    @Override // operation.BaseOperation
    public final String getMethod() {
        return this.call.method;
    }

    @Override // operation.BaseOperation
    public final ResultSink getOperationResult() {
        return this.reply;
    }

    @Override // operation.BaseOperation
    public final boolean hasTransactionId() {
        return this.call.hasArgument("transactionId");
    }
}
