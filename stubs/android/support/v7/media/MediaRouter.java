/* Stand-in for the support library's mediarouter (cast routes): MediaRouter. It knows the local
 * route and the remote routes that devices announce through addRoute, and tells its callbacks
 * which route is selected. */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a phone route, which starts out selected, and any routes added later; on each change of
 * selection, every callback first hears of the unselected route and then of the selected one.
 */
public final class MediaRouter {
    private static MediaRouter instance;

    private final Context context;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        this.context = context;
        selectedRoute = new RouteInfo(this, "Phone");
        routes.add(selectedRoute);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new MediaRouter(context.getApplicationContext());
        return instance;
    }

    /**
     * The selector is ignored, so every callback hears every selection; the library instead
     * filters selection events by the selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return routes.get(0);
    }

    /** A device on the network announces a route with the control categories it supports. */
    public RouteInfo addRoute(String name, String... controlCategories) {
        RouteInfo route = new RouteInfo(this, name, controlCategories);
        routes.add(route);
        return route;
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute)
            return;
        RouteInfo previous = selectedRoute;
        selectedRoute = route;
        for (Callback callback : new ArrayList<>(callbacks))
            callback.onRouteUnselected(this, previous);
        for (Callback callback : new ArrayList<>(callbacks))
            callback.onRouteSelected(this, route);
    }

    public static class RouteInfo {
        private final MediaRouter router;
        private final String name;
        private final List<String> controlCategories;

        RouteInfo(MediaRouter router, String name, String... controlCategories) {
            this.router = router;
            this.name = name;
            this.controlCategories = Arrays.asList(controlCategories);
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return this == router.getDefaultRoute();
        }

        public boolean supportsControlCategory(String category) {
            return controlCategories.contains(category);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.controlCategories)
                if (supportsControlCategory(category))
                    return true;
            return false;
        }

        public void select() {
            router.selectRoute(this);
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
