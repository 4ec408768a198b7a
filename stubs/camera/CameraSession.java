// Stand-in for a camera capture session of the camera library: its builder holds the session's
// attributes and the registered stream updaters; completeFrame plays the device finishing a frame.
package camera;

import java.util.ArrayList;
import java.util.List;

import video.StreamUpdater;

public final class CameraSession {
    public final Builder sessionBuilder = new Builder();

    public static final class Builder {
        public final SessionAttributes attributes = new SessionAttributes();
        public final List<StreamUpdater> updaters = new ArrayList<>();

        public void register(StreamUpdater updater) {
            updaters.add(updater);
        }

        /** A frame completed, tagged with the attributes as they are now. */
        public void completeFrame() {
            for (StreamUpdater updater : new ArrayList<>(updaters)) {
                updater.onFrameCompleted(attributes.values);
            }
        }
    }
}
