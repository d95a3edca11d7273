/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultLoadControl. */
package com.google.android.exoplayer2;

public final class d_2 {
    /** DefaultLoadControl.Builder */
    public static final class a_2 {
        /** setAllocator */
        public a_2 a(com.google.android.exoplayer2.h.l allocator) {
            return this;
        }

        /** a setter whose constant arguments the build folded away */
        public a_2 a() {
            return this;
        }

        /** createDefaultLoadControl */
        public d_2 b() {
            return new d_2();
        }
    }
}
