// Stand-in for the camera library's image of one frame.
package cameracore;

public interface ImageProxy {
}
