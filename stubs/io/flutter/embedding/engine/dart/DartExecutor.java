// Stand-in for Flutter's DartExecutor, the engine's BinaryMessenger. There is no Dart VM here: the caller plays
// the Dart side with call() (a channel method and its reply), listen()/cancel() (an event channel) and sent()
// (what the platform side sent with invokeMethod, which Dart answers with success(null)).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    @Override
    public void setHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        sent(channel).add(call);
        // In Flutter, Dart answers later, and a channel with no Dart handler gives notImplemented;
        // this stub always answers success(null) at once.
        if (callback != null) callback.success(null);
    }

    /** Dart side: the channels that have a handler now. */
    public java.util.Set<String> channels() {
        return new java.util.TreeSet<>(handlers.keySet());
    }

    /** Dart side: the calls the platform side sent on a channel. */
    public List<MethodCall> sent(String channel) {
        return sent.computeIfAbsent(channel, k -> new ArrayList<>());
    }

    /** Dart side: calls a method; a channel without a handler answers notImplemented, as in Flutter. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        } else {
            reply.notImplemented();
        }
        return reply;
    }

    /** Dart side: listens to an event channel; the list fills as the platform side sends events. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = new ArrayList<>();
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) handlers.get(channel);
        if (handler == null) throw new IllegalStateException("no stream handler on " + channel);
        handler.onListen(arguments, events::add);
        return events;
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }

    /** What a method call answered; replied stays false until the handler answers. */
    public static final class Reply implements MethodChannel.Result {
        public boolean replied;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            answer();
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        private void answer() {
            if (replied) throw new IllegalStateException("Reply already submitted");
            replied = true;
        }
    }
}
