/*
 * Builds MediaInfo from a track group and its seek points. The location is resolved against a
 * base, position and length come from the seek points, and the caller passes the flags.
 * resolveTitle uses the group's title, or falls back to the first format's path resolved the same
 * way when the group has none.
 */
package app.selvovio;

import i1.SeekPoints;
import i1.TrackFormat;
import i1.TrackGroup;

import x1.MediaInfo;

public abstract class MediaInfoFactory {
    public static MediaInfo create(TrackGroup trackGroup, String base, SeekPoints seekPoints, int flags){
        return new MediaInfo.Builder()
                .setLocation(seekPoints.resolve(base))
                .setPosition(seekPoints.position)
                .setLength(seekPoints.length)
                .setTitle(MediaInfoFactory.resolveTitle(trackGroup, seekPoints))
                .setFlags(flags)
                .build();
    }

    public static String resolveTitle(TrackGroup trackGroup, SeekPoints seekPoints){
        String title = trackGroup.getTitle();
        if(title == null){
            Object object = trackGroup.formats.get(0);
            TrackFormat format =(TrackFormat)object;
            title = seekPoints.resolve(format.path).toString();
        }
        return title;
    }
}
