// Stand-in for the player library's pair of seek points around a seek time.
package extractor;

public final class SeekResult {
    public final SeekPoint first;
    public final SeekPoint second;

    public SeekResult(SeekPoint first, SeekPoint second) {
        this.first = first;
        this.second = second;
    }
}
