// Stand-in for the camera pipeline's log switch: error logs of tag CXCP go out when Android's log
// level allows them.
package logging;

import android.util.Log;

public final class LogGate {
    public static boolean isEnabled() {
        return Log.isLoggable("CXCP", Log.ERROR);
    }
}
