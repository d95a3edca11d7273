/* Stand-in for OkHttpClient under the obfuscated name ExoPlayerImpl calls: it carries the timeouts. */
package okhttp3;

import java.util.concurrent.TimeUnit;

import okhttp3.internal.c_2;

public class u {
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;

    u(a_2 builder) {
        connectTimeoutMillis = builder.connectTimeout;
        readTimeoutMillis = builder.readTimeout;
    }

    /** OkHttpClient.Builder */
    public static final class a_2 {
        int connectTimeout = 10000;
        int readTimeout = 10000;
        /** writeTimeout */
        public int A = 10000;

        /** connectTimeout */
        public a_2 a(long timeout, TimeUnit unit) {
            connectTimeout = c_2.a("timeout", timeout, unit);
            return this;
        }

        /** readTimeout */
        public a_2 b(long timeout, TimeUnit unit) {
            readTimeout = c_2.a("timeout", timeout, unit);
            return this;
        }

        /** build */
        public u a() {
            return new u(this);
        }
    }
}
