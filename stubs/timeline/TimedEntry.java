// Stand-in for the player library's timed text entry: its text, format and time span.
package timeline;

import formats.FormatInfo;

public final class TimedEntry {
    public final long startTime;
    public final long endTime;
    public final FormatInfo format;
    public final String payload;

    public TimedEntry(long startTime, long endTime, FormatInfo format, String payload) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.format = format;
        this.payload = payload;
    }
}
