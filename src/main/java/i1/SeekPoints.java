package i1;

import java.net.URI;

/**
 * A byte range of a track, with the reference it is read from.
 */
public final class SeekPoints {
    public final String reference;
    public final long position;
    public final long length;

    public SeekPoints(String reference, long position, long length) {
        this.reference = reference;
        this.position = position;
        this.length = length;
    }

    /**
     * The reference resolved against base, or base itself when there is no reference.
     */
    public URI resolve(String base) {
        URI uri = URI.create(base);
        return reference == null ? uri : uri.resolve(reference);
    }
}
