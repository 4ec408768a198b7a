// Stand-in for the player library's receiver of parsed entries; the caller hands it in.
package formats;

import timeline.TimedEntry;

public interface Callback {
    void onEntry(TimedEntry entry);
}
