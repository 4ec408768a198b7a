// Stand-in for the camera library's request for a surface.
package cameracore;

public final class SurfaceRequest {
}
