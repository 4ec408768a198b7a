/*
 * The switch has only a default branch, so kind never changes the behaviour, target must always be
 * a Completer, and invoke always returns Unit.
 */
package completion;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 5: turns a Job's end into its completer's: set on success, cancelled on cancellation,
 * failed with the cause otherwise.
 */
public final class IndexedHandler implements Function1<Throwable, Unit> {
    public final int kind;
    public final Object target;

    public IndexedHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Unit invoke(Throwable cause) {
        switch (kind) {
            default: {
                Completer completer = (Completer) target;
                // CancellationException is tested before the general case; otherwise a cancelled
                // Job would fail the future instead of cancelling it.
                if (cause == null) {
                    completer.set(null);
                } else if (cause instanceof CancellationException) {
                    completer.setCancelled();
                } else {
                    completer.setException(cause);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
