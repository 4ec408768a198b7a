/*
 * Every kind falls to the default branch, so running it always replies with the error code
 * EXPORT_FAILED and a null message and details.
 */
package io.flutter.plugin.platform;

import results.ResultCallback;

/**
 * Posted error reply; kind 3 reports a failed export.
 */
public final class ExportFailedReply implements Runnable {
    public final int kind;
    public final ResultCallback callback;

    public ExportFailedReply(int kind, ResultCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                callback.error("EXPORT_FAILED", null, null);
        }
    }
}
