/*
 * Records a channel reply instead of sending it: success stores the value in result, and error
 * stores a fixed code with the message and details, all in public fields that are read afterwards.
 */
package batch;

import java.io.Serializable;
import java.util.HashMap;

import flutter.channel.ResultSink;

/** Keeps an operation's outcome for the batch reply instead of sending it. */
public final class BufferedResult implements ResultSink {
    public Object result;
    public Object code;
    public Object message;
    public Object data;

    public BufferedResult(int kind, boolean replied) {
    }

    @Override // flutter.channel.ResultSink
    public final void success(Serializable result) {
        this.result = result;
    }

    @Override // flutter.channel.ResultSink
    public final void error(String errorMessage, HashMap errorDetails) {
        // The same code a live channel reply carries.
        this.code = "sqlite_error";
        // An error leaves result as it was.
        this.message = errorMessage;
        this.data = errorDetails;
    }
}
