// Stand-in for the camera library's video output: it keeps the surface request it is given.
package video;

import cameracore.SurfaceRequest;

public final class StreamHolder {
    public SurfaceRequest surfaceRequest;
}
