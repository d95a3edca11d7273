/* Stand-in for the support library's mediarouter (cast routes): MediaRouteActionProvider. Its
 * "Cast" button lists the phone and the routes that match the selector, and selects the one
 * chosen. */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteActionProvider extends ActionProvider {
    private final Context context;
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Stores null without complaint; the library's setRouteSelector throws
     * IllegalArgumentException on a null selector.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        // Gives a plain Button labelled Cast, where the library returns a MediaRouteButton.
        Button button = new Button(context);
        button.setText("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooser();
            }
        });
        return button;
    }

    void showChooser() {
        final MediaRouter router = MediaRouter.getInstance(context);
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.isDefault() || (selector != null && route.matchesSelector(selector)))
                routes.add(route);
        CharSequence[] names = new CharSequence[routes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = routes.get(i).getName();
        new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                router.selectRoute(routes.get(which));
            }
        }).show();
    }
}
