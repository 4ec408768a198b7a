// Stand-in for the camera library's surface provider: it is handed each surface request.
package cameracore;

public interface CameraObserver {
    void onSurfaceRequest(SurfaceRequest surfaceRequest);
}
