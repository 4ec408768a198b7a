package audio.seek;

import extractor.SeekResult;

/**
 * Maps times to stream positions for seeking.
 */
public interface SeekMap {
    long getPositionForTime(long timeUs);

    long getEndPosition();

    boolean isSeekable();

    SeekResult getSeekPoints(long timeUs);

    int getFrameCount();

    long getDurationUs();
}
