// Stand-in for the player library's queued packets of one time, ordered by that time.
package output;

import java.util.ArrayList;

public final class PendingRequest implements Comparable<PendingRequest> {
    public long timeUs;
    public final ArrayList buffers = new ArrayList();

    @Override
    public int compareTo(PendingRequest other) {
        return Long.compare(timeUs, other.timeUs);
    }
}
