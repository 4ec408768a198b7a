/*
 * Maps between byte positions and playback times using a table of 100 entries, where entry i is
 * the byte offset, scaled to 0 to 256 of dataSize, at which i percent of the duration starts.
 * getTimeUs and getSeekPoints are inverse linear interpolations over that table, and position 256
 * stands for the end of the data. Without a table, only time 0 at dataStart + headerSize can be
 * sought.
 */
package audio.seek;

import extractor.SeekPoint;
import extractor.SeekResult;

import java.util.Objects;

import util.MathUtils;

public final class SeekTable implements SeekMap {

    /**
     * 数据开始位置
     */
    public final long dataStart;

    /**
     * Positions from dataStart up to and including headerSize map to time 0, and a seek never
     * targets a position before it.
     */
    public final int headerSize;

    /**
     * 媒体文件总时长
     */
    public final long totalDurationUs;

    public final int frameCount;
    /**
     * A value of -1 means the size is unknown, and endPosition then becomes -1 as well.
     */
    public final long dataSize;
    /**
     * Null means the stream cannot be sought; otherwise it is read as 100 entries on a 0 to 256
     * scale.
     */
    public final long[] seekTable;
    public final long endPosition;

    public SeekTable(
            long dataStart,
            int headerSize,
            long totalDurationUs,
            int frameCount,
            long dataSize,
            long[] seekTable
    ) {
        this.dataStart = dataStart;
        this.headerSize = headerSize;
        this.totalDurationUs = totalDurationUs;
        this.frameCount = frameCount;
        this.dataSize = dataSize;
        this.seekTable = seekTable;
        this.endPosition = dataSize == -1 ? -1L : this.dataStart + dataSize;
    }

    @Override
    public long getTimeUs(long position) {
        long positionForSeekTable = position - dataStart;
        // With no table, or a position at or before the header, the result is 0.
        if (!isSeekable() || positionForSeekTable <= headerSize) {
            return 0;
        }
        long[] seekTableToUse = Objects.requireNonNull(this.seekTable);
        // The relative position is scaled to the table's 0 to 256 range; for example, byte 500 of
        // 1000 gives 128.
        double fractionInTable = (256.0 * positionForSeekTable) / dataSize;
        int prevSeekTableIndex = MathUtils.floorIndex(seekTableToUse, (long) fractionInTable, true);
        // For example, with entries 49 = 120 and 50 = 130, a scaled value of 128 and a duration of
        // 100000000 us, the times are 49000000 and 50000000, the fraction is 0.8, and the result
        // is 49800000 us.
        long prevSeekTimeUs = (prevSeekTableIndex * totalDurationUs) / 100;
        long prevSeekPosition = seekTableToUse[prevSeekTableIndex];
        /*计算下一个搜索表条目的时间进度和位置*/
        long nextSeekTimeUs = ((prevSeekTableIndex + 1) * totalDurationUs) / 100;
        long nextSeekPosition;
        /*实际搜索位置是使用搜索表中的两个条目以及当前搜索值之间的比率进行线性插值得到的*/
        if (prevSeekTableIndex == 100 - 1) {
            // After the last entry the next point is the end of the data, at 256.
            nextSeekPosition = 256;
        } else {
            nextSeekPosition = seekTableToUse[prevSeekTableIndex + 1];
        }
        // Equal neighbouring entries would divide by zero, so the previous entry's time is used.
        double interpolatedFractionInSeekTableRange = (prevSeekPosition == nextSeekPosition) ? 0
                : (fractionInTable - prevSeekPosition) / (nextSeekPosition - prevSeekPosition);
        long timeUsRange = nextSeekTimeUs - prevSeekTimeUs;
        return Math.round(interpolatedFractionInSeekTableRange * timeUsRange) + prevSeekTimeUs;
    }

    @Override
    public long getEndPosition() {
        return endPosition;
    }

    @Override
    public boolean isSeekable() {
        return seekTable != null;
    }

    @Override
    public SeekResult getSeekPoints(long timeUs) {
        if (!isSeekable()) {
            SeekPoint startSeekPoint = new SeekPoint(/* timeUs= */ 0, dataStart + headerSize);
            return new SeekResult(startSeekPoint, startSeekPoint);
        }
        // Times outside 0 to the duration are clamped first, and that clamped time is the one
        // reported in the seek point.
        long timeUsQuantized = MathUtils.clamp(timeUs, 0, totalDurationUs);
        /*在搜索表中找到搜索点之前的搜索表条目*/
        double percentQuantized = (timeUsQuantized * 100d / totalDurationUs);
        double scaledPosition;
        // 0 percent maps to the start of the table and 100 percent to its end, so index + 1 is
        // never read past entry 99.
        if (percentQuantized <= 0) {
            scaledPosition = 0;
        } else if (percentQuantized >= 100) {
            scaledPosition = 256;
        } else {
            int index = (int) percentQuantized;
            double firstRef = Objects.requireNonNull(seekTable)[index];
            double secondRef;
            if (index == 100 - 1) {
                secondRef = 256;
            } else {
                secondRef = seekTable[index + 1];
            }
            // For example, at 25.5 percent with entry 25 = 60 and entry 26 = 70, the scaled
            // position is 65; with a dataSize of 1024, that is byte 260.
            scaledPosition = firstRef + (secondRef - firstRef) * (percentQuantized - index);
        }
        double offsetQuantized = scaledPosition / 256;
        long targetPosition = Math.round(offsetQuantized * dataSize);
        // The target is kept between headerSize and the last data byte, so a seek never lands
        // inside the header or at the end.
        targetPosition = MathUtils.clamp(targetPosition, headerSize, dataSize - 1);
        SeekPoint seekPoint = new SeekPoint(timeUsQuantized, dataStart + targetPosition);
        // The start and end of the result are the same point, because the interpolation gives one
        // exact position.
        return new SeekResult(seekPoint, seekPoint);
    }

    @Override
    public int getFrameCount() {
        return frameCount;
    }

    @Override
    public long getDurationUs() {
        return totalDurationUs;
    }
}
