// Shared by the player stand-ins (ExoPlayer, IjkPlayer, the mediarouter's RemotePlaybackClient):
// opens a stream and reads it to its end at 128 kbit/s, as playback would consume it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class StreamReading {
    static final int BYTES_PER_SECOND = 16000;

    /** The first bytes have arrived. */
    protected abstract void started();

    /** Reading waits while this is true. */
    protected abstract boolean paused();

    /** Reading ends early once this is true. */
    protected abstract boolean stopped();

    public final void read(String url) throws IOException, InterruptedException {
        read((HttpURLConnection) new URL(url).openConnection());
    }

    /** A status other than 2xx is an IOException. */
    public final void read(HttpURLConnection connection) throws IOException, InterruptedException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("Response code: " + code);
        }
        byte[] buffer = new byte[4096];
        try (InputStream in = connection.getInputStream()) {
            int read = in.read(buffer);
            started();
            while (read >= 0 && !stopped()) {
                Thread.sleep(read * 1000L / BYTES_PER_SECOND);
                while (paused() && !stopped())
                    Thread.sleep(50);
                read = in.read(buffer);
            }
        }
    }
}
