// Stand-in for the Flutter engine's binary messenger: the Dart side is not here, so send() plays it.
package bridge;

import java.util.HashMap;
import java.util.Map;

import channel.ResultHandler;
import channels.MethodCall;
import results.ResultCallback;

public final class Messenger {
    public final Map<String, ResultHandler> handlers = new HashMap<>();

    /** Delivers a call from the Dart side to the handler of its channel. */
    public void send(String channel, MethodCall call, ResultCallback reply) {
        ResultHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
