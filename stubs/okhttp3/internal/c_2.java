/* Stand-in for okhttp's Util under the obfuscated name ExoPlayerImpl calls. */
package okhttp3.internal;

import java.util.concurrent.TimeUnit;

public final class c_2 {
    /** checkDuration: the duration in milliseconds; a negative one is refused. */
    public static int a(String name, long duration, TimeUnit unit) {
        if (duration < 0)
            throw new IllegalArgumentException(name + " < 0");
        return (int) Math.min(Integer.MAX_VALUE, unit.toMillis(duration));
    }
}
