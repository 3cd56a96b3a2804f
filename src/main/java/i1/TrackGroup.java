package i1;

import java.util.List;

/**
 * Formats of one track, with the group's title.
 */
public final class TrackGroup {
    private final String title;
    public final List<TrackFormat> formats;

    public TrackGroup(String title, List<TrackFormat> formats) {
        this.title = title;
        this.formats = formats;
    }

    /**
     * Null when the group has no title.
     */
    public String getTitle() {
        return title;
    }
}
