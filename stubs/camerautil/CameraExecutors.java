// Stand-in for the camera library's executor helpers.
package camerautil;

import executor.DirectExecutor;

public final class CameraExecutors {
    public static DirectExecutor directExecutor() {
        return DirectExecutor.INSTANCE;
    }
}
