/* Stand-in for the support library's mediarouter (cast routes): MediaRouteSelector. */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps control categories without duplicates; the library, unlike this stub, rejects a null
 * category.
 */
public final class MediaRouteSelector {
    final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category))
                controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
