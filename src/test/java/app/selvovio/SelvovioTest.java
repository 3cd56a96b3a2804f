/*
 * Checks SampleSeekTable over a three-sample table with an offset of 500, and MediaInfoFactory's
 * choice of location and title. Expected values are traced from the table's arrays and from URI
 * resolution.
 */
package app.selvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import h0.SampleTable;

import i1.SeekPoints;
import i1.TrackFormat;
import i1.TrackGroup;

import java.util.List;

import org.junit.Test;

import x1.MediaInfo;

public class SelvovioTest {
    private final SampleTable table = new SampleTable(new long[] {1000, 2000, 3000}, new long[] {0, 4096, 9216},
            new long[] {4096, 5120, 3072}, new int[] {4000, 5000, 3000});
    private final SampleSeekTable seekTable = new SampleSeekTable(table, 500);

    @Test
    public void seekLookupsApplyTheOffsetBothWays() {
        // Lookups behave as if 500 is added before indexOf: 1499 becomes 1999, still sample 0;
        // 1500 becomes 2000, sample 1; 0 becomes 500, before the first sample, so 0.
        assertEquals(0, seekTable.getSampleTime(0, 0));
        assertEquals(0, seekTable.getSampleTime(1499, 0));
        assertEquals(1, seekTable.getSampleTime(1500, 0));
        assertEquals(1, seekTable.getSampleTime(2499, 0));
        assertEquals(2, seekTable.getSampleTime(9000, 0));
        // Going back, sample 1's time of 2000 loses the 500.
        assertEquals(1500, seekTable.getOffsetAt(1));

        SeekPoints points = seekTable.getSeekPoints(2);
        // Position and length come straight from entry 2 of the arrays, and the size from entry 1
        // of sizes.
        assertEquals(9216, points.position);
        assertEquals(3072, points.length);
        assertEquals(5000, seekTable.getSampleSize(1, 0));
        // Duration and total length both equal the sample count of 3.
        assertEquals(3, seekTable.getDuration(0));
        assertEquals(3, seekTable.getTotalLength(0, 0));
        assertTrue(seekTable.isSeekable());
        assertEquals(0, seekTable.getStartPosition());
        assertEquals(-9223372036854775807L, seekTable.getMaxTimeUs(0, 0));
        assertEquals(0, seekTable.getMinTime(0, 0));
    }

    @Test
    public void mediaInfoTakesTheTitleOrResolvesTheFirstFormat() {
        String base = "https://media.example/track/seg.mp4";
        List<TrackFormat> formats = List.of(new TrackFormat("https://media.example/track/audio.mp4"));
        // With a title, the location is base itself, and position and length are sample 1's 4096
        // and 5120.
        MediaInfo titled = MediaInfoFactory.create(new TrackGroup("News", formats), base, seekTable.getSeekPoints(1), 4);
        assertEquals(base, titled.location.toString());
        assertEquals(4096, titled.position);
        assertEquals(5120, titled.length);
        assertEquals("News", titled.title);
        assertEquals(4, titled.flags);

        SeekPoints relative = new SeekPoints("../video/seg2.mp4", 10, 20);
        List<TrackFormat> elsewhere = List.of(new TrackFormat("https://cdn.example/a/b/audio.mp4"));
        MediaInfo untitled = MediaInfoFactory.create(new TrackGroup(null, elsewhere), base, relative, 0);
        // The relative reference resolves against base: seg.mp4 and track drop off, giving
        // /video/seg2.mp4. Without a title, the same reference resolved against the first format's
        // path gives the title, going up from /a/b/ to /a/.
        assertEquals("https://media.example/video/seg2.mp4", untitled.location.toString());
        assertEquals("https://cdn.example/a/video/seg2.mp4", untitled.title);
    }
}
