// Stand-in for the camera library's video recorder: counts images announced to it and keeps the
// frames it takes from the reader.
package cameracore;

import java.util.ArrayList;
import java.util.List;

import camera.ImageReader;

public final class VideoRecorder {
    public final Object lock = new Object();
    public int pendingImages;
    public final List<ImageProxy> frames = new ArrayList<>();

    public void handleImage(ImageReader reader) {
        ImageProxy image = reader.acquireLatestImage();
        synchronized (lock) {
            pendingImages--;
            if (image != null) {
                frames.add(image);
            }
        }
    }
}
