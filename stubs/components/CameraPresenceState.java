// Stand-in for the camera pipeline's presence state: its coroutine scope, and the cameras the
// system's camera service lists.
package components;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class CameraPresenceState {
    public final CoroutineScope scope;
    public final CameraManager manager;

    public CameraPresenceState(CoroutineScope scope, CameraManager manager) {
        this.scope = scope;
        this.manager = manager;
    }

    public List<String> findCameras() throws CameraAccessException {
        return Arrays.asList(manager.getCameraIdList());
    }
}
