// Stand-in for the player library's audio clock: its sample rate and how many samples it has.
package timing;

public final class ClockSource {
    public final long sampleRate;
    public final long sampleCount;

    public ClockSource(long sampleRate, long sampleCount) {
        this.sampleRate = sampleRate;
        this.sampleCount = sampleCount;
    }
}
