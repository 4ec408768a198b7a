// Stand-in for the player library's packet output; the caller hands it in.
package output;

import util.Packet;

public interface OutputSink {
    void write(long timeUs, Packet packet);
}
