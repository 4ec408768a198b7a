/*
 * getSeekPoints looks up by a time in microseconds, and getTimeUs looks up by a stream position.
 */
package audio.seek;

import extractor.SeekResult;

/**
 * Maps times to stream positions for seeking, and positions back to times.
 */
public interface SeekMap {
    long getTimeUs(long position);

    long getEndPosition();

    boolean isSeekable();

    SeekResult getSeekPoints(long timeUs);

    int getFrameCount();

    long getDurationUs();
}
