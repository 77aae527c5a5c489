/*
 * Keeps news items in memory in per-city lists filled from two sources: pushes, which parseNews
 * turns into items and addNews puts at the front of the current city's list, and server loads,
 * which fetchNews sorts newest first and merges with what is stored. The lists are only touched
 * under this object's lock, and getCityNews creates a list on first use. notifyNewsReceived and
 * setPushSubscribed record which item and which view the news screen opens with, and
 * getRequestedNews looks that item up. Callers get copies of the lists, but the items are shared,
 * so marking one read changes the stored item.
 */
package ru.zenrenix.taxophone.provider.news;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.util.DateUtils;

/**
 * Company news: loaded from the server and received by push, kept in memory per city (newest
 * first), with the unread count for the drawer badge.
 */
public class NewsManager {

    private static NewsManager instance;

    /**
     * News by city id; pushed news go to the current city.
     */
    private final Map<String, List<NewsItem>> newsByCity = new HashMap<>();

    /**
     * Set when the news screen is opened from a push to show one item rather than the list.
     */
    private volatile boolean detailRequested;

    /**
     * Null when the push had no id; getRequestedNews then matches by requestedNewsLink instead.
     */
    private volatile Long requestedNewsId;

    private volatile String requestedNewsLink;

    private NewsManager() {
    }

    public static NewsManager getInstance() {
        if (instance == null) {
            synchronized (NewsManager.class) {
                if (instance == null) {
                    instance = new NewsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a news item from the data of a "client_news" push: "news_id" (or "id"), "title" (or
     * "msg" beside "body"), "body" (or "msg"), "link", "category_id". Null when the push carries
     * neither an id nor a text.
     */
    public NewsItem parseNews(Map<String, String> pushData) {
        if (pushData == null) {
            return null;
        }
        // news_id wins over id. An id that is not a whole number, such as "12a", reads as null,
        // and the push is then kept only if it has a text.
        Long id = parseLong(pushData.get("news_id") != null ? pushData.get("news_id") : pushData.get("id"));
        String text = pushData.get("body") != null ? pushData.get("body") : pushData.get("msg");
        if (id == null && TextUtils.isEmpty(text)) {
            return null;
        }
        // For example, msg "Sale" with body "-20% today" gives the title "Sale" and the text "-20%
        // today", while msg "Hello" alone gives the text "Hello" and an empty title.
        String title = pushData.get("title");
        // A news push carries its heading in "msg" (the notification's title) and its text in
        // "body".
        if (title == null && pushData.get("body") != null) {
            title = pushData.get("msg");
        }
        String link = pushData.get("link");
        // A missing title, text or link becomes "", and the date is the time of receipt, not a
        // server date.
        NewsItem item = new NewsItem(id, title != null ? title : "", text != null ? text : "", new Date(),
                link != null ? link : "");
        Long categoryId = parseLong(pushData.get("category_id"));
        if (categoryId != null) {
            item.setCategoryId(categoryId.intValue());
        }
        return item;
    }

    /**
     * Stores the item for the current city; an item with the same id replaces the old one.
     */
    public synchronized void addNews(NewsItem item) {
        if (item == null) {
            return;
        }
        // The city is read when the push arrives, so after a later city switch the item stays
        // under the old city.
        List<NewsItem> news = getCityNews(CityProvider.getInstance().getCityId());
        // indexOfId never matches a null id, so an item without an id is always added and never
        // replaces another.
        removeById(news, item.getId());
        news.add(0, item);
    }

    /**
     * Remembers the pushed item, so the news screen opens on it.
     */
    public void notifyNewsReceived(Long id, String link) {
        requestedNewsId = id;
        requestedNewsLink = link;
        Logger.getInstance().logTagged(NewsManager.class, "NEWS", "received " + id);
    }

    /**
     * Unread items of the city; 0 for an unknown city.
     */
    public synchronized long getUnreadCount(String cityId) {
        // getCityNews creates an empty list for a city not seen before, so the count is 0 and the
        // map gains an entry.
        long count = 0;
        for (NewsItem item : getCityNews(cityId)) {
            if (!item.isRead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * True: the news screen shows the pushed item; false: the list.
     */
    public void setPushSubscribed(boolean subscribed) {
        // Only records the request; the id and link come from notifyNewsReceived, which must run
        // before getRequestedNews can find the item.
        detailRequested = subscribed;
    }

    public boolean isDetailRequested() {
        return detailRequested;
    }

    /**
     * The item last announced by notifyNewsReceived, from the stored news; null when it is not
     * stored.
     */
    public synchronized NewsItem getRequestedNews() {
        Long id = requestedNewsId;
        for (NewsItem item : getCityNews(CityProvider.getInstance().getCityId())) {
            // With an id the match is by id alone; without one, the first stored item with the
            // same link is returned.
            if (id != null ? id.equals(item.getId()) : TextUtils.equals(requestedNewsLink, item.getLink())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The stored news of the current city, newest first.
     */
    public synchronized List<NewsItem> getNews() {
        return new ArrayList<>(getCityNews(CityProvider.getInstance().getCityId()));
    }

    /**
     * Loads the company's news from the server and stores them for the current city; pushed items
     * the server does not list yet are kept.
     */
    public Single<List<NewsItem>> loadNews() {
        // Nothing runs until subscription, and no scheduler is set, so the request runs on the
        // subscriber's thread. A failed answer reaches the subscriber as an IOException.
        return Single.fromCallable(this::fetchNews);
    }

    /**
     * Marks the item read here and on the server.
     */
    public Single<Boolean> markAsRead(NewsItem item) {
        return Single.fromCallable(() -> {
            if (item == null || item.isRead()) {
                return false;
            }
            // Set before the request, so the item stays read even when the server call fails and
            // the Single gives false.
            item.setRead(true);
            if (item.getId() == null) {
                // With no id there is nothing to send, so the local mark alone counts as success.
                return true;
            }
            JsonObject body = new JsonObject();
            JsonArray ids = new JsonArray();
            ids.add(item.getId());
            body.add("ids", ids);
            Response<JsonObject> response = ZenreNixApi.getInstance().markNewsRead(AuthProvider.getInstance().getAuthToken(), body);
            return isOk(response);
        });
    }

    private List<NewsItem> fetchNews() throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance()
                .getNews(AuthProvider.getInstance().getAuthToken(), ZenreNixApi.getCompany(), 0);
        if (!isOk(response)) {
            throw new IOException("news are not available");
        }
        List<NewsItem> loaded = new ArrayList<>();
        // isOk has already checked the body, so it is not null here; a missing data object or news
        // array leaves the loaded list empty.
        JsonObject data = response.body().getAsJsonObject("data");
        JsonArray array = data != null && data.has("news") ? data.getAsJsonArray("news") : null;
        if (array != null) {
            for (JsonElement element : array) {
                if (element != null && element.isJsonObject()) {
                    loaded.add(toNewsItem(element.getAsJsonObject()));
                }
            }
        }
        // Sorts by date, newest first; items with equal dates keep the server's order because the
        // sort is stable.
        Collections.sort(loaded, (a, b) -> b.getDate().compareTo(a.getDate()));
        // The network call runs outside the lock, and only the merge holds it, so addNews and
        // readers are not blocked during the request.
        synchronized (this) {
            List<NewsItem> news = getCityNews(CityProvider.getInstance().getCityId());
            for (NewsItem item : news) {
                // Stored items without an id, or whose id the server did not return, are put in
                // front of the loaded ones. The rest give way to the server's copy, which brings
                // the server's read flag with it.
                if (item.getId() == null || indexOfId(loaded, item.getId()) < 0) {
                    loaded.add(0, item);
                }
            }
            // The city's list is refilled in place, so the map keeps the same list object.
            news.clear();
            news.addAll(loaded);
            return new ArrayList<>(news);
        }
    }

    private static NewsItem toNewsItem(JsonObject json) {
        Long id = json.has("id") && !json.get("id").isJsonNull() ? json.get("id").getAsLong() : null;
        Date date;
        if (json.has("date_iso8601") && !json.get("date_iso8601").isJsonNull()) {
            // date_iso8601 is preferred over date; with neither, the item gets the current time.
            date = DateUtils.parseIsoToCalendar(json.get("date_iso8601").getAsString()).getTime();
        } else if (json.has("date") && !json.get("date").isJsonNull()) {
            date = DateUtils.parseServerDateOrNow(json.get("date").getAsString());
        } else {
            date = new Date();
        }
        NewsItem item = new NewsItem(id, getString(json, "title"), getString(json, "text"), date, getString(json, "link"));
        item.setRead(json.has("read") && !json.get("read").isJsonNull() && json.get("read").getAsBoolean());
        if (json.has("category_id") && !json.get("category_id").isJsonNull()) {
            item.setCategoryId(json.get("category_id").getAsInt());
        }
        return item;
    }

    private static int indexOfId(List<NewsItem> news, Long id) {
        for (int i = 0; i < news.size(); i++) {
            if (id != null && id.equals(news.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    private static void removeById(List<NewsItem> news, Long id) {
        int index = indexOfId(news, id);
        if (index >= 0) {
            news.remove(index);
        }
    }

    private static String getString(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static boolean isOk(Response<JsonObject> response) {
        // Success means a body whose code is 0; a missing code or any other value is a failure.
        return response != null && response.body() != null && response.body().has("code")
                && response.body().get("code").getAsInt() == 0;
    }

    private static Long parseLong(String value) {
        // Null or empty gives null; surrounding spaces are trimmed before parsing, so " 42 " gives
        // 42.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<NewsItem> getCityNews(String cityId) {
        // A null city id is stored under "", so news without a known city share one list.
        String key = cityId != null ? cityId : "";
        List<NewsItem> news = newsByCity.get(key);
        if (news == null) {
            news = new ArrayList<>();
            newsByCity.put(key, news);
        }
        return news;
    }
}
