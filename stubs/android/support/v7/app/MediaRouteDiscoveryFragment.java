/* Stand-in for the support library's mediarouter (cast routes): MediaRouteDiscoveryFragment. It
 * keeps a callback on the router for its selector while it is started. */
package android.support.v7.app;

import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

public class MediaRouteDiscoveryFragment extends Fragment {
    private MediaRouteSelector selector;
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
    };

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (selector != null)
            MediaRouter.getInstance(requireContext()).addCallback(selector, callback);
    }

    @Override
    public void onStop() {
        MediaRouter.getInstance(requireContext()).removeCallback(callback);
        super.onStop();
    }
}
