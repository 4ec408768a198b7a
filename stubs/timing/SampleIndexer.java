// Stand-in for the player library's mapping of times to sample indices.
package timing;

public interface SampleIndexer {
    long toSampleIndex(long timeUs);
}
