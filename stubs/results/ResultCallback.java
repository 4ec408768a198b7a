// Stand-in for Flutter's MethodChannel.Result: the reply to one call.
package results;

public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
