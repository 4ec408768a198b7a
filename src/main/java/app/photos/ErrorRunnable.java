/*
 * Turns a stored exception into a ResultCallback error call when run, and kind picks the error
 * code and how the exception's class name and message are laid out.
 */
package app.photos;

import java.util.Objects;

import results.ResultCallback;

public final class ErrorRunnable implements Runnable {
    public final int kind;

    public final ResultCallback callback;

    public final Exception error;

    public ErrorRunnable(ResultCallback callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // The code is TOO_LARGE only when the message equals "TOO_LARGE" exactly, the text
                // PhotoTask throws for oversized originals; any other message, null included,
                // gives UNAVAILABLE, and Objects.equals keeps a null message from throwing.
                String code = "UNAVAILABLE";
                if (Objects.equals(error.getMessage(), "TOO_LARGE")) {
                    code = "TOO_LARGE";
                }
                // Kind 0 sends only the class simple name and passes null details, while the other
                // kinds also pass the raw message as details.
                String message = error.getClass().getSimpleName();
                callback.error(code, message, null);
                return;
            }
            case 1: {
                String name = error.getClass().getSimpleName();
                String message = error.getMessage();
                callback.error("UNSUPPORTED_VIDEO", name, message);
                return;
            }
            // Every kind other than 0 and 1 reports DIAGNOSTICS_FAILED.
            default: {
                String name = error.getClass().getSimpleName();
                String message = error.getMessage();
                callback.error("DIAGNOSTICS_FAILED", name, message);
                return;
            }
        }
    }
}
