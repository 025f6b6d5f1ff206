/*
 * Stand-in for the support library's MediaRouter: the routes are this device's own (default) route
 * and one per receiver device the in-process Cast stand-in offers (LocalCastReceiver); selecting a
 * route tells the callbacks
 * (mediarouter-v7 is not served here; see README "Stand-ins").
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.LocalCastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static final java.util.Map<Context, MediaRouter> instances = new java.util.WeakHashMap<>();

    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;
    private final List<Registration> callbacks = new ArrayList<>();

    private MediaRouter() {
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone",
                Collections.singletonList("android.media.intent.category.LIVE_AUDIO"), new Bundle());
        selectedRoute = defaultRoute;
    }

    /** One router per application. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        MediaRouter router = instances.get(app);
        if (router == null) {
            router = new MediaRouter();
            instances.put(app, router);
        }
        return router;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    /** The default route, then one per receiver device. */
    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        routes.add(defaultRoute);
        // Each call builds new RouteInfo objects from LocalCastReceiver.all(), unlike the support
        // library, which hands back the same route objects, so routes here must be compared by id
        // (as selectRoute does) rather than by identity.
        for (LocalCastReceiver receiver : LocalCastReceiver.all()) {
            routes.add(new RouteInfo(this, receiver.getDevice().getDeviceId(), receiver.getDevice().getFriendlyName(),
                    Collections.singletonList(LocalCastReceiver.CATEGORY_CAST), receiver.getDevice().toBundle()));
        }
        return routes;
    }

    /**
     * This stub ignores flags and checks neither argument, where the support library uses the
     * flags for discovery and throws IllegalArgumentException on a null selector or callback; the
     * onRouteAdded replay for routes already present is this stub's own.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        removeCallback(callback);
        callbacks.add(new Registration(selector, callback));
        for (RouteInfo route : getRoutes()) {
            if (!route.isDefault() && selector.matches(route)) {
                callback.onRouteAdded(this, route);
            }
        }
    }

    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    /**
     * Any thread may call this here, whereas the support library requires the main thread and
     * throws IllegalArgumentException for a null route.
     */
    public void selectRoute(RouteInfo route) {
        if (route.getId().equals(selectedRoute.getId())) {
            return;
        }
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Registration registration : new ArrayList<>(callbacks)) {
            if (registration.selector.matches(old)) {
                registration.callback.onRouteUnselected(this, old);
            }
        }
        for (Registration registration : new ArrayList<>(callbacks)) {
            if (registration.selector.matches(route)) {
                registration.callback.onRouteSelected(this, route);
            }
        }
    }

    private static final class Registration {
        final MediaRouteSelector selector;
        final Callback callback;

        Registration(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;

        RouteInfo(MediaRouter router, String id, String name, List<String> controlCategories, Bundle extras) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        List<String> getControlCategories() {
            return controlCategories;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matches(this);
        }

        public void select() {
            router.selectRoute(this);
        }
    }
}
