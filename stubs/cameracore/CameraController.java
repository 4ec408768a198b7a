// Stand-in for the camera library's controller: its use-case registry, lazily made state holder,
// open channels and executor, which the shutdown walks through.
package cameracore;

import java.util.concurrent.Executor;

import camera.ChannelRegistry;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class CameraController {
    public final Registry registry = new Registry();
    public final Lazy lazyHolder = LazyKt.lazy(CameraHolder::new);
    public final ChannelRegistry channels = new ChannelRegistry();
    public final Executor executor;

    public CameraController(Executor executor) {
        this.executor = executor;
    }

    public static final class Registry {
        public volatile boolean shut;

        public void shutdown() {
            shut = true;
        }
    }
}
