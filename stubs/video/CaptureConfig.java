// Stand-in for the camera library's video capture configuration.
package video;

public final class CaptureConfig {
}
