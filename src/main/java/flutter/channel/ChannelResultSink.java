package flutter.channel;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.HashMap;

public final class ChannelResultSink implements ResultSink {
    public final MethodChannel.Result channelResult;

    public ChannelResultSink(MethodChannel.Result channelResult) {
        this.channelResult = channelResult;
    }

    @Override // flutter.channel.ResultSink
    public final void success(Serializable result) {
        this.channelResult.success(result);
    }

    @Override // flutter.channel.ResultSink
    public final void error(String errorMessage, HashMap errorDetails) {
        // Every error reply uses the fixed code "sqlite_error". The caller's text becomes the
        // message and errorDetails becomes the details.
        this.channelResult.error("sqlite_error", errorMessage, errorDetails);
    }
}
