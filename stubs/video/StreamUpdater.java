// Stand-in for the camera library's stream-update capture callback: the first completed frame
// tagged with its completer's hash sets that completer, unless it was disabled.
package video;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import camera.CameraSession;

public final class StreamUpdater {
    public static final String KEY = "androidx.camera.video.VideoCapture.streamUpdate";
    public final AtomicBoolean disabled;
    public final Completer completer;
    public final CameraSession session;

    public StreamUpdater(AtomicBoolean disabled, Completer completer, CameraSession session) {
        this.disabled = disabled;
        this.completer = completer;
        this.session = session;
    }

    public void onFrameCompleted(Map<String, Object> tags) {
        if (!disabled.get() && Integer.valueOf(completer.hashCode()).equals(tags.get(KEY))) {
            disabled.set(true);
            completer.set(null);
            session.sessionBuilder.updaters.remove(this);
        }
    }
}
