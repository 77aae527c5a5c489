/*
 * Keeps one order's chat: fetches messages from the ZenreNix API, merges each page into an
 * in-memory list, marks each message as read or delivered, and sends new messages and read
 * markers. The mode passed to setViewMode decides the paging direction. STATE appends newer
 * messages after lastMessageId, and HISTORY prepends older ones before firstMessageId.
 * updateBoundaryIds recomputes these ids after each parsed fetch, so the mode must be set before
 * fetchMessages for any boundary to be kept. Per-order values are stored in PreferenceStorage
 * under keys built from a prefix, the order id and the auth token.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView.ChatDisplayMode;

/**
 * Репозиторий для работы с чатом
 */
public class ChatRepository {
    public static final Long ZERO_ID = 0L;
    public static final Long POLL_INTERVAL_MS =  5_000L;
    /**
     * Messages fetched per request once the list is not empty.
     */
    public static final int PAGE_SIZE = 100;

    /**
     * Merged chat list kept across fetches; null until the first non-empty page arrives, which is
     * adopted as-is, and later pages are merged into it.
     */
    List<ChatMessage> messages;
    private Long lastMessageId; // id последнего сообщения списка (режим STATE), после него подгружаются следующие
    private Long firstMessageId; // id первого сообщения списка (режим HISTORY), до него подгружаются предыдущие
    private ChatDisplayMode viewMode;
    /**
     * Highest message id already sent as a read marker; it lives only in memory and starts at 0,
     * and sendReadMarker skips the request for ids at or below it.
     */
    private long lastSentMessageId;

    private static int compareMessages(ChatMessage lhs, ChatMessage rhs) {
        long l1 = lhs.getId();
        long l2 = rhs.getId();
        // Orders ascending by id without subtraction: ids 7 and 12 give -1, and equal ids give 0.
        return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
    }

    private JsonObject buildMessageIdsJson(long orderId, long messageId) {
        JsonObject result = null;
        // Returns null unless both ids are positive; for example, order 42 with message 0 gives
        // null.
        if (orderId > 0 && messageId > 0) {
            result = new JsonObject();
            result.addProperty("order_id", orderId);
            result.addProperty("message_id", messageId);
        }
        return result;
    }

    private JsonObject buildMessageJson(ChatMessage message, long orderId) {
        JsonObject result = null;
        if (message != null && orderId > 0) {
            result = new JsonObject();
            result.addProperty("order_id", orderId);
            result.addProperty("text", message.getText());
        }
        return result;
    }

    private String buildPrefKey(long orderId, String authToken, String prefKey) {
        // An empty key means nothing is stored or read, and every caller checks for it before
        // touching PreferenceStorage. Otherwise the parts are joined without separators: prefix
        // "last_read_chat_message", order 42 and token "abc" give "last_read_chat_message42abc".
        if (authToken == null || authToken.isEmpty() || orderId <= 0)
            return "";

        return prefKey + orderId + authToken;
    }

    private void markReadStatus(List<ChatMessage> messageList) {
        if (messageList == null || messageList.isEmpty())
            return;

        long lastReadId;
        // Read state comes from the order-wide last read id held by OrderProvider, not from the
        // value this class saves in preferences.
        lastReadId = OrderProvider.getInstance().getLastReadMessageId();

        for (ChatMessage message : messageList) {
            if (message == null)
                continue;
            // Ids up to and including the last read id become READ and later ones DELIVERED: with
            // last read 15, message 15 is READ and 16 is DELIVERED. With last read 0, every
            // message is DELIVERED.
            message.setStatus(lastReadId > 0 && message.getId() <= lastReadId ?
                    ChatMessage.Status.READ : ChatMessage.Status.DELIVERED);
        }
    }

    /**
     * Returns the held list itself, not a copy. Duplicates are found with contains, so they depend
     * on ChatMessage equality. Null or empty input leaves the list unchanged, and with no list
     * held yet it returns a fresh empty list that is not stored.
     */
    private List<ChatMessage> mergeMessages(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty())
            return this.messages == null ? new ArrayList<>() : this.messages;

        if (this.messages == null || this.messages.isEmpty())
            this.messages = messages;
        else {
            // STATE: unseen messages go to the end in page order, so a sorted page of newer ids
            // keeps the list ascending.
            if (viewMode == ChatDisplayMode.STATE) {
                for (ChatMessage message : messages) {
                    if (message != null && !this.messages.contains(message)) {
                        this.messages.add(message);
                    }
                }
            }
            else {
                // HISTORY: unseen messages from the older page go in front of the held ones; held
                // [20,21] plus page [18,19] gives [18,19,20,21]. With no mode set, a page arriving
                // while the list is non-empty is not merged.
                if (viewMode == ChatDisplayMode.HISTORY) {
                List<ChatMessage> newList = new ArrayList<>();
                for (ChatMessage message : messages) {
                    if (message != null && !this.messages.contains(message)) {
                        newList.add(message);
                    }
                }
                newList.addAll(this.messages);
                this.messages = newList;
                }
            }
        }
        return this.messages;
    }

    private Comparator<ChatMessage> messageComparator() {
        return ChatRepository::compareMessages;
    }

    private void updateBoundaryIds() {
        // Both boundaries are cleared when there is nothing to page from, so the next fetch sends
        // neither id.
        if (messages == null || messages.isEmpty() || viewMode == null) {
            lastMessageId = null;
            firstMessageId = null;
            return;
        }

        ChatMessage firstMessage = messages.get(0);
        ChatMessage lastMessage = messages.get(messages.size()-1);

        // Only the boundary for the current direction is kept. Switching mode leaves the old
        // boundary in place until the next parsed fetch recomputes it.
        if (viewMode == ChatDisplayMode.STATE && lastMessage != null) {
            lastMessageId = lastMessage.getId();
            firstMessageId = null;
        } else if (viewMode == ChatDisplayMode.HISTORY && firstMessage != null) {
            lastMessageId = null;
            firstMessageId = firstMessage.getId();
        }
    }

    private boolean isEmptyStateView() {
        // True only in STATE mode with no held messages; fetchMessages then sends no page limit.
        return viewMode == ChatDisplayMode.STATE && (messages == null || messages.isEmpty());
    }

    public int getRefreshIntervalSeconds() {
        return 90;
    }

    public long getFirstVisibleMessageId(long orderId, String authToken) {
        long result = 0;
        String key = buildPrefKey(orderId, authToken, "first_visible_chat_message");
        if (!key.isEmpty()) {
            // Returns 0 without reading storage when the token is missing or the order id is not
            // positive.
            result = PreferenceStorage.getLong(key);
        }
        return result;
    }

    public long sendReadMarker(String authToken, String vtmKey, long orderId, long messageId)
            throws JsonParseException, IllegalStateException {
        // Returns the id the server confirmed as read. That is the sent id when the code is 0, the
        // last sent id when this id is not newer, and 0 otherwise.
        long lastId = 0;

        if (authToken == null || authToken.isEmpty())
            throw new IllegalStateException("authToken cannot be null");
        if (vtmKey == null || vtmKey.isEmpty())
            throw new IllegalStateException("vtm key empty error");
        if (orderId <= 0)
            throw new IllegalStateException("order not found");
        if (messageId <= 0)
            throw new IllegalStateException("message not found");

        JsonObject messageIds = buildMessageIdsJson(orderId, messageId);
        if (messageIds == null)
            throw new IllegalStateException("message param empty error");

        // Only ids newer than the last one sent reach the server; after sending 30, a call for 25
        // returns 30 without a request.
        if (messageId > lastSentMessageId)  {
            Response<JsonObject> response = ZenreNixApi.getInstance().markChatMessageRead(authToken, vtmKey, messageIds);
            if (response != null) {
                if (response.body() != null) {
                    JsonObject json_response = response.body();
                    int returnCode = json_response.get("code").getAsInt();
                    // The id is recorded as sent for any reply with a body, whatever its code, so
                    // a later call with the same id returns it without a request.
                    lastSentMessageId = messageId;
                    if (returnCode == 0) {
                        lastId = lastSentMessageId;
                    }
                }
            }
        } else
            lastId = lastSentMessageId;

        return lastId;
    }

    public List<ChatMessage> fetchMessages(String authToken, String vtmKey, long orderId)
            throws JsonParseException, IllegalStateException, IOException {
        if (authToken == null || authToken.isEmpty())
            throw new IllegalStateException("authToken cannot be null");
        if (orderId <= 0)
            throw new IllegalStateException("invalid order id error");

        List<ChatMessage> result;
        // The limit is PAGE_SIZE (100), or none for an empty STATE view. The boundary ids come from
        // updateBoundaryIds after the previous fetch.
        Response<JsonObject> response = ZenreNixApi.getInstance().getChatMessages(authToken, vtmKey, orderId,
                isEmptyStateView() ? null : PAGE_SIZE,
                lastMessageId,
                firstMessageId,
                true);
        // Every path except the two throwing codes returns the held list through
        // mergeMessages(null), so a failed or empty fetch keeps the current messages.
        if (response != null) {
            if (response.body() != null) {
                JsonObject json_response = response.body();
                int returnCode = json_response.get("code").getAsInt();
                if (returnCode == 0) {
                    try {
                        JsonArray orderJson = json_response.get("data").getAsJsonObject().get("messages").getAsJsonArray();
                        Type listType = new TypeToken<ArrayList<ChatMessage>>() {}.getType();

                        // Fields that are final, transient or static are left out when the
                        // messages are parsed.
                        Gson parser = new GsonBuilder()
                                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                .create();

                        List<ChatMessage> messageList =  parser.fromJson(orderJson, listType);
                        // Sorting the page by id before merging keeps STATE appends and HISTORY
                        // prepends in id order.
                        Collections.sort(messageList, messageComparator());
                        result = mergeMessages(messageList);
                        // Read status is re-marked over the whole merged list, so earlier messages
                        // also pick up a newer last read id.
                        markReadStatus(result);
                        // Boundaries move only after a parsed page; after any error the ids stay,
                        // and the next fetch asks for the same window.
                        updateBoundaryIds();
                    } catch (JsonSyntaxException e) {
                        // A malformed message array is logged, and the held list is returned
                        // unchanged.
                        Logger.getInstance().logException(e);
                        result = mergeMessages(null);
                    }
                } else {
                    // Codes 104 and 129 become IOExceptions for the caller; any other nonzero code
                    // is treated like an empty page.
                    if (returnCode == 104) {
                        throw new IOException("order not found");
                    }
                    if (returnCode == 129) {
                        throw new IOException("chat not allowed");
                    }
                    result = mergeMessages(null);
                }
            } else
                result = mergeMessages(null);
        } else
            result = mergeMessages(null);
        return result;
    }

    public void saveFirstVisibleMessage(long messageId, long orderId, String authToken) {
        String key = buildPrefKey(orderId, authToken, "first_visible_chat_message");
        // Silently skipped when no key can be built, as in every other preference setter and
        // remover here.
        if (!key.isEmpty())
            PreferenceStorage.putLong(key, messageId);
    }

    public void saveLastReadSentFlag(long orderId, String authToken, boolean sent) {
        String key = buildPrefKey(orderId, authToken, "last_read_chat_message_send");
        if (!key.isEmpty())
            PreferenceStorage.putBoolean(key, sent);
    }

    public void setViewMode(ChatDisplayMode viewMode) {
        // The mode decides how pages merge and which boundary id is kept. Changing it does not
        // clear the held list or the boundary ids.
        this.viewMode = viewMode;
    }

    public boolean sendMessage(String authToken, String vtmKey, ChatMessage message, long orderId)
            throws JsonParseException, IllegalStateException, IOException {
        if (orderId <= 0)
            throw new IllegalStateException("order not found");
        if (message == null)
            throw new IllegalStateException("message empty error");
        if (authToken == null || authToken.isEmpty())
            throw new IllegalStateException("authToken cannot be null");
        if (vtmKey == null || vtmKey.isEmpty())
            throw new IllegalStateException("vtm key empty error");
        JsonObject messageJson = buildMessageJson(message, orderId);
        if (messageJson == null)
            throw new IllegalStateException("message param empty error");

        // Returns true only for code 0 with a positive message id. Codes 104, 110, 106 and 129
        // throw IOException, and any other code or a missing response or body returns false. The
        // sent message is not added to the held list here.
        boolean result = false;
        Response<JsonObject> response = ZenreNixApi.getInstance().sendChatMessage(authToken, vtmKey, messageJson);
        if (response != null) {
            if (response.body() != null) {
                JsonObject responseGot = response.body();
                int returnCode = responseGot.get("code").getAsInt();
                if (returnCode == 0) {
                    JsonObject responseGotData = responseGot.get("data").getAsJsonObject();
                    int sentMessageId = responseGotData.get("message_id").getAsInt();
                    result = sentMessageId > 0;
                } else {
                    if (returnCode == 104) {
                        throw new IOException("order not found");
                    }
                    if (returnCode == 110) {
                        throw new IOException("client not exists");
                    }
                    if (returnCode == 106) {
                        throw new IOException("crew not exists");
                    }
                    if (returnCode == 129) {
                        throw new IOException("chat not allowed");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Сохраняет id последнего прочитанного сообщения
     * @param messageId uniq id
     * @param orderId order num
     * @param authToken auth token
     */
    public void saveLastReadMessage(long messageId, long orderId, String authToken) {
        // Uses the same key prefix as getLastReadMessage and clearLastReadMessage, so these three
        // methods address one stored value per order and token.
        String key = buildPrefKey(orderId, authToken, "last_read_chat_message");
        if (!key.isEmpty())
            PreferenceStorage.putLong(key, messageId);
    }

    public void clearFirstVisibleMessage(long orderId, String authToken) {
        String key = buildPrefKey(orderId, authToken, "first_visible_chat_message");
        if (!key.isEmpty())
            PreferenceStorage.remove(key);
    }

    public boolean isClientDriverChatEnabled() {
        // A setting read from PreferenceStore; it is not checked by the fetch or send methods.
        return PreferenceStore.getInstance().getBoolean("use_client_driver_chat");
    }

    public long getLastReadMessage(long orderId, String authToken) {
        long result = 0;
        String key = buildPrefKey(orderId, authToken, "last_read_chat_message");
        if (!key.isEmpty()) {
            result = PreferenceStorage.getLong(key);
        }
        return result;
    }

    public void clearLastReadMessage(long orderId, String authToken) {
        String key = buildPrefKey(orderId, authToken, "last_read_chat_message");
        if (!key.isEmpty()) {
            PreferenceStorage.remove(key);
        }
    }

    public boolean isLastReadSentFlag(long orderId, String authToken) {
        boolean result = false;
        String key = buildPrefKey(orderId, authToken, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            result = PreferenceStorage.getBoolean(key, false);
        }
        return result;
    }

    public void clearLastReadSentFlag(long orderId, String authToken) {
        String key = buildPrefKey(orderId, authToken, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            PreferenceStorage.remove(key);
        }
    }
}
