/*
 * Shows an order's chat as a RecyclerView list in which client and driver messages are split by
 * date headers, and it also feeds a sticky-header overlay. setMessages turns raw ChatMessage
 * objects into ChatItem rows, and buildItems inserts a HEADER row whenever the day advances. The
 * view type of each row is its ItemType ordinal, and createHolder maps that back to a layout. A
 * scroll listener added in onAttachedToRecyclerView keeps firstVisibleMessage and stickyHeader
 * current and reports the first visible message id to the listener. Message holders show text or a
 * location link, the time in HH:mm, and a delivery icon when the display mode is STATE.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.sticky_header.StickyHeaderCallback;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView.ChatDisplayMode;

public class ChatAdapter extends SelectableAdapter implements StickyHeaderCallback {
    /**
     * These formatters use the locale LocaleProvider returns when the adapter is built, and they
     * are per instance because SimpleDateFormat keeps mutable state; dateFormat labels headers and
     * timeFormat labels message times.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", LocaleProvider.getInstance().getLocale());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", LocaleProvider.getInstance().getLocale());
    /**
     * These three static pixel values are computed once, in the static block near the end of the
     * class, when the class is first loaded.
     */
    private static final int maxMessageWidth;
    private static final int mediumMargin;
    private static final int locationStartPadding;
    /**
     * Holds the rows built by buildItems, with headers and messages interleaved in display order;
     * it stays null until setMessages is first called.
     */
    private List<ChatItem> messages;
    /**
     * Holds the row with the highest id seen at the bottom of the viewport while scrolling; once
     * set, getStickyHeader returns it instead of asking the layout manager.
     */
    private ChatItem stickyHeader;
    private MessageActionListener listener;
    private RecyclerView recyclerView;
    private ChatDisplayMode displayMode;
    private ChatItem firstVisibleMessage;

    public void setMessages(List<ChatMessage> messages) {
        // Only the backing list is replaced here; nothing in this method notifies the
        // RecyclerView, so a caller that changes the data must trigger a refresh itself.
        this.messages = buildItems(messages);
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((MessageViewHolder) holder);
    }

    public void attachHolder(MessageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    public void bindHolder(MessageViewHolder holder, int position) {
        holder.bind(position);
    }

    public void setDisplayMode(ChatDisplayMode mode) {
        this.displayMode = mode;
    }

    public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
        // The header layout is also the fallback, so any view type other than CLIENT or DRIVER
        // inflates chat_list_item_header.
        var layout = 0;
        LayoutInflater inflater;
        if (viewType == ItemType.CLIENT.ordinal()) {
            inflater = LayoutInflater.from(parent.getContext());
            layout = R.layout.chat_list_item_client;
        } else if (viewType == ItemType.DRIVER.ordinal()) {
            inflater = LayoutInflater.from(parent.getContext());
            layout = R.layout.chat_list_item_driver;
        } else {
            inflater = LayoutInflater.from(parent.getContext());
            layout = R.layout.chat_list_item_header;
        }

        var itemView = inflater.inflate(layout, parent, false);

        // viewType is passed on so the holder looks up only the views its layout contains and can
        // branch on it while binding.
        return new MessageViewHolder(itemView, viewType);
    }

    /**
     * Returns null when setMessages was never called; otherwise it returns a new list that skips
     * null rows and, unless withHeaders is true, the date headers. Its elements are the ChatItem
     * rows themselves.
     */
    public List<ChatMessage> getMessages(boolean withHeaders) {
        if (this.messages == null) {
            return null;
        }

        var items = new ArrayList<ChatMessage>();
        for (ChatItem msg : this.messages) {
            if (msg != null) {
                if (!withHeaders && msg.type == ItemType.HEADER) {
                    continue;
                } else {
                    items.add(msg);
                }
            }
        }

        return items;
    }

    // Returns the coordinates embedded in a location message, or an empty string
    public String getCoordinates(ChatMessage message) {
        // Flag 2 is Pattern.CASE_INSENSITIVE, and matches() requires the whole text to be the
        // marker. For example, ###{"coords":[1.5,2.5]}### yields "1.5,2.5", while a group with no
        // comma yields "".
        var pattern = Pattern.compile("###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###", 2);
        var matcher = pattern.matcher(message.getText());
        if (matcher.matches() && matcher.groupCount() == 1) {
            var coords = matcher.group(1);
            if (coords != null && !coords.isEmpty() && coords.contains(",")) {
                return coords;
            }
        }

        return "";
    }

    /**
     * Before the first scroll, stickyHeader is null, so this falls back to the last visible row.
     * It returns null when there is no RecyclerView, no LinearLayoutManager, no visible row or no
     * data.
     */
    public ChatItem getStickyHeader() {
        if (this.stickyHeader != null) {
            return this.stickyHeader;
        }

        if (this.recyclerView != null) {
            var layoutManager = this.recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                var linearLayoutManager = (LinearLayoutManager) layoutManager;
                var lastVisibleItemPos = linearLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPos >= 0) {
                    if (this.messages != null && !this.messages.isEmpty()) {
                        return this.messages.get(lastVisibleItemPos);
                    }
                }
            }
        }

        return null;
    }

    public ChatItem getFirstVisibleMessage() {
        return this.firstVisibleMessage;
    }

    @Override
    public boolean isHeader(int position) {
        // Needs messages to be set and position to be inside it; there is no null or range check
        // here.
        return this.messages.get(position).type == ItemType.HEADER;
    }

    @Override
    public int getHeaderLayoutId(int position) {
        return R.layout.chat_list_item_header;
    }

    /**
     * Walks back from value to the nearest header row. With headers at 0 and 3, a value of 5 gives
     * 3. If it passes index 0 without finding one, it returns 0 whether or not row 0 is a header.
     */
    @Override
    public int findHeaderPosition(int value) {
        while (!this.isHeader(value)) {
            --value;
            if (value < 0) {
                value = 0;
                break;
            }
        }

        return value;
    }

    @Override
    public void bindHeader(View header, int position) {
        // This fills the detached sticky-header view from StickyHeaderCallback, not a recycled
        // holder, so the date is formatted here in the same way as bindHeaderItem does.
        var item = this.messages.get(position);

        TextView headerTv = header.findViewById(R.id.header);
        Date date = this.getMessageDate(item);
        headerTv.setText(this.dateFormat.format(date));
        if (headerTv.getVisibility() != View.VISIBLE) {
            headerTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (this.messages != null) {
            return this.messages.size();
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // HEADER, CLIENT and DRIVER map to 0, 1 and 2, and createHolder and MessageViewHolder
        // compare against these same ordinals.
        return this.messages.get(position).type.ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This RecyclerView is stored so getStickyHeader can query its layout manager later.
        this.recyclerView = recyclerView;
        LinearLayoutManager layoutManager = null;
        var appLayoutManager = recyclerView.getLayoutManager();
        // The scroll listener is only added when a LinearLayoutManager is already set at attach
        // time; with any other manager, firstVisibleMessage and stickyHeader are never updated.
        if (appLayoutManager instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) appLayoutManager;
            var finalLayoutManager = layoutManager;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    var visibleItemPos = finalLayoutManager.findFirstVisibleItemPosition();
                    var lastVisibleItemPos = finalLayoutManager.findLastVisibleItemPosition();
                    if (visibleItemPos >= 0) {
                        if (messages != null && !messages.isEmpty()) {
                            // Skip date headers, report the message next to them instead
                            var msg = messages.get(visibleItemPos);
                            if (msg.type == ItemType.HEADER && visibleItemPos > 0) {
                                msg = messages.get(visibleItemPos - 1);
                            }

                            if (msg != null && listener != null) {
                                // Every scroll event that has a visible row passes the chosen
                                // message id to the listener's onLongClick.
                                listener.onLongClick(msg.getId());
                            }

                            var lastVisibleMsg = messages.get(lastVisibleItemPos);
                            firstVisibleMessage = msg;

                            // The last visible row gets the same header replacement as the first,
                            // but the guard checks the first visible position, and the result goes
                            // to updateStickyHeader.
                            if (lastVisibleMsg.type == ItemType.HEADER && visibleItemPos > 0) {
                                lastVisibleMsg = messages.get(lastVisibleItemPos - 1);
                            }

                            updateStickyHeader(lastVisibleMsg);
                        }
                    }
                }
            });
        }
    }

    // Builds the list items, inserting a date header before the first message of each new day
    private List<ChatItem> buildItems(List<ChatMessage> messages) {
        // A null or empty input gives an empty list rather than null, so getItemCount reads 0
        // either way.
        List<ChatItem> items = new ArrayList<>();
        if (messages != null && !messages.isEmpty()) {
            Calendar lastDate = null;

            for (var msg : messages) {
                if (msg != null) {
                    var curDate = DateUtils.parseIsoToStartOfDay(msg.getDateTime());
                    // A header is added only when the message's day is later than the last
                    // header's day. For example, messages on day 1, day 1 and day 2 become [H, m,
                    // m, H, m], and a later message with an earlier day gets no header of its own.
                    if (lastDate == null || curDate.compareTo(lastDate) > 0) {
                        lastDate = curDate;
                        // The header copies the message fields but uses the negated id, so a
                        // header for message 7 has id -7 and sorts below every positive message id
                        // in updateStickyHeader.
                        var dateHeader = new ChatItem(-msg.getId(),
                                msg.getSenderType(),
                                msg.getReceiverType(),
                                msg.getText(),
                                msg.getDateTime(),
                                msg.getStatus());
                        dateHeader.type = ItemType.HEADER;
                        dateHeader.date = DateUtils.parseIsoToCalendar(msg.getDateTime());
                        items.add(dateHeader);
                    }

                    var item = new ChatItem(msg.getId(),
                            msg.getSenderType(),
                            msg.getReceiverType(),
                            msg.getText(),
                            msg.getDateTime(),
                            msg.getStatus());
                    // Any sender type other than CLIENT is shown with the driver layout.
                    item.type = msg.getSenderType() == ChatMessage.SenderType.CLIENT
                            ? ItemType.CLIENT
                            : ItemType.DRIVER;

                    item.date = DateUtils.parseIsoToCalendar(msg.getDateTime());
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Keeps the item with the greatest id: the first call always stores curItem, and later calls
     * replace it only with a strictly larger id. An item with id 12 replaces id 9, but id 5 does
     * not.
     */
    private void updateStickyHeader(ChatItem curItem) {
        if (this.stickyHeader == null) {
            this.stickyHeader = curItem;
        } else if (curItem != null && curItem.getId() > this.stickyHeader.getId()) {
            this.stickyHeader = curItem;
        }
    }

    /**
     * Needs the order time zone from OrderProvider, and msg.date must be set.
     */
    private Date getMessageDate(ChatItem msg) {
        var timeZone = OrderProvider.getInstance().getTimeZoneInfo();
        // The stored calendar's instant is re-expressed in the order's time zone, so the header
        // date follows that zone rather than the device's.
        return TimeZoneProvider.getInstance().toCalendar(msg.date.getTime(), timeZone).getTime();
    }

    static {
        double screenWidth = ScreenUtils.getScreenWidth();
        // For example, a screen 1080 pixels wide gives a maximum bubble width of 810 pixels.
        maxMessageWidth = (int) (screenWidth * 0.75D);
        // This reads resources through the application context, so the application must exist
        // before this class is first loaded.
        mediumMargin = (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.medium_margin);
        locationStartPadding = (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.location_msg_start_padding);
    }

    enum ItemType {
        HEADER, CLIENT, DRIVER
    }

    /**
     * Adds the row type and parsed timestamp to a ChatMessage so one list can hold both headers
     * and messages.
     */
    public static class ChatItem extends ChatMessage {
        private ItemType type;
        private Calendar date;

        public ChatItem(long id,
                        SenderType senderType,
                        SenderType receiverType,
                        String text,
                        String time,
                        Status status) {
            super(id, senderType, receiverType, text, time, status);

            initDate();
        }

        /**
         * Leaves date null when the message has no dateTime text; bindTime and getMessageDate
         * dereference date without checking.
         */
        private void initDate() {
            var isoDate = getDateTime();
            if (isoDate != null && !isoDate.isEmpty()) {
                this.date = DateUtils.parseIsoToCalendar(isoDate);
            }
        }
    }

    /**
     * The bind methods check their views for null, so each one does nothing on a layout that lacks
     * its view. For example, only CLIENT holders get a status view, and only HEADER holders get a
     * header view.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;
        private TextView headerView;
        private TextView timeView;
        private ImageView statusView;
        private ImageView locationView;
        private TextView messageView;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            if (viewType == ItemType.HEADER.ordinal()) {
                this.headerView = itemView.findViewById(R.id.header);
            } else if (viewType == ItemType.CLIENT.ordinal()) {
                this.messageView = itemView.findViewById(R.id.message);
                this.timeView = itemView.findViewById(R.id.time);
                this.locationView = itemView.findViewById(R.id.location);
                this.statusView = itemView.findViewById(R.id.status);
            } else if (viewType == ItemType.DRIVER.ordinal()) {
                this.locationView = itemView.findViewById(R.id.location);
                this.messageView = itemView.findViewById(R.id.message);
                this.timeView = itemView.findViewById(R.id.time);
            }
        }

        private void setMessageMaxWidth() {
            if (this.messageView != null) {
                this.messageView.setMaxWidth(maxMessageWidth);
                if (this.messageView.getVisibility() != View.VISIBLE) {
                    this.messageView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setMessageEnabled(String coords) {
            if (this.messageView != null) {
                // The text is disabled only for a location message in a client bubble; driver
                // bubbles stay enabled so their coordinate link can be clicked.
                this.messageView.setEnabled(coords.isEmpty() || this.viewType == ItemType.DRIVER.ordinal());
            }
        }

        private void bindHeaderItem(ChatItem item) {
            if (this.headerView != null) {
                var date = getMessageDate(item);
                this.headerView.setText(dateFormat.format(date));
                if (this.headerView.getVisibility() != View.VISIBLE) {
                    this.headerView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void bindLongClick(ChatItem item, String coords) {
            if (this.messageView != null) {
                // Only plain text messages get the copy-on-long-click handler; for location
                // messages the handler is cleared, so a recycled holder does not keep one.
                if (coords.isEmpty()) {
                    this.messageView.setOnLongClickListener((view) -> {
                        return this.onMessageLongClick(item, view);
                    });
                } else {
                    this.messageView.setOnLongClickListener(null);
                }
            }
        }

        private boolean onMessageLongClick(ChatItem item, View view) {
            if (this.viewType == ItemType.CLIENT.ordinal() || this.viewType == ItemType.DRIVER.ordinal()) {
                var context = TaxophoneApplication.getAppContext();
                StringUtils.copyToClipboard(context, item.getText());
                Toast.makeText(context, R.string.chat_msg_copy_msg, Toast.LENGTH_SHORT).show();
            }

            // Returning false leaves the long click unconsumed, so other handlers still receive it
            // after the text is copied and the toast is shown.
            return false;
        }

        private void bindLocation(ChatItem item) {
            if (this.locationView != null) {
                String coords = getCoordinates(item);
                // The start padding widens to make room for the location icon. Both branches set
                // the padding explicitly because a recycled holder may still carry the other
                // state.
                if (!coords.isEmpty()) {
                    this.locationView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_get_current_location,
                            R.color.no_msg_text_color));
                    this.locationView.setVisibility(View.VISIBLE);
                    if (this.messageView != null) {
                        this.messageView.setPadding(locationStartPadding,
                                this.messageView.getPaddingTop(),
                                this.messageView.getPaddingEnd(),
                                this.messageView.getPaddingBottom());
                    }
                } else {
                    this.locationView.setImageDrawable(null);
                    this.locationView.setVisibility(View.GONE);
                    if (this.messageView != null) {
                        this.messageView.setPadding(mediumMargin,
                                this.messageView.getPaddingTop(),
                                this.messageView.getPaddingEnd(),
                                this.messageView.getPaddingBottom());
                    }
                }
            }
        }

        private void onCoordsClick(ChatItem item, View view) {
            if (listener != null) {
                listener.onCoordsClick(item.getId());
            }
        }

        private void bindMessage(ChatItem item) {
            if (this.messageView != null) {
                String coords = getCoordinates(item);
                if (!coords.isEmpty()) {
                    this.bindCoordsLink(item);
                } else {
                    this.bindTextMessage(item);
                }

                this.setMessageEnabled(coords);
                this.setMessageMaxWidth();
                this.bindLongClick(item, coords);
            }
        }

        private void bindCoordsLink(ChatItem item) {
            if (this.messageView != null) {
                // The text becomes a fixed label instead of the raw marker text. 8 is
                // Paint.UNDERLINE_TEXT_FLAG, so "& -9" clears the underline and "| 8" sets it.
                this.messageView.setText(R.string.chat_msg_driver_coords_msg_lable);
                if (this.viewType == ItemType.CLIENT.ordinal()) {
                    this.messageView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(),
                            R.color.accent_button_text_color));
                    this.messageView.setPaintFlags(this.messageView.getPaintFlags() & -9);
                    this.messageView.setOnClickListener(null);
                } else if (this.viewType == ItemType.DRIVER.ordinal()) {
                    this.messageView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(),
                            R.color.hyperlink_color));
                    this.messageView.setPaintFlags(this.messageView.getPaintFlags() | 8);
                    // Only driver bubbles open the coordinates, by passing the message id to
                    // listener.onCoordsClick.
                    this.messageView.setOnClickListener((view) -> {
                        this.onCoordsClick(item, view);
                    });
                }
            }
        }

        private void bindTextMessage(ChatItem item) {
            if (this.messageView != null) {
                // Clearing the click listener and the underline undoes any link styling left by a
                // location message shown earlier in the same holder.
                this.messageView.setOnClickListener(null);
                this.messageView.setText(item.getText());
                this.messageView.setPaintFlags(this.messageView.getPaintFlags() & -9);
                if (this.viewType == ItemType.CLIENT.ordinal()) {
                    this.messageView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(),
                            R.color.accent_button_text_color));
                } else if (this.viewType == ItemType.DRIVER.ordinal()) {
                    this.messageView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(),
                            R.color.primary_text_color));
                }
            }
        }

        private void bindTime(ChatItem item) {
            if (this.timeView != null) {
                // timeFormat uses the device default time zone, unlike headers, which go through
                // getMessageDate.
                this.timeView.setText(timeFormat.format(item.date.getTime()));
                if (this.timeView.getVisibility() != View.VISIBLE) {
                    this.timeView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void bindStatus(ChatItem item) {
            // Outside STATE mode, or without a status view, the icon is left exactly as a previous
            // binding set it.
            if (this.statusView != null && displayMode != null && displayMode == ChatDisplayMode.STATE) {
                if (item.getStatus() == ChatMessage.Status.DELIVERED) {
                    this.statusView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_message_undelivered,
                            R.color.driver_msg_background_color));
                    this.statusView.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == ChatMessage.Status.READ) {
                    this.statusView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_message_read,
                            R.color.driver_msg_background_color));
                    this.statusView.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == ChatMessage.Status.SENDING) {
                    this.statusView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_message_sending,
                            R.color.driver_msg_background_color));
                    this.statusView.setVisibility(View.VISIBLE);
                } else if (item.getStatus() == ChatMessage.Status.ERROR) {
                    this.statusView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_message_error,
                            R.color.enabled_heart_color));
                    this.statusView.setVisibility(View.VISIBLE);
                } else {
                    this.statusView.setImageDrawable((Drawable) null);
                    this.statusView.setVisibility(View.GONE);
                }
            }
        }

        public void bind(int position) {
            // Every sub-binder runs for every row and skips itself when its view is missing;
            // bindHeaderItem runs first, and bindLocation runs before bindMessage.
            ChatItem item = messages.get(position);
            if (item != null) {
                this.bindHeaderItem(item);
                this.bindLocation(item);
                this.bindMessage(item);
                this.bindTime(item);
                this.bindStatus(item);
            }
        }
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(Context context) {
            this.spacing = (int) context.getResources().getDimension(R.dimen.small_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Each item gets only a bottom gap of small_margin, and this replaces whatever offsets
            // the superclass call set.
            outRect.set(0, 0, 0, this.spacing);
        }
    }

    public interface MessageActionListener {
        void onLongClick(long id);

        void onCoordsClick(long id);
    }
}
