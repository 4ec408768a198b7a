// Stand-in for an open camera device channel of the camera library: release finishes on the
// device's executor.
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class CameraChannel {
    public final Executor device;

    public CameraChannel(Executor device) {
        this.device = device;
    }

    public ListenableFuture release() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            device.execute(() -> completer.set(null));
            return "CameraChannel-release";
        });
    }
}
