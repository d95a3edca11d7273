/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultLoadControl. */
package com.google.android.exoplayer2;

public final class d_2 {
    final com.google.android.exoplayer2.h.l allocator;

    d_2(com.google.android.exoplayer2.h.l allocator) {
        this.allocator = allocator;
    }

    /** DefaultLoadControl.Builder */
    public static final class a_2 {
        private com.google.android.exoplayer2.h.l allocator;

        /** setAllocator */
        public a_2 a(com.google.android.exoplayer2.h.l allocator) {
            this.allocator = allocator;
            return this;
        }

        /** a setter whose constant arguments the build folded away */
        public a_2 a() {
            return this;
        }

        /** createDefaultLoadControl */
        public d_2 b() {
            return new d_2(allocator);
        }
    }
}
