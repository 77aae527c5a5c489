/*
 * Process-wide entry point for push handling. Callers store the current push's type, payload and
 * foreground state here, then call query methods that classify the push (order, order state, chat,
 * news, referral, auth) and pull identifiers out of the payload. Every query reads whatever
 * setMessageType and setData last stored, so these shared fields describe one push at a time and
 * must be set before the queries run. Display work goes to a NotificationSender, token work to an
 * FcmHandler, and the availability flag to PushTokenStorage.
 */
package ru.zenrenix.taxophone.provider.push_provider;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.news.NewsManager;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.push_provider.internal.OrderBundleChecker;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushTokenStorage;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmHandler;
import ru.zenrenix.taxophone.provider.push_provider.internal.notification.NotificationSender;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;

public class PushManager {

    private FcmHandler fcmHandler = new FcmHandler();
    private NotificationSender notificationSender = new NotificationSender();

    private Map<String, String> data;
    private String messageType;
    private boolean foreground;

    private static PushManager instance;

    private PushManager() {
    }

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static PushManager getInstance() {

        if (instance == null)
            synchronized (PushManager.class) {
                if (instance == null)
                    instance = new PushManager();
            }

        return instance;
    }

    public void showRemoteMessage(RemoteMessage message) {
        notificationSender.showRemoteMessage(message);
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void showMessage(String type, String message) {
        notificationSender.showMessage(type, message);
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void reset() {
        fcmHandler.reset();
    }

    /**
     * A new FCM token: stored and registered with the server.
     */
    public void onNewToken(String token) {
        fcmHandler.onNewToken(token);
    }

    public void setPushNotificationsAvailable(boolean available) {
        PushTokenStorage.setPushNotificationsAvailable(available);
    }

    public boolean isPushAvailable() {
        return PushTokenStorage.isPushNotificationsAvailable();
    }

    public void clearNotifications() {
        notificationSender.cancelAll();
    }

    /**
     * True only for the three order-related types when they carry an order_id, the state is not
     * finished, and the push does not point to a new order bundle. For example, an orderState push
     * with an order_id and state finished returns false.
     */
    public boolean isOrderMessage() {

        if (!"orderState".equals(messageType)
                && !"client_order_message".equals(messageType)
                && !"chat_message".equals(messageType))
            return false;

        String orderId = data != null ? data.get("order_id") : null;
        return orderId != null && !isOrderFinished() && !hasNewOrderBundle();
    }

    /**
     * An orderState push counts here only when it names a bundle other than 0 and the order is not
     * already tracked as active in that bundle. This is exactly the case that isOrderMessage
     * excludes.
     */
    public boolean isOrderStateMessage() {
        if ("orderState".equals(messageType)) {
            return hasNewOrderBundle();
        }
        return false;
    }

    public String getOrderId() {
        if ("orderState".equals(messageType)
                || "chat_message".equals(messageType)
                || "client_order_message".equals(messageType))
            return data != null ? data.get("order_id") : null;

        return null;
    }

    public String getOrderBundleId() {
        if ("orderState".equals(messageType)) {
            return data != null ? data.get("order_bundle_id") : null;
        }

        return null;
    }

    /**
     * A missing or empty vtm_key never counts as a mismatch. When there is no mismatch, the stored
     * foreground flag is cleared as a side effect, so a later isForeground call returns false.
     */
    public boolean checkVtmKeyMismatch() {

        String vtmKey = data != null ? data.get("vtm_key") : null;
        String vtmKeyFromCity = CityProvider.getInstance().getCityVtmKey();
        boolean hasMismatch = !TextUtils.isEmpty(vtmKey) && !vtmKey.equals(vtmKeyFromCity);
        if (!hasMismatch) {
            setForeground(false);
        }
        return hasMismatch;
    }

    public String getVtmKey() {
        return data != null ? data.get("vtm_key") : null;
    }

    public boolean isChatMessage() {
        return data != null && "chat_message".equals(messageType);
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isAuthRequired() {
        return "needAuth".equals(messageType);
    }

    /**
     * Saves the payload's referral_code to ReferralProvider and marks it as received. Returns
     * false for other types or when the code is absent, and in those cases ReferralProvider is
     * left untouched.
     */
    public boolean handleReferralCode() {

        if (!"referralCode".equals(messageType))
            return false;

        String referralCode = data != null ? data.get("referral_code") : null;

        if (referralCode != null) {
            ReferralProvider.getInstance().setReferralCode(referralCode);
            ReferralProvider.getInstance().setReferralCodeReceived(true);
        }
        return referralCode != null;
    }

    /**
     * True while the push being handled is a news push.
     */
    public boolean hasUnreadNews() {
        return data != null && "client_news".equals(messageType);
    }

    /**
     * For a client_news push, parses the payload into a NewsItem, stores it and passes its id and
     * link to notifyNewsReceived. Returns whether parsing produced an item.
     */
    public boolean handleClientNews() {

        if (!"client_news".equals(messageType))
            return false;

        NewsItem newsItem = data != null ? NewsManager.getInstance().parseNews(data) : null;
        if (newsItem != null) {
            NewsManager.getInstance().addNews(newsItem);
            NewsManager.getInstance().notifyNewsReceived(newsItem.getId(), newsItem.getLink());
        }
        return newsItem != null;
    }

    private boolean hasNewOrderBundle() {
        String bundleId = data != null ? data.get("order_bundle_id") : null;

        // A bundle id of "0" is treated as no bundle. The null check on bundleId also guarantees
        // data is non-null before isOrderInBundle dereferences it, because bundleId is null
        // whenever data is.
        return bundleId != null && !bundleId.equals("0") && !isOrderInBundle();
    }

    private boolean isOrderInBundle() {
        return OrderBundleChecker.isOrderInBundle(data.get("order_bundle_id"), data.get("order_id"));
    }

    private boolean isOrderFinished() {
        if (data == null)
            return false;

        String state = data.get("state");

        return state != null && state.equals("finished");
    }
}
