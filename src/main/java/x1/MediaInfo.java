/*
 * Holds one media request as final fields filled from a mutable Builder whose setters each return
 * the builder, so calls chain and end in build. Setters left uncalled leave null or zero in the
 * result.
 */
package x1;

import java.net.URI;

/**
 * A media request: where to read, which byte range, under what title, with which flags.
 */
public final class MediaInfo {
    public final URI location;
    public final long position;
    public final long length;
    public final String title;
    public final int flags;

    /**
     * Copies the builder's current values, so later setter calls on the same builder leave a
     * MediaInfo already built unchanged, and each build gives a separate snapshot.
     */
    private MediaInfo(Builder builder) {
        this.location = builder.location;
        this.position = builder.position;
        this.length = builder.length;
        this.title = builder.title;
        this.flags = builder.flags;
    }

    public static final class Builder {
        private URI location;
        private long position;
        private long length;
        private String title;
        private int flags;

        public Builder setLocation(URI location) {
            this.location = location;
            return this;
        }

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
