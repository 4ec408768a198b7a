// Stand-in for the camera library's holder of camera state updates.
package cameracore;

import java.util.ArrayList;
import java.util.List;

public final class CameraHolder {
    public final Object lock = new Object();
    public final Listener listener = new Listener();
    public final List<Object> pending = new ArrayList<>();
    public int lastValue = -1;

    public static final class Listener {
        public boolean enabled = true;

        public void disable() {
            enabled = false;
        }
    }
}
