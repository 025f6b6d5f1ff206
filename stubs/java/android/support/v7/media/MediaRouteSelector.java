/*
 * Stand-in for the support library's MediaRouteSelector: the control categories a route must offer
 * (mediarouter-v7 is not served here; see README "Stand-ins").
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    /** A route matches when it offers each category, or a category the wanted one is a case of ("X/app" of "X"). */
    boolean matches(MediaRouter.RouteInfo route) {
        for (String wanted : controlCategories) {
            boolean offered = false;
            for (String category : route.getControlCategories()) {
                offered |= wanted.equals(category) || wanted.startsWith(category + "/");
            }
            if (!offered) {
                return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
