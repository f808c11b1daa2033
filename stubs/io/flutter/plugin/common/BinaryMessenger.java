// Stand-in for Flutter's embedding (not served by any registry here): holds the handlers that the
// channels register, by channel name, so that whoever plays the Flutter UI can reach them.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
}
