package com.renvezo.radiobox.player;

/**
 * Callers drive a player through these calls, which return nothing. Its state is learned only
 * through PlaybackListener.
 */
public interface Player {
    enum PlaybackState {
        /**
         * When the player is loading buffer with data.
         */
        LOADING,
        /**
         * When player have buffered data and started playback.
         */
        PLAYING,
        /**
         * When player have ended playback of media (reached end of stream).
         */
        ENDED,
        /**
         * When player have paused playback.
         */
        PAUSED,
        /**
         * When player have stopped playback.
         */
        STOPPED,
        /**
         * When playback was interrupted by error.
         */
        ERROR
    }

    /**
     * MediaRouterPlayerImpl reports ERROR, and STOPPED when no item status is at hand, with zero
     * position and duration. Those values are not a real playback position.
     */
    interface PlaybackListener {
        /**
         * Notifies about playback state changes.
         */
        void onStateChanged(PlaybackState state, long position, long duration);

        /**
         * Notifies about playback progress if player is playing data stream (media)
         * with known duration.
         */
        void onProgress(long position, long duration);

        /**
         * Notifies about buffer progress, when player is playing data stream (media)
         * with known duration, and buffering more of it.
         *
         * @param bufferedPositionPercentage buffered media position in percents (buffered data).
         */
        void onBufferUpdate(int bufferedPositionPercentage);
    }

    /**
     * Provide listener object to player. Listener returns playback callbacks.
     */
    void setListener(PlaybackListener listener);

    /**
     * Plays URL in the player.
     */
    void play(String uri);

    /**
     * Stops URL playback.
     */
    void stop();

    /**
     * Pauses URL playback. Followed by 'resume'.
     */
    void pause();

    /**
     * Resumes URL playback. Preceded by 'pause'.
     */
    void resume();

    /**
     * Sets volume multiplier.
     */
    void setVolume(float volumeMultiplier);

    /**
     * Seeks to position.
     */
    void seekTo(long positionMs);
}
