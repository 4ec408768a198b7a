/*
 * Meant to be posted to a handler, so callback is answered on that handler's thread rather than on
 * the worker that built the reply.
 */
package app.tasks;

import android.net.Uri;

import java.util.Map;

import results.ResultCallback;

/**
 * Delivers a reply on the thread it is posted to; kind picks the form of the value.
 */
public final class PostedResult implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Object value;

    public PostedResult(int kind, ResultCallback callback, Object value) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        // Kind 20 sends a map, 21 an error with value as the code, and 22 a URI as its string; any
        // other kind sends value as a byte array. The cast throws if value has the wrong type.
        switch (kind) {
            case 20:
                callback.success((Map) value);
                return;
            case 21:
                callback.error((String) value, null, null);
                return;
            case 22:
                callback.success(((Uri) value).toString());
                return;
            default:
                callback.success((byte[]) value);
        }
    }
}
