/*
 * Turns push payload maps into system notifications. Remote messages and locally built type/msg
 * maps both end in postNotification, which moves the work onto the main thread. There, the
 * payload's type picks the notification id, channel, title and body field, and a tap intent
 * carrying a copy of the payload to PushActivity is attached. The notification is then posted,
 * followed by a one-second vibration. A payload with no body text produces no notification.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

public class NotificationBuilder {

    void cancelAll() {
        NotificationManager manager = (NotificationManager) TaxophoneApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
    }

    void showRemoteMessage(RemoteMessage message) {
        // Runs before posting, so the client info refresh happens even when the payload has no
        // body and nothing is shown.
        handleOrderFinished(message.getData());
        postNotification(message.getData());
    }

    void showMessage(String type, String message) {
        // Builds a payload with only type and msg. Because getBody reads body for
        // client_order_message and client_news, those two types produce no notification through
        // this path.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("msg", message);
        postNotification(data);
    }

    private static class NotificationIdCounter {

        /**
         * Starts at 3, so the first generated id is 4, keeping dynamic ids clear of the fixed ids
         * 0, 1 and 2. Atomic increments keep ids distinct across threads.
         */
        private static final AtomicInteger counter = new AtomicInteger(3);

        private static int nextId() {
            return counter.incrementAndGet();
        }
    }

    private void postNotification(final Map<String, String> data) {
        final Context context = TaxophoneApplication.getAppContext();
        // Work is posted to the main looper, so callers on any thread return immediately.
        new Handler(context.getMainLooper()).post(() -> NotificationBuilder.this.showNotification(context, data));
    }

    private void showNotification(Context context, Map data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);
        if (notification != null && manager != null) {
            // Reusing one id per type means a new order notification replaces the previous one
            // instead of stacking; the same holds for network and chat.
            manager.notify(getNotificationId(data), notification);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
            }
        }
    }

    private void handleOrderFinished(Map<String, String> data) {
        String type = data.get("type");
        String state = data.get("state");
        if ("orderState".equals(type) && "finished".equals(state)) {
            ClientTypeManager.getInstance().refreshClientInfo();
        }
    }

    /**
     * orderState and client_order_message share id 0, networkState gets 1 and chat_message gets 2.
     * Every other type, including null, gets a fresh counter id, so, for example, news
     * notifications accumulate.
     */
    private static int getNotificationId(Map<String, String> data) {
        String type = data.get("type");

        if (type != null && (type.equals("orderState") || type.equals("client_order_message")))
            return 0;

        if (type != null && type.equals("networkState"))
            return 1;

        if (type != null && type.equals("chat_message"))
            return 2;

        return NotificationIdCounter.nextId();
    }

    // Request code taken from the lower bits of the current time
    private static int generateRequestCode() {
        // The mask keeps the low 28 bits, so the result is always a non-negative int.
        return (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    private boolean isChatMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "chat_message");
    }

    private boolean isClientNews(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_news");
    }

    private boolean isClientOrderMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    private Notification buildNotification(Context context, Map<String, String> data) {

        String body = getBody(data);

        // A null body means no notification at all, and showNotification then skips both notify
        // and vibration.
        if (body != null) {
            Notification notification;

            NotificationCompat.Builder builder;
            // From Android O the sound comes from the channel; older versions set it on the
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, ensureChannel(context, data));
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context));
            }

            BitmapDrawable largeIcon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);

            // Priority 1 is NotificationCompat.PRIORITY_HIGH. Auto-cancel removes the notification
            // once it is tapped, and BigTextStyle lets long text expand past one line.
            builder.setLargeIcon(largeIcon != null ? largeIcon.getBitmap() : null)
                    .setContentTitle(getTitle(context, data))
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(buildContentIntent(context, data))
                    .setPriority(1)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notification_small);
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            notification = builder.build();

            return notification;
        }
        return null;
    }

    private String ensureChannel(Context context, Map<String, String> data) {
        String type = data.get("type");

        String channelId;
        String channelName;
        String channelDescription;

        // The default label shares the first group, so unlisted types land on the order channel.
        // referralCode and client_news use the news channel, chat_message uses the chat channel,
        // and a null type also goes to the order channel.
        if (type != null) {
            switch (type) {
                case "orderState":
                case "networkState":
                case "needAuth":
                default:
                    channelId = "ORDER_CHANNEL_ID";
                    channelName = context.getString(R.string.push_provider_channel_name_orders);
                    channelDescription = context.getString(R.string.push_provider_channel_desc_orders);
                    break;

                case "referralCode":
                case "client_news":
                    channelId = "NEWS_CHANNEL_ID";
                    channelName = context.getString(R.string.push_provider_channel_name_news);
                    channelDescription = context.getString(R.string.push_provider_channel_desc_news);
                    break;

                case "chat_message":
                    channelId = "CHAT_CHANNEL_ID";
                    channelName = context.getString(R.string.push_provider_channel_name_chat);
                    channelDescription = context.getString(R.string.push_provider_channel_desc_chat);
                    break;
            }
        } else {
            channelId = "ORDER_CHANNEL_ID";
            channelName = context.getString(R.string.push_provider_channel_name_orders);
            channelDescription = context.getString(R.string.push_provider_channel_desc_orders);
        }

        // The channel is built and registered on every call, with its sound tagged as notification
        // usage.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        channel.setSound(getSoundUri(context), attributes);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        return channelId;
    }

    private Uri getSoundUri(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no raw push_sound resource exists, and the system default
        // notification sound is used instead.
        int resId = resources.getIdentifier("push_sound", "raw", context.getPackageName());

        if (resId != 0) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(resId))
                    .appendPath(resources.getResourceTypeName(resId))
                    .appendPath(resources.getResourceEntryName(resId))
                    .build();
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private String getBody(Map<String, String> data) {
        // client_order_message and client_news read body; chat_message and every other type read
        // msg.
        return data.get(isClientOrderMessage(data) ? "body" : isChatMessage(data) ? "msg" : isClientNews(data) ? "body" : "msg");
    }

    /**
     * client_order_message uses msg, or the app name when msg is empty. client_news uses msg as
     * is, possibly null. Chat messages get a fixed chat title, and all other types get the app
     * name.
     */
    private String getTitle(Context context, Map<String, String> data) {
        if (isClientOrderMessage(data)) {
            String msg = data.get("msg");
            return TextUtils.isEmpty(msg) ? context.getString(R.string.app_name) : msg;
        }

        if (isClientNews(data)) {
            return data.get("msg");
        }

        if (isChatMessage(data)) {
            return context.getString(R.string.chat_msg_push_title);
        }

        return context.getString(R.string.app_name);
    }

    private PendingIntent buildContentIntent(Context context, Map<String, String> data) {
        Intent resultIntent = new Intent(context, PushActivity.class);
        // The payload is copied into a HashMap so it travels as a Serializable extra. The
        // time-based request code keeps each PendingIntent separate, and FLAG_CANCEL_CURRENT
        // replaces any earlier one with the same code.
        resultIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap(data));
        return PendingIntent.getActivity(
                context,
                generateRequestCode(),
                resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
