/*
 * Walks one lookup end to end and prints the results. A time goes to a sample through
 * SampleSeekTable, and that sample's seek points then feed MediaInfoFactory twice, once with a
 * group title and once without.
 */
package example;

import app.selvovio.MediaInfoFactory;
import app.selvovio.SampleSeekTable;

import h0.SampleTable;

import i1.SeekPoints;
import i1.TrackFormat;
import i1.TrackGroup;

import java.util.List;

import org.junit.Test;

import x1.MediaInfo;

/**
 * Plays the media player that calls app.selvovio: finds the sample for a time and builds the
 * media request for it. Run: mvn test -Dtest=MediaExample
 */
public class MediaExample {

    @Test
    public void run() {
        SampleTable table = new SampleTable(new long[] {1000, 2000, 3000}, new long[] {0, 4096, 9216},
                new long[] {4096, 5120, 3072}, new int[] {4000, 5000, 3000});
        SampleSeekTable seekTable = new SampleSeekTable(table, 500);
        // With the table's offset of 500, 2200 looks up 2700, which falls in sample 1 (time 2000),
        // so its offset prints 1500 and its size 5000.
        long sample = seekTable.getSampleTime(2200, 0);
        SeekPoints seekPoints = seekTable.getSeekPoints(sample);
        System.out.println("sample " + sample + " at " + seekTable.getOffsetAt(sample) + ", size " + seekTable.getSampleSize(sample, 0));

        String base = "https://media.example/track/seg.mp4";
        List<TrackFormat> formats = List.of(new TrackFormat("https://media.example/track/audio.mp4"));
        print(MediaInfoFactory.create(new TrackGroup("Evening news", formats), base, seekPoints, 1));
        // Without a group title, the printed title comes from the first format's path, as
        // SelvovioTest checks.
        print(MediaInfoFactory.create(new TrackGroup(null, formats), base, seekPoints, 0));
    }

    private static void print(MediaInfo info) {
        System.out.println("location " + info.location + ", position " + info.position + ", length " + info.length
                + ", title " + info.title + ", flags " + info.flags);
    }
}
