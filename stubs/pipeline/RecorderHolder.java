// Stand-in for the camera pipeline's holder of the recorder's image handler.
package pipeline;

import cameracore.ImageProxy;

public final class RecorderHolder {
    public final ImageHandler imageHandler;

    public RecorderHolder(ImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    public interface ImageHandler {
        void onImage(ImageProxy image);
    }
}
