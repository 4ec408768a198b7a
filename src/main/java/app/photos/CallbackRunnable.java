/*
 * Wraps a stored value and a ResultCallback in a Runnable, so the success delivery can be
 * scheduled and then run on whatever thread executes it.
 */
package app.photos;

import results.ResultCallback;

public final class CallbackRunnable implements Runnable {
    public final int kind;

    public final ResultCallback callback;

    public final Object value;

    public CallbackRunnable(ResultCallback callback, Object value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        // Kind 0 and every other kind take the same path, so each run calls success with value and
        // kind changes nothing in the outcome.
        switch (kind) {
            case 0:
                callback.success(value);
                return;
            default:
                callback.success(value);
                return;
        }
    }
}
