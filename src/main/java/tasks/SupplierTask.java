/*
 * Resolver for CallbackToFutureAdapter.getFuture. attachCompleter stores the completer in the
 * registry, where IndexedCallback sets it once the last channel is released. The returned string
 * is the label the adapter shows in the future's toString.
 */
package tasks;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

import camera.ChannelRegistry;

/**
 * Kind 13: keeps the completer of the registry's release future, so the last released channel
 * can complete it.
 */
public final class SupplierTask implements Resolver {
    public final int kind;
    public final Object target;

    public SupplierTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object attachCompleter(Completer completer) {
        switch (kind) {
            default: {
                ChannelRegistry channels = (ChannelRegistry) target;
                synchronized (channels.lock) {
                    // Written under the same lock IndexedCallback holds when it reads the field,
                    // so the write is visible there.
                    channels.releaseCompleter = completer;
                }
                return "CameraRepository-deinit";
            }
        }
    }
}
