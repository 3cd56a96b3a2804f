/*
 * Contract for mapping between sample indices, times and stream positions, with seek point, size
 * and length queries for each sample index.
 */
package app.selvovio;

import i1.SeekPoints;

public interface SeekTable {
    public long getOffsetAt(long index);
    boolean isSeekable();
    long getDuration(long total);
    long getStartPosition();
    long getTotalLength(long total, long limit);
    long getSampleTime(long time, long total);
    long getSampleSize(long index, long total);
    long getMaxTimeUs(long total, long limit);
    SeekPoints getSeekPoints(long index);
    long getMinTime(long total, long limit);
}
