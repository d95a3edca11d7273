/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): PlayerMessage, which ExoPlayerImpl never names.
 * The stand-in's renderer makes no sound, so a message (ExoPlayerImpl sends only the volume) changes nothing. */
package com.google.android.exoplayer2;

public final class PlayerMessage {
    /** setType */
    public PlayerMessage a(int type) {
        return this;
    }

    /** setPayload */
    public PlayerMessage a(Object payload) {
        return this;
    }

    /** send */
    public PlayerMessage a() {
        return this;
    }
}
