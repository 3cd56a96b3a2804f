package h0;

/**
 * A track's samples, one entry a sample in each array, times ascending.
 */
public final class SampleTable {
    public final long[] times;
    public final long[] positions;
    public final long[] lengths;
    public final int[] sizes;
    public final int count;

    public SampleTable(long[] times, long[] positions, long[] lengths, int[] sizes) {
        this.times = times;
        this.positions = positions;
        this.lengths = lengths;
        this.sizes = sizes;
        this.count = times.length;
    }

    /**
     * The index of the last sample whose time is at or before the given time, 0 when the time is
     * before the first sample.
     */
    public int indexOf(long time) {
        int low = 0;
        int high = count - 1;
        int found = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (times[mid] <= time) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }
}
