// Shared by the ad-network stand-ins (Mobile Ads, Audience Network, InMobi, MoPub, Taboola):
// the plain view a loaded stand-in ad shows, and the asynchronous delivery of SDK callbacks.
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdPlaceholder {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdPlaceholder() {}

    /** A 300x250dp grey box that names the network, as a medium-rectangle ad would fill. */
    public static TextView create(Context context, String network) {
        TextView view = new TextView(context);
        view.setText("Ad · " + network);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFFE0E0E0);
        view.setTextColor(0xFF424242);
        float density = context.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (300 * density), (int) (250 * density)));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return view;
    }

    /** SDKs answer a load later, on the main thread. */
    public static void post(Runnable callback) {
        MAIN.post(callback);
    }
}
