// Stand-in for the player library's byte buffer with a read position and a limit.
package util;

public final class Packet {
    public byte[] data = new byte[0];
    public int position;
    public int limit;

    public int bytesLeft() {
        return limit - position;
    }

    /** Empties the packet and makes room for size bytes. */
    public void reset(int size) {
        if (data.length < size) {
            data = new byte[size];
        }
        position = 0;
        limit = size;
    }
}
