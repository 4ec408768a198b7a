// Stand-in for the camera library's already-completed futures.
package immediate;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

public final class ImmediateFutures {
    public static final ListenableFuture COMPLETED = CallbackToFutureAdapter.getFuture(completer -> {
        completer.set(null);
        return "completed";
    });
}
