// Stand-in for the camera library's registry of open camera channels.
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ChannelRegistry {
    public final Object lock = new Object();
    public final Map<String, CameraChannel> active = new LinkedHashMap<>();
    public final Set<CameraChannel> releasing = new LinkedHashSet<>();
    public ListenableFuture releaseFuture;
    public Completer releaseCompleter;
}
