/*
 * Keeps the company's discounts and guide pages in memory as an unmodifiable list that each load
 * replaces whole. getDiscounts starts a background load through refreshDiscounts until one has
 * succeeded, and the loading flag keeps loads from overlapping. fetchDiscounts parses the server's
 * answer and carries over viewed marks already set locally. markDiscountsViewed changes the marks
 * at once and sends their ids afterwards, so shouldShowDiscounts changes its answer without
 * waiting for a reload.
 */
package ru.zenrenix.taxophone.provider.discounts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

/**
 * The company's discounts and guide pages. They are loaded in the background; getDiscounts()
 * returns what has been loaded so far.
 */
public class DiscountsProvider {

    /**
     * Only this exact kind makes an item a guide; any other value, or a missing kind (read as ""),
     * makes it a discount.
     */
    private static final String KIND_GUIDE = "guide";

    private static final String GUIDES_SHOWN_KEY = "GuidesShown";

    private static DiscountsProvider instance;

    /**
     * Starts empty so readers never see null, and is replaced whole rather than changed in place,
     * so a reader iterating the old list is not disturbed.
     */
    private volatile List<Discount> discounts = Collections.emptyList();

    /**
     * Set only after a successful fetch, so a failed load leaves it false and the next
     * getDiscounts call tries again.
     */
    private volatile boolean loaded;

    private volatile boolean loading;

    private DiscountsProvider() {
    }

    public static DiscountsProvider getInstance() {
        if (instance == null) {
            synchronized (DiscountsProvider.class) {
                if (instance == null) {
                    instance = new DiscountsProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Discounts and guides in the server's order; never null. The first call starts the load.
     */
    public List<Discount> getDiscounts() {
        if (!loaded) {
            refreshDiscounts();
        }
        return discounts;
    }

    /**
     * Starts loading the list in the background; a load already running is not repeated.
     */
    public void refreshDiscounts() {
        // The check and the set happen under the lock, so two callers cannot both start a load.
        // doFinally clears the flag after success or error, so a failed load does not block later
        // ones.
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        Completable.fromAction(this::fetchDiscounts)
                .subscribeOn(Schedulers.io())
                .doFinally(() -> loading = false)
                .subscribe(() -> { }, Logger.getInstance()::logException);
    }

    /**
     * Marks the items viewed here at once and on the server in the background.
     */
    public void markDiscountsViewed(List<Discount> viewed) {
        if (viewed == null || viewed.isEmpty()) {
            return;
        }
        JsonArray ids = new JsonArray();
        for (Discount discount : viewed) {
            // Items already viewed are skipped, so a repeated call with the same list sends
            // nothing. For example, three items of which one was viewed send two ids.
            if (discount != null && !discount.viewed) {
                discount.viewed = true;
                ids.add(discount.id);
            }
        }
        if (ids.size() == 0) {
            return;
        }
        JsonObject body = new JsonObject();
        body.add("ids", ids);
        // The server's answer is not checked; only a thrown error reaches the logger, and the
        // local marks stay set either way.
        Completable.fromAction(() -> ZenreNixApi.getInstance().markDiscountsViewed(AuthProvider.getInstance().getAuthToken(), body))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, Logger.getInstance()::logException);
    }

    /**
     * True when there is a discount the client has not viewed yet.
     */
    public boolean shouldShowDiscounts() {
        for (Discount discount : getDiscounts()) {
            // Guides are ignored here, so a list holding only an unviewed guide gives false.
            if (!discount.isGuide() && !discount.viewed) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGuides() {
        for (Discount discount : getDiscounts()) {
            if (discount.isGuide()) {
                return true;
            }
        }
        return false;
    }

    public void markGuidesShown() {
        PreferenceStorage.putBoolean(GUIDES_SHOWN_KEY, true);
    }

    private void fetchDiscounts() throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance()
                .getDiscounts(AuthProvider.getInstance().getAuthToken(), ZenreNixApi.getCompany());
        JsonObject body = response != null ? response.body() : null;
        // A code of 0 means success. Any other code, a missing code or a null body fails the
        // Completable, which the subscriber logs, and the old list and the loaded flag stay as
        // they were.
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("discounts are not available");
        }
        List<Discount> result = new ArrayList<>();
        JsonObject data = body.getAsJsonObject("data");
        // A missing data object or discounts array gives an empty list, which still counts as a
        // successful load; entries that are not objects are skipped.
        JsonArray array = data != null && data.has("discounts") ? data.getAsJsonArray("discounts") : null;
        if (array != null) {
            for (JsonElement element : array) {
                if (element != null && element.isJsonObject()) {
                    result.add(new Discount(element.getAsJsonObject()));
                }
            }
        }
        // Items marked viewed here stay viewed, also when this answer left the server before the
        // mark reached it.
        for (Discount discount : result) {
            for (Discount known : discounts) {
                if (known.id == discount.id && known.viewed) {
                    discount.viewed = true;
                }
            }
        }
        // Written before loaded, so a reader that sees loaded as true also sees this list.
        discounts = Collections.unmodifiableList(result);
        loaded = true;
    }

    /**
     * One discount or guide page.
     */
    public static class Discount {

        private final long id;
        private final String kind;
        private final String title;
        private final String text;
        private final String imageUrl;
        private final String link;
        /**
         * The only field that changes after parsing: it starts from the server's flag and is later
         * set by markDiscountsViewed or by the merge in fetchDiscounts.
         */
        private volatile boolean viewed;

        Discount(JsonObject json) {
            // A missing or null id becomes 0. A non-numeric id makes getAsLong throw, and that
            // fails the whole load.
            id = json.has("id") && !json.get("id").isJsonNull() ? json.get("id").getAsLong() : 0;
            kind = getString(json, "kind");
            title = getString(json, "title");
            text = getString(json, "text");
            imageUrl = getString(json, "image_url");
            link = getString(json, "link");
            viewed = json.has("viewed") && !json.get("viewed").isJsonNull() && json.get("viewed").getAsBoolean();
        }

        /**
         * Missing and null keys both read as "", so the getters never return null.
         */
        private static String getString(JsonObject json, String key) {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
        }

        public long getId() {
            return id;
        }

        public boolean isGuide() {
            return KIND_GUIDE.equals(kind);
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLink() {
            return link;
        }

        public boolean isViewed() {
            return viewed;
        }
    }
}
