// Stand-in for the camera library's tag bundle of a capture session.
package camera;

import java.util.HashMap;
import java.util.Map;

public final class SessionAttributes {
    public final Map<String, Object> values = new HashMap<>();
}
