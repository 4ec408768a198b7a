// Stand-in for the camera library's image reader; the caller hands in the implementation.
package camera;

import cameracore.ImageProxy;

public interface ImageReader {
    ImageProxy acquireLatestImage();
}
