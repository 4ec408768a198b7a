/*
 * Every kind takes the default branch and sets completer to null, which completes its future
 * normally; target is stored but never read here.
 */
package util;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

/**
 * Kind 6: the shutdown finished, so its completer is set.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object completer;

    public IndexedRunnable(int kind, Object target, Object completer) {
        this.kind = kind;
        this.target = target;
        this.completer = completer;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                ((Completer) completer).set(null);
        }
    }
}
