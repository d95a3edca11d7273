/* Stand-in for the support library's mediarouter (cast routes): MediaSessionStatus. */
package android.support.v7.media;

/**
 * Built from a bare state, not the library's builder.
 */
public final class MediaSessionStatus {
    public static final int SESSION_STATE_ACTIVE = 0;
    public static final int SESSION_STATE_ENDED = 1;

    private final int sessionState;

    public MediaSessionStatus(int sessionState) {
        this.sessionState = sessionState;
    }

    public int getSessionState() {
        return sessionState;
    }

    @Override
    public String toString() {
        return "MediaSessionStatus{state=" + sessionState + "}";
    }
}
