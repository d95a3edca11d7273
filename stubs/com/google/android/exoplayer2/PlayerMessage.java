/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): PlayerMessage, which ExoPlayerImpl never names. */
package com.google.android.exoplayer2;

public final class PlayerMessage {
    private final x target;
    private int type;
    private Object payload;

    PlayerMessage(x target) {
        this.target = target;
    }

    /** setType; 2 = set volume */
    public PlayerMessage a(int type) {
        this.type = type;
        return this;
    }

    /** setPayload */
    public PlayerMessage a(Object payload) {
        this.payload = payload;
        return this;
    }

    /** send */
    public PlayerMessage a() {
        if (type == 2 && target instanceof com.google.android.exoplayer2.b.p)
            ((com.google.android.exoplayer2.b.p) target).volume = (Float) payload;
        return this;
    }
}
