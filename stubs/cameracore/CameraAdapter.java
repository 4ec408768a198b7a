// Stand-in for the camera library's listener of images ready on a reader.
package cameracore;

import camera.ImageReader;

public interface CameraAdapter {
    void onImageAvailable(ImageReader reader);
}
