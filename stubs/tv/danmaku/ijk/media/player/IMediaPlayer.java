/* Stand-in for IjkPlayer's IMediaPlayer: the members IjkMediaPlayerImpl calls. */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    void start();

    void release();

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
