// Stand-in for the camera library's microphone source: release frees the device, on the source's
// own executor.
package audio;

import java.util.concurrent.Executor;

public final class AudioSource {
    public final Executor executor;
    public volatile boolean released;

    public AudioSource(Executor executor) {
        this.executor = executor;
    }

    public void release() {
        released = true;
    }
}
