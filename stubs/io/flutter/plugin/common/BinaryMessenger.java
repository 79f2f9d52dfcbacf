// Stand-in for Flutter's BinaryMessenger (the engine is not served by any registry): channels hand their
// handlers to it and send platform-to-Dart calls through it. No codec: values pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or clears, with null) the MethodCallHandler or StreamHandler of a channel. */
    void setHandler(String channel, Object handler);

    /** A platform-to-Dart call; callback may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
