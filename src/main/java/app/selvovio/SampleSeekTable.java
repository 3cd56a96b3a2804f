/*
 * Adapts a SampleTable's parallel arrays to SeekTable, shifting times by a fixed offset.
 * getOffsetAt subtracts the offset and getSampleTime adds it back before indexOf. With offset 1000
 * and times[3] at 5000, getOffsetAt(3) gives 4000, and getSampleTime(4000, t) looks up 5000.
 * Indices are cast to int, and getDuration and getTotalLength both return the sample count,
 * ignoring their arguments.
 */
package app.selvovio;

import h0.SampleTable;

import i1.SeekPoints;

public final class SampleSeekTable implements SeekTable {
    private final long offset;
    private final SampleTable table;

    public SampleSeekTable(SampleTable table, long offset){
        this.table = table;
        this.offset = offset;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long getOffsetAt(long index) {
        return this.table.times[(int) index] - this.offset;
    }

    @Override
    public SeekPoints getSeekPoints(long index) {
        // Location is left null; position and length come from the entries at this index.
        return new SeekPoints(null, table.positions[(int) index], table.lengths[(int) index]);
    }

    @Override
    public long getDuration(long time) {
        return this.table.count;
    }

    @Override
    public long getStartPosition() {
        return 0L;
    }

    @Override
    public long getTotalLength(long total, long size) {
        return this.table.count;
    }

    @Override
    public long getSampleTime(long time, long total) {
        return this.table.indexOf(time + this.offset);
    }

    @Override
    public long getSampleSize(long index, long total) {
        return this.table.sizes[(int) index];
    }

    @Override
    public long getMaxTimeUs(long total, long limit) {
        return -9223372036854775807L;
    }

    @Override
    public long getMinTime(long total, long limit) {
        return 0L;
    }
}
