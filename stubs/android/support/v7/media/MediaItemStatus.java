/* Stand-in for the support library's mediarouter (cast routes): MediaItemStatus. */
package android.support.v7.media;

/**
 * Holds state, position and duration exactly as given; the library builds this class through a
 * builder over a bundle, not through this constructor.
 */
public final class MediaItemStatus {
    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;
    public static final int PLAYBACK_STATE_CANCELED = 5;
    public static final int PLAYBACK_STATE_INVALIDATED = 6;
    public static final int PLAYBACK_STATE_ERROR = 7;

    private final int playbackState;
    private final long contentPosition;
    private final long contentDuration;

    public MediaItemStatus(int playbackState, long contentPosition, long contentDuration) {
        this.playbackState = playbackState;
        this.contentPosition = contentPosition;
        this.contentDuration = contentDuration;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getContentPosition() {
        return contentPosition;
    }

    public long getContentDuration() {
        return contentDuration;
    }

    @Override
    public String toString() {
        return "MediaItemStatus{state=" + playbackState + ", position=" + contentPosition + "}";
    }
}
