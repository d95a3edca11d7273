/* Stand-in for the support library's mediarouter (cast routes): RemotePlaybackClient. The remote
 * device it talks to is played here: it opens the item's stream, reads it at 128 kbit/s
 * (standin.StreamReading), and reports the item's status (pending, playing, paused, finished,
 * error) on the main looper. */
package android.support.v7.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import standin.StreamReading;

/**
 * Acts without checking route support or a current session, where the library throws; the item
 * state is shared with the reading thread, and replies queued on the main looper are dropped once
 * release is called.
 */
public class RemotePlaybackClient {
    static final String REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    private static int nextId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaRouter.RouteInfo route;
    private StatusCallback statusCallback;
    private String sessionId;
    private volatile int itemState = -1;
    private volatile boolean released;

    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
        this.route = route;
    }

    public boolean isRemotePlaybackSupported() {
        return route.supportsControlCategory(REMOTE_PLAYBACK);
    }

    public boolean isSessionManagementSupported() {
        // Answers by category alone, whereas the library asks whether the route supports the
        // start, get and end session actions.
        return route.supportsControlCategory(REMOTE_PLAYBACK);
    }

    public boolean hasSession() {
        return sessionId != null;
    }

    public void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * The listener is ignored, so no message ever arrives.
     */
    public void setOnMessageReceivedListener(OnMessageReceivedListener listener) {
    }

    public void startSession(Bundle extras, SessionActionCallback callback) {
        sessionId = "session" + (++nextId);
        replySession(callback, MediaSessionStatus.SESSION_STATE_ACTIVE);
    }

    public void endSession(Bundle extras, SessionActionCallback callback) {
        replySession(callback, MediaSessionStatus.SESSION_STATE_ENDED);
        sessionId = null;
        itemState = MediaItemStatus.PLAYBACK_STATE_CANCELED;
    }

    public void play(final Uri contentUri, String mimeType, Bundle metadata, long positionMs,
                     Bundle extras, final ItemActionCallback callback) {
        final String itemId = "item" + (++nextId);
        itemState = MediaItemStatus.PLAYBACK_STATE_PENDING;
        final MediaItemStatus status = new MediaItemStatus(itemState, 0, 0);
        final String id = sessionId;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, id, new MediaSessionStatus(MediaSessionStatus.SESSION_STATE_ACTIVE), itemId, status);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(contentUri.toString(), itemId);
            }
        }, "RemotePlayback").start();
    }

    public void pause(Bundle extras, SessionActionCallback callback) {
        changeState(MediaItemStatus.PLAYBACK_STATE_PAUSED, callback);
    }

    public void resume(Bundle extras, SessionActionCallback callback) {
        changeState(MediaItemStatus.PLAYBACK_STATE_PLAYING, callback);
    }

    public void release() {
        released = true;
    }

    private void changeState(int state, SessionActionCallback callback) {
        itemState = state;
        replySession(callback, MediaSessionStatus.SESSION_STATE_ACTIVE);
        notifyItem(null);
    }

    private void replySession(final SessionActionCallback callback, final int sessionState) {
        final String id = sessionId;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, id, new MediaSessionStatus(sessionState));
            }
        });
    }

    private void read(String url, final String itemId) {
        try {
            new StreamReading() {
                @Override
                protected void started() {
                    itemState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                    notifyItem(itemId);
                }

                @Override
                protected boolean paused() {
                    return itemState == MediaItemStatus.PLAYBACK_STATE_PAUSED;
                }

                @Override
                protected boolean stopped() {
                    return released || itemState == MediaItemStatus.PLAYBACK_STATE_CANCELED;
                }
            }.read(url);
            if (itemState != MediaItemStatus.PLAYBACK_STATE_CANCELED)
                itemState = MediaItemStatus.PLAYBACK_STATE_FINISHED;
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            itemState = MediaItemStatus.PLAYBACK_STATE_ERROR;
        }
        notifyItem(itemId);
    }

    private void notifyItem(final String itemId) {
        final MediaItemStatus status = new MediaItemStatus(itemState, 0, 0);
        final String id = sessionId;
        post(new Runnable() {
            @Override
            public void run() {
                if (statusCallback != null)
                    statusCallback.onItemStatusChanged(null, id,
                            new MediaSessionStatus(MediaSessionStatus.SESSION_STATE_ACTIVE), itemId, status);
            }
        });
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released)
                    runnable.run();
            }
        });
    }

    public abstract static class ActionCallback {
        public void onError(String error, int code, Bundle data) {
        }
    }

    public abstract static class SessionActionCallback extends ActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        }
    }

    public abstract static class ItemActionCallback extends ActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                             String itemId, MediaItemStatus itemStatus) {
        }
    }

    public abstract static class StatusCallback {
        public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                                        String itemId, MediaItemStatus itemStatus) {
        }

        public void onSessionStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        }
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(String sessionId, Bundle message);
    }
}
