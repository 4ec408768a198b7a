/*
 * Runs when one channel finishes releasing. It removes that channel from the registry's releasing
 * set. When the set becomes empty, it completes releaseCompleter and clears both it and
 * releaseFuture, so the next shutdown starts over.
 */
package tasks;

import camera.CameraChannel;
import camera.ChannelRegistry;

/**
 * Kind 20: a channel finished releasing; when it was the last one, the release future completes.
 */
public final class IndexedCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public IndexedCallback(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                ChannelRegistry channels = (ChannelRegistry) target;
                // The lock makes the removal and the empty check one step, so two channels
                // finishing together cannot both complete the future or both miss it.
                synchronized (channels.lock) {
                    channels.releasing.remove((CameraChannel) value);
                    if (channels.releasing.isEmpty()) {
                        channels.releaseCompleter.set(null);
                        // With the fields cleared, the next release needs a new completer stored
                        // by SupplierTask.
                        channels.releaseCompleter = null;
                        channels.releaseFuture = null;
                    }
                }
            }
        }
    }
}
