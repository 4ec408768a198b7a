// Stand-in for Flutter's MethodCallHandler: answers the calls of one channel.
package channel;

import channels.MethodCall;
import results.ResultCallback;

public interface ResultHandler {
    void onMethodCall(MethodCall call, ResultCallback result);
}
