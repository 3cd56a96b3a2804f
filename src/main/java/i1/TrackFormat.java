package i1;

/**
 * One format of a track, found at path.
 */
public final class TrackFormat {
    public final String path;

    public TrackFormat(String path) {
        this.path = path;
    }
}
