// Stand-in for the camera library's request for a surface of the given size.
package cameracore;

public final class SurfaceRequest {
    public final int width;
    public final int height;

    public SurfaceRequest(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
