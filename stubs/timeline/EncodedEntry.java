// Stand-in for the player library's encoded timed entry.
package timeline;

public final class EncodedEntry {
    public final long startTime;
    public final byte[] data;

    public EncodedEntry(long startTime, byte[] data) {
        this.startTime = startTime;
        this.data = data;
    }
}
