package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.view.dialog.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.ChatAnswerAdapter;
import ru.zenrenix.taxophone.view.adapters.ListDecorations;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.types.ScreenType;
import ru.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.TextInputFilter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class ChatView
        extends BaseView
        implements NonStrictAddressesDialog.Listener, ChatAdapter.MessageActionListener {

    public enum ChatDisplayMode {STATE, HISTORY}

    public interface ChatViewListener {

        /**
         * Вызывается, когда нужно открыть определенный экран.
         *
         * @param screenType тип загружаемого экрана.
         */
        void onScreenRequested(ScreenType screenType);

        /**
         * Вызывается, когда нужно закрыть экран.
         */
        void onCloseRequested();

        /**
         * Вызывается, когда нужно загрузить следующую страницу истории сообщений.
         */
        void onHistoryPageNeeded();

        /**
         * Вызывается, когда вьюха была прикреплена к окну.
         */
        void onViewAttached();

        /**
         * Вызывается, когда вьюха была открепелена от окна.
         */
        void onViewDetached();

        /**
         * Вызывается после загрузки сообщений.
         */
        void onMessagesLoaded();

    }

    public interface KeyboardStateListener {

        /**
         * Вызывается, когда изменится состояние клавиатуры.
         *
         * @param keyboardState текущее состояние клавиатуры.
         */
        void onStateChanged(KeyboardState keyboardState);

    }

    enum KeyboardState {STATE_OPENED, STATE_CLOSED}

    /**
     * Read once when the class loads. KEYBOARD_THRESHOLD is the height loss that counts as an open
     * keyboard.
     */
    private static final int SCREEN_HEIGHT = ScreenUtils.getScreenHeight();
    private static final int KEYBOARD_THRESHOLD = ScreenUtils.dpToPx(200);
    /**
     * Id of the newest message the user has scrolled to. It is restored from and saved to
     * OrderProvider, and a value of 0 or less means nothing has been read yet.
     */
    private long lastReadId;
    /**
     * Id of the newest message marked seen by a long click. It only increases and picks the first
     * scroll position.
     */
    private long highestSeenId;
    private boolean markListenerActive;
    private boolean pendingScrollToUnread;
    private boolean decorationAdded;
    private KeyboardState previousKeyboardState;
    private KeyboardState keyboardState;
    private KeyboardStateListener keyboardStateListener;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<String> standardMessages = getStandardMessagesList();
    private TopBarView topBar;
    private ChatViewListener viewListener;
    private ImageView backgroundImage;
    private LinearLayoutManager layoutManager;
    private EditText messageInput;
    private RecyclerView answersRecycler;
    private RecyclerView messagesRecycler;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private ProgressBar progress;
    private ProgressBar sendProgress;
    private OrderAccelerationListView.DisplayState displayState;
    private ChatAdapter adapter;
    private TextView noMsgText;
    private View messagesButton;
    private TextView messagesCount;
    private Order createdOrder;
    private Crew crewInfo;
    private ChatDisplayMode workMode;
    private ru.zenrenix.taxophone.provider.order.data.Order historyOrder;
    /**
     * False from the start of a send until the next message load finishes. While false, long
     * clicks record nothing.
     */
    private boolean readMarkAllowed = true;
    private boolean internetAvailable = true;
    private boolean bottomButtonHidden = false;
    private int historyCounter;
    private Disposable stateDisposable;
    private Disposable historyDisposable;
    private long firstHistoryId;
    /**
     * The message waiting to be sent, built from the typed text or from a location. It is cleared
     * only after a successful send, so a failed or cancelled send can be retried.
     */
    private ChatMessage pendingMessage;
    private Runnable timerRunnable;
    private Handler timerHandler;

    public ChatView(Context context) {
        super(context);

        initViews();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public ChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * When the chat is unavailable, or no order or history item is set, the view shows the empty
     * state and closes itself after one second. The scroll-to-unread flag is set before loading so
     * the first non-empty result gets scrolled.
     */
    @Override
    public void onConfirmed() {
        OrderProvider orderProvider = OrderProvider.getInstance();

        if ((orderProvider.isChatAvailable() || workMode == ChatDisplayMode.HISTORY) && hasOrderOrHistory()) {
            pendingScrollToUnread = true;
            orderProvider.setChatWorkMode(
                    workMode);
            if (workMode == ChatDisplayMode.STATE) {
                // The spinner appears only when the adapter has no messages yet, so a reload over
                // a filled list does not flash it.
                loadOrderMessages(isStateMessagesEmpty());
                subscribeStateMessages();
            } else {
                loadHistory();
            }
            updateTopBarTitle();
            updateDriverPhoto();
            restoreInputText();
        } else {
            showNoMessages();
            scheduleTimer();
        }
    }

    @Override
    public void onLongClick(long messageId) {
        markMessageRead(messageId);
        markLastVisibleRead();
    }

    /**
     * A zero latitude or longitude counts as no fix. A valid location is sent immediately and
     * replaces any typed message.
     */
    public void onLocationUpdated(Location location) {
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            return;
        }
        pendingMessage = createLocationMessage(location);

        if (pendingMessage != null) {
            sendMessage();
        }
    }

    @Override
    public void onResend() {
        sendMessage();
    }

    /**
     * Only the first message with a matching id is handled, and the method returns even if nothing
     * opens. The coordinates text may be "lat,lng" or "lat, lng". A zero latitude or longitude,
     * including one that failed to parse, opens nothing.
     */
    @Override
    public void onCoordsClick(long messageId) {
        List<ChatMessage> messages = adapter.getMessages(false);
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (ChatMessage message : messages) {
            if (message == null || message.getId() != messageId) {
                continue;
            }

            if (viewListener != null) {
                String coordsText = adapter.getCoordinates(message);

                if (coordsText != null && !coordsText.isEmpty()) {
                    String[] coordsArray = coordsText.split(",\\s?");
                    if (coordsArray.length == 2) {
                        double lat = NumberUtils.parseDoubleSafe(coordsArray[0]);
                        double lng = NumberUtils.parseDoubleSafe(coordsArray[1]);

                        if (lat != 0 && lng != 0) {
                            Location location = new Location("");
                            location.setLatitude(lat);
                            location.setLongitude(lng);

                            OrderProvider.getInstance().setDriverLocation(location);

                            viewListener.onScreenRequested(ScreenType.DRIVER_LOCATION);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Only the button is restored here. pendingMessage is kept, so sending again retries the same
     * message.
     */
    @Override
    public void onCancelled() {
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0);
        sendButton.setAlpha(1);
    }

    /**
     * A disposed CompositeDisposable stays disposed, so subscriptions added to it afterwards do
     * not deliver. Call this only when the view is finished.
     */
    public void clearSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public boolean isScrollable() {
        return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth() ||
                messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    /**
     * Only STATE reloads. Both streams are cancelled before they are resubscribed, so no two
     * copies of either run at once.
     */
    public void reloadState() {
        if (workMode == ChatDisplayMode.STATE) {
            cancelStateLoad();
            subscribeStateMessages();

            cancelOrderLoad();
            loadOrderMessages(false);
        }
    }

    public OrderAccelerationListView.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Counts the messages after lastReadId that were not sent by the client. Example: ids 1..5
     * with lastReadId 2, where 3 is from the client and 4 and 5 are not, gives 2. If nothing is
     * read yet, or lastReadId is not in the list, the result is 0.
     */
    public int getUnreadCount() {
        List<ChatMessage> messages = adapter.getMessages(false);
        if (lastReadId <= 0 || messages == null) {
            return 0;
        }
        int usedIndex = messages.size();

        int size = messages.size();
        for (int i = 0; i < size; i++) {
            ChatMessage message = messages.get(i);
            if (message == null) {
                continue;
            }
            if (message.getId() == lastReadId) {
                usedIndex = i + 1;
                break;
            }
        }
        if (usedIndex < messages.size()) {
            messages = messages.subList(usedIndex, messages.size());
        } else {
            return 0;
        }

        List<ChatMessage> preparedMessages = new ArrayList<>();

        if (!messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getSenderType() != ChatMessage.SenderType.CLIENT) {
                    preparedMessages.add(message);
                }
            }
        }
        return preparedMessages.size();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerLayoutListener();

        if (viewListener != null) {
            viewListener.onViewAttached();
        }
        bottomButtonHidden = false;
    }

    /**
     * The read position is saved here so it survives leaving the screen. The listener is notified
     * before super.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelStateLoad();
        saveReadState();

        hideKeyboard(messageInput);

        cancelOrderLoad();

        bottomButtonHidden = false;

        if (viewListener != null) {
            viewListener.onViewDetached();
        }

        super.onDetachedFromWindow();
    }

    /**
     * A created order and a history item are exclusive, and setting one clears the other.
     * getIdForRequest checks the created order first.
     */
    public void setCreatedOrder(Order createdOrder) {
        this.createdOrder = createdOrder;
        this.historyOrder = null;
    }

    public void setCrewInfo(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setHistoryItem(ru.zenrenix.taxophone.provider.order.data.Order historyOrder) {
        this.historyOrder = historyOrder;
        this.createdOrder = null;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public void setListener(ChatViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setWorkMode(ChatDisplayMode workMode) {
        this.workMode = workMode;

        applyWorkMode();
    }

    /**
     * A crew with no photo loads it from the provider. Without a crew, the placeholder shows only
     * if driver photos are enabled.
     */
    private void updateDriverPhoto() {
        if (crewInfo != null) {
            String photoBase64 = crewInfo.getPhoto();
            if (photoBase64 == null || photoBase64.isEmpty()) {
                loadDriverPhotoFromProvider();
            } else {
                setDriverImage(crewInfo);
            }
        } else {
            if (CrewProvider.getInstance().isDriverPhotoEnabled()) {
                topBar.setDriverPhoto(DrawableUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color));
            } else {
                topBar.setDriverPhoto(null);
            }
            topBar.refresh();
        }
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutChanged);
    }

    private void applyWorkMode() {
        findViewById(R.id.new_msg_group).setVisibility(workMode == ChatDisplayMode.STATE ? View.VISIBLE : View.GONE);
        topBar.setVisibility(workMode == ChatDisplayMode.STATE ? View.VISIBLE : View.GONE);
        if (adapter != null) {
            adapter.setDisplayMode(workMode);
        }
    }

    private void setupSendClick() {
        sendButton.setOnClickListener(this::onSendClicked);
    }

    private void setupLocationClick() {
        locationButton.setOnClickListener(this::openChatScreen);
    }

    /**
     * Does nothing without a pending message. It hides the send button behind the spinner and
     * pauses read marking until the next message load brings it back. It also cancels any running
     * message load so that load cannot redraw the list mid-send. When offline, the dialog opens
     * instead and nothing is sent.
     */
    private void sendMessage() {
        if (pendingMessage != null) {
            readMarkAllowed = false;
            sendButton.setAlpha(0);
            sendButton.setEnabled(false);
            sendProgress.setAlpha(1);
            cancelOrderLoad();

            if (!internetAvailable) {
                openNonStrictDialog();
                return;
            }

            Disposable disposable = io.reactivex.Completable.timer(500, TimeUnit.MILLISECONDS)
                    .andThen(OrderProvider.getInstance().sendChatMessage(pendingMessage))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMessageSent, this::onSendError);
            disposables.add(disposable);
        }
    }

    /**
     * Runs only in STATE with a positive lastReadId. On success, the read flag becomes true only
     * if the returned id equals lastReadId.
     */
    private void saveReadState() {
        if (lastReadId > 0 && workMode == ChatDisplayMode.STATE) {
            OrderProvider provider = OrderProvider.getInstance();
            Disposable disposable =
                    provider.markMessagesRead(
                            lastReadId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    orderId -> markLatestRead(
                                            provider,
                                    orderId),
                                    Logger.getInstance()::logException);

            disposables.add(disposable);
        }
    }

    private void openNonStrictDialog() {
        NonStrictAddressesDialog dialog = new NonStrictAddressesDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        }
    }

    private void loadDriverPhotoFromProvider() {
        Disposable disposable =
                CrewProvider.getInstance().loadDriverPhoto(
                        crewInfo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setDriverImage, Logger.getInstance()::logException);

        disposables.add(disposable);
    }

    private void loadHistory() {
        if (hasOrderOrHistory()) {
            progress.setVisibility(View.VISIBLE);
            Disposable disposable = OrderProvider.getInstance().loadChatHistory(getIdForRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHistoryMessagesLoaded, this::handleLoadError);
            disposables.add(disposable);
        }
    }

    private void cancelOrderLoad() {
        if (historyDisposable != null && !historyDisposable.isDisposed()) {
            historyDisposable.dispose();
        }
    }

    /**
     * Each emitted last message id sets the read flag to whether it equals lastReadId. A new
     * incoming message therefore marks the chat as unread.
     */
    private void subscribeStateMessages() {
        OrderProvider provider = OrderProvider.getInstance();
        stateDisposable = provider.observeLastMessageId(
                getIdForRequest())
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry()
                .subscribe(
                        orderId -> markReadIfLatest(
                                provider,
                        orderId),
                        Logger.getInstance()::logException);
        disposables.add(stateDisposable);
    }

    private void cancelStateLoad() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
        }
    }

    /**
     * Shows the sent message locally before the reload returns. With no list yet, a new one is
     * made and the empty state is replaced. Otherwise the adapter's current list is extended in
     * place.
     */
    private void appendOwnMessage() {
        List<ChatMessage> currentMessages = adapter.getMessages(false);

        if (currentMessages == null) {
            List<ChatMessage> messages = new ArrayList<>();
            messages.add(pendingMessage);
            adapter.setMessages(messages);
            adapter.notifyItemInserted(0);
            if (!messages.isEmpty()) {
                showMessages(messages);
            }
        } else {
            currentMessages.add(pendingMessage);
            adapter.setMessages(currentMessages);
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
        }
    }

    /**
     * Whitespace-only or empty input gives null, which keeps the send button disabled. The id is a
     * random local value in 0..Integer.MAX_VALUE-1. A time is set only when the time zone is
     * known.
     */
    private ChatMessage buildTypedMessage() {
        if (messageInput.getText() == null || messageInput.getText().toString().trim().isEmpty()) {
            return null;
        }

        ChatMessage msg = new ChatMessage(messageInput.getText().toString().trim());

        msg.setStatus(ChatMessage.Status.SENDING);
        msg.setId(NumberUtils.random(0, Integer.MAX_VALUE - 1));
        msg.setSenderType(ChatMessage.SenderType.CLIENT);
        msg.setReceiverType(ChatMessage.SenderType.DRIVER);
        TimeZoneInfo tz = OrderProvider.getInstance().getTimeZoneInfo();
        if (tz != null) {
            msg.setTime(DateUtils.formatIso8601(new Date(), tz));
        }

        return msg;
    }

    private boolean isStateMessagesEmpty() {
        List<ChatMessage> messages = adapter.getMessages(true);
        return workMode == ChatDisplayMode.STATE && (messages == null || messages.isEmpty());
    }

    /**
     * One-shot layout listener. It stays attached while the sticky header is null and removes
     * itself on the first layout that has one. It then moves lastReadId forward to that message,
     * never backward. The markListenerActive flag keeps a second listener from stacking up before
     * the first one fires.
     */
    private void attachMessageCountListener() {
        if (!markListenerActive) {
            markListenerActive = true;
            messagesRecycler.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ChatMessage message = adapter.getStickyHeader();

                            if (message != null) {
                                messagesRecycler.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(
                                                this);
                                markListenerActive = false;
                                if (lastReadId < message.getId()) {
                                    lastReadId = message.getId();
                                    OrderProvider.getInstance().setLastReadMessageId(
                                            message.getId());
                                    OrderProvider.getInstance().setChatReadFlag(false);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The badge is refreshed on scroll unless the jump button was used since the last attach. Only
     * upward scrolls (dy < 0) check for history paging.
     */
    private void attachScrollListener() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.getVisibility() == View.VISIBLE) {
                    if (!bottomButtonHidden) {
                        updateUnreadBadge();
                    }
                    if (dy < 0) {
                        checkHistoryPaging(adapter.getFirstVisibleMessage());
                    }
                }
            }
        });
    }

    private void markLastVisibleRead() {
        List<ChatMessage> messages = adapter.getMessages(true);

        if (messages == null || messages.isEmpty()) {
            return;
        }

        ChatMessage message = adapter.getStickyHeader();
        if (message != null && message.getId() > lastReadId) {
            lastReadId = message.getId();
            OrderProvider.getInstance().setLastReadMessageId(
                    message.getId());
            OrderProvider.getInstance().setChatReadFlag(false);
        }
    }

    private boolean hasOrderOrHistory() {
        return createdOrder != null || historyOrder != null;
    }

    /**
     * The badge shows only in STATE, with unread messages, and when the list can scroll. It is
     * posted 100 ms later, after the scroll has settled.
     */
    private void updateUnreadBadge() {
        if (workMode == ChatDisplayMode.STATE) {
            int unreadCount = getUnreadCount();
            if (unreadCount > 0 && isScrollable()) {
                messagesButton.postDelayed(() -> showMessagesCount(unreadCount), 100);
                return;
            }
        }

        messagesButton.setVisibility(View.GONE);
        messagesCount.setText(null);
    }

    /**
     * Example: with a 2000 px screen and a 200 dp threshold of 600 px, a view height of 1300 px
     * gives 700 > 600, so the keyboard counts as opened. The listener fires only on a change and
     * only while VISIBLE, but the previous state is updated either way, so a change made while
     * hidden is never reported later.
     */
    private void onLayoutChanged() {
        // Клавиатура считается открытой, если вьюха стала ниже экрана больше чем на порог.
        keyboardState = SCREEN_HEIGHT - getHeight() > KEYBOARD_THRESHOLD
                ? KeyboardState.STATE_OPENED : KeyboardState.STATE_CLOSED;
        if (previousKeyboardState != keyboardState
                && displayState == OrderAccelerationListView.DisplayState.VISIBLE) {
            keyboardStateListener.onStateChanged(keyboardState);
        }

        previousKeyboardState = keyboardState;
    }

    private void onTimerTick() {
        if (viewListener != null) {
            viewListener.onCloseRequested();
        }
    }

    private void scrollToPosition(int pos) {
        messagesRecycler.smoothScrollToPosition(pos);
    }

    private void handleLoadError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        progress.setVisibility(View.GONE);
        if (workMode == ChatDisplayMode.STATE) {
            sendButton.setEnabled(true);
            sendProgress.setAlpha(0);
            sendButton.setAlpha(1);
        }
    }

    /**
     * An empty result shows the placeholder, and the template answers appear only while the
     * keyboard is closed. A non-empty result hides the templates. The first result after
     * onConfirmed scrolls once: STATE goes to the last seen message, HISTORY goes to the newest.
     */
    private void showMessages(List<ChatMessage> messages) {
        progress.setVisibility(View.GONE);
        if (messages == null || messages.isEmpty()) {
            showNoMessages();
            if (previousKeyboardState == KeyboardState.STATE_CLOSED) {
                answersRecycler.setAlpha(1);
            }
        } else {
            if (workMode == ChatDisplayMode.HISTORY) {
                updateMessages(messages);
            } else {
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                attachMessageCountListener();
            }
            hideNoMessages();
            messagesRecycler.setVisibility(View.VISIBLE);
            answersRecycler.setAlpha(0);

            if (pendingScrollToUnread) {
                pendingScrollToUnread = false;
                if (workMode == ChatDisplayMode.STATE) {
                    layoutManager.scrollToPositionWithOffset(
                            getFirstUnreadMessagePos(),
                            0);
                } else {
                    layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }

            updateUnreadBadge();
        }
    }

    private void markReadIfLatest(OrderProvider provider, Long id) throws Exception {
        provider.setChatReadFlag(id == lastReadId);
    }

    /**
     * Only HISTORY paging uses this. The counter goes up each time the topmost visible message is
     * older than any seen before. Once it reaches the page size, it resets to 0 and the next page
     * is requested. Example: with a page size of 20, the first message sets the counter to 1, and
     * 19 further new top messages trigger a load.
     */
    private void checkHistoryPaging(ChatMessage msg) {
        if (msg != null && msg.getId() > 0 && workMode == ChatDisplayMode.HISTORY) {
            if (firstHistoryId == 0) {
                historyCounter = 1;
                firstHistoryId = msg.getId();
            } else if (msg.getId() < firstHistoryId) {
                firstHistoryId = msg.getId();
                historyCounter++;
                if (historyCounter == OrderProvider.getInstance().getHistoryPageSize()) {
                    historyCounter = 0;
                    if (viewListener != null) {
                        viewListener.onHistoryPageNeeded();
                    }
                    loadHistory();
                }
            }
        }
    }

    /**
     * Opening the keyboard hides the templates and keeps the newest message in view if it was
     * already visible. Closing it shows the templates only for an empty chat.
     */
    private void handleKeyboardState(KeyboardState state) {
        List<ChatMessage> messages = adapter.getMessages(true);
        if (state == KeyboardState.STATE_OPENED) {
            answersRecycler.setAlpha(0);
            if (messages != null && !messages.isEmpty() && isLatestVisible(false)) {
                scrollToPosition(messages.size() - 1);
            }
        } else if (state == KeyboardState.STATE_CLOSED) {
            if (messages == null || messages.isEmpty()) {
                answersRecycler.setAlpha(1);
            }
        }
    }

    private boolean isLatestVisible(boolean afterSend) {
        List<ChatMessage> list = adapter.getMessages(true);
        if (list != null && !list.isEmpty()) {
            ChatMessage lastMsg = list.get(afterSend ? list.size() - 2 : list.size() - 1);
            ChatMessage header = adapter.getStickyHeader();
            return lastMsg != null && header != null && lastMsg.getId() == header.getId();
        }

        return false;
    }

    /**
     * Wraps "lat, lng" into the coordinate message body. Example: "55.750000, 37.600000" becomes
     * ###{"coords":[55.750000, 37.600000]}###. The second value keeps its leading space from the
     * split. The text is used unwrapped if it does not split into exactly two parts.
     */
    private ChatMessage createLocationMessage(Location location) {
        if (location != null) {
            String coords = formatCoords(location);

            if (coords != null) {
                String[] values = coords.split(",");
                if (values.length == 2) {
                    coords = String.format(
                            "###{\"coords\":[%1$s,%2$s]}###",
                            values[0].toString(),
                            values[1].toString());
                }

                ChatMessage msg = new ChatMessage(coords);

                msg.setStatus(ChatMessage.Status.SENDING);
                msg.setId(-1);
                msg.setSenderType(ChatMessage.SenderType.CLIENT);
                msg.setReceiverType(ChatMessage.SenderType.DRIVER);
                TimeZoneInfo tz = OrderProvider.getInstance().getTimeZoneInfo();
                if (tz != null) {
                    msg.setTime(DateUtils.formatIso8601(new Date(), tz));
                }

                return msg;
            }
        }

        return null;
    }

    private void openChatScreen(View v) {
        if (viewListener != null) {
            viewListener.onScreenRequested(ScreenType.CHAT);
        }
    }

    /**
     * Restores the send button and reloads the list. pendingMessage is kept so the user can resend
     * from the dialog.
     */
    private void onSendError(Throwable throwable) throws Exception {
        openNonStrictDialog();
        handleLoadError(throwable);
        loadOrderMessages(false);
    }

    /**
     * The first load replaces the list entirely. Later loads keep the rows that already exist.
     */
    private void updateMessages(List<ChatMessage> messages) {
        List<ChatMessage> oldMessages = adapter.getMessages(true);

        if (oldMessages == null || oldMessages.isEmpty()) {
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.setMessages(messages);

        List<ChatMessage> newMessages = adapter.getMessages(true);
        if (newMessages == null || newMessages.isEmpty()) {
            return;
        }

        int newAdapterSize = newMessages.size();
        for (int i = 0; i < newAdapterSize; i++) {
            ChatMessage newMsg = newMessages.get(i);
            if (newMsg == null) {
                continue;
            }
            if (!oldMessages.contains(newMsg)) {
                adapter.notifyItemInserted(i);
            } else {
                ChatMessage oldMsg = findMessageById(newMsg.getId());
                if (oldMsg != null && oldMsg.getStatus() != newMsg.getStatus()) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    private void markLatestRead(OrderProvider provider, Long id) throws Exception {
        provider.setChatReadFlag(id == lastReadId);
    }

    /**
     * The flag controls only the spinner. Results re-enable read marking in onOrderMessagesLoaded,
     * and errors go to handleLoadError. The poller before is cancelled, so one runs at a time.
     */
    private void loadOrderMessages(boolean progressVisible) {
        if (hasOrderOrHistory()) {
            cancelOrderLoad();
            if (progressVisible) {
                progress.setVisibility(View.VISIBLE);
            }
            historyDisposable = OrderProvider.getInstance().loadChatMessages(
                    getIdForRequest())
                    .onBackpressureLatest()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry()
                    .subscribe(this::onOrderMessagesLoaded, error -> handleLoadError(error));
            disposables.add(historyDisposable);
        }
    }

    /**
     * Rounds to 6 decimals and pads the fraction to 6 digits. Example: 55.7 and 37.61234567 give
     * "55.700000, 37.612346". The ", " separator is the form that onCoordsClick splits on.
     */
    private String formatCoords(Location location) {
        if (location != null) {
            String lat = String.valueOf(NumberUtils.round(location.getLatitude(), 6));
            String lng = String.valueOf(NumberUtils.round(location.getLongitude(), 6));

            if (lat.contains(".")) {
                String intPart = lat.substring(0, lat.indexOf("."));
                String fracPart = lat.substring(lat.indexOf(".") + 1);
                fracPart = fracPart.length() < 6 ? fracPart + StringUtils.repeat(
                        "0",
                        6 - fracPart.length()) : fracPart;
                lat = intPart + "." + fracPart;
            }
            if (lng.contains(".")) {
                String intPart = lng.substring(0, lng.indexOf("."));
                String fracPart = lng.substring(lng.indexOf(".") + 1);
                fracPart = fracPart.length() < 6 ? fracPart + StringUtils.repeat(
                        "0",
                        6 - fracPart.length()) : fracPart;
                lng = intPart + "." + fracPart;
            }

            return lat + ", " + lng;
        }

        return null;
    }

    private ChatMessage findMessageById(long id) {
        List<ChatMessage> messages = adapter.getMessages(false);
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        for (ChatMessage msg : messages) {
            if (msg != null && msg.getId() == id) {
                return msg;
            }
        }
        return null;
    }

    private void showMessagesCount(int messagesCount) {
        messagesButton.setVisibility(View.VISIBLE);
        this.messagesCount.setText(String.valueOf(messagesCount));
    }

    private void onSendClicked(View v) {
        if (pendingMessage != null) {
            sendMessage();
        }
    }

    /**
     * Read marking is allowed again once a fresh list arrives after a send.
     */
    private void onOrderMessagesLoaded(List list) throws Exception {
        readMarkAllowed = true;

        showMessages(list);
    }

    /**
     * The message is appended before the reload so it appears at once. Because of that order,
     * isStateMessagesEmpty is false here and no full-screen spinner shows. isLatestVisible(true)
     * compares against the second-to-last message, since the last one is the message just added.
     */
    private void onMessageSent(boolean result) {
        appendOwnMessage();
        loadOrderMessages(isStateMessagesEmpty());
        messageInput.setText(null);
        sendButton.setEnabled(true);
        pendingMessage = null;
        sendProgress.setAlpha(0);
        sendButton.setAlpha(1);

        List<ChatMessage> newMessages = adapter.getMessages(true);
        if (newMessages != null && !newMessages.isEmpty() && isLatestVisible(true)) {
            scrollToPosition(newMessages.size() - 1);
        }

        OrderProvider.getInstance().setSentLocation((Location) null);
    }

    /**
     * Templates are offered only while the chat is empty, so they fill the input only then.
     */
    private void fillTemplate(int index) {
        List<ChatMessage> list = adapter.getMessages(true);
        if (list == null || list.isEmpty()) {
            messageInput.setText(standardMessages.get(index));
        }
    }

    /**
     * highestSeenId only moves forward, and never while a send is in progress. The new value is
     * persisted through OrderProvider.
     */
    private void markMessageRead(long id) {
        List<ChatMessage> messages = adapter.getMessages(true);

        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (ChatMessage message : messages) {
            if (message == null || message.getId() != id || message.getId() <= highestSeenId ||
                    !readMarkAllowed) {
                continue;
            }
            highestSeenId = message.getId();
            OrderProvider.getInstance().setLastSeenMessageId(
                    highestSeenId);
            return;
        }
    }

    /**
     * The timer is cancelled first so the screen is not asked to close a second time.
     */
    private void onTopBarClicked(View v) {
        if (viewListener != null) {
            cancelTimer();
            viewListener.onCloseRequested();
        }
    }

    private void onHistoryMessagesLoaded(List list) throws Exception {
        if (workMode == ChatDisplayMode.STATE) {
            readMarkAllowed = true;
        }

        showMessages(list);

        if (viewListener != null) {
            viewListener.onMessagesLoaded();
        }
    }

    /**
     * Jumps to the newest message and keeps the badge hidden until the view is attached again.
     */
    private void onMessagesButtonClicked(View v) {
        if (workMode == ChatDisplayMode.STATE) {
            List<ChatMessage> list = adapter.getMessages(true);
            if (list != null && !list.isEmpty()) {
                scrollToPosition(list.size() - 1);
                bottomButtonHidden = true;
                messagesButton.setVisibility(View.GONE);
                messagesCount.setText(null);
            }
        }
    }

    /**
     * The views must be bound first, and the adapter must exist before the listeners that read it.
     * restoreState runs after the listeners are set up but before any messages load.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);

        bindViews();

        applyInputFilters();

        setupIcons();

        setupTopBar();

        setupStateListener();
        setupInputWatcher();
        setupMessages();
        setupAnswers();
        attachScrollListener();
        attachMessageCountListener();
        setupSendClick();
        setupLocationClick();
        restoreState();
        setupMessagesButton();
    }

    /**
     * Position of the last seen message, or 0 when there are no messages or that id is not in the
     * list.
     */
    private int getFirstUnreadMessagePos() {
        List<ChatMessage> messages = adapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            return 0;
        }
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            ChatMessage message = messages.get(i);
            if (message == null) {
                continue;
            }
            if (message.getId() == highestSeenId) {
                return i < messages.size() + 1 ? i : 0;
            }
        }

        return 0;
    }

    /**
     * Returns -1 when neither an order nor a history item is set. The loaders check
     * hasOrderOrHistory first.
     */
    private long getIdForRequest() {
        if (createdOrder != null) {
            return createdOrder.getId();
        }
        if (historyOrder != null) {
            return historyOrder.getOrderId();
        }

        return -1;
    }

    /**
     * The order here is the index passed to fillTemplate by the answers adapter.
     */
    private List<String> getStandardMessagesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(getResources().getString(R.string.chat_answer_hello));
            add(getResources().getString(R.string.chat_answer_where_you));
            add(getResources().getString(R.string.chat_answer_go));
        }});
    }

    private void restoreState() {
        displayState = OrderAccelerationListView.DisplayState.HIDDEN;
        keyboardState = KeyboardState.STATE_CLOSED;
        previousKeyboardState = KeyboardState.STATE_CLOSED;
        lastReadId = OrderProvider.getInstance().getLastReadMessageId();
        highestSeenId = OrderProvider.getInstance().getLastSeenMessageId();
    }

    /**
     * Send stays disabled until text is typed, and the messages list stays invisible until the
     * first load. The send spinner is hidden by alpha so it keeps its place in the layout.
     */
    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        noMsgText = findViewById(R.id.no_msg_text);
        backgroundImage = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        answersRecycler = findViewById(R.id.answers_templates_recycler);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(View.INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);
        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0);
    }

    /**
     * Keeps the filters already on the field and adds TextInputFilter after them.
     */
    private void applyInputFilters() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filters.add(new TextInputFilter());
        InputFilter[] filtersArray = new InputFilter[filters.size()];
        filters.toArray(
                filtersArray);
        messageInput.setFilters(filtersArray);
    }

    private void setupMessagesButton() {
        messagesButton.setVisibility(View.GONE);
        messagesCount.setText(null);
        ((ImageView) findViewById(R.id.messages_img)).setImageDrawable(
                DrawableUtils.getTintedDrawable(R.drawable.ic_chat_bottom, R.color.white));
        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClicked);
    }

    private void setupAnswers() {
        ChatAnswerAdapter answersAdapter = new ChatAnswerAdapter();
        answersAdapter.setAnswers(standardMessages);
        answersAdapter.setOnItemSelectedListener(this::fillTemplate);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false);

        // Guards against adding the margin decoration twice.
        if (!decorationAdded) {
            decorationAdded = true;
            ListDecorations.MarginDecoration decoration =
                    new ListDecorations.MarginDecoration(
                            getContext(),
                            R.dimen.normal_margin);
            answersRecycler.addItemDecoration(decoration);
        }
        answersRecycler.setAlpha(0);
        answersRecycler.setLayoutManager(layoutManager);
        answersRecycler.setAdapter(answersAdapter);

        answersAdapter.notifyDataSetChanged();
    }

    private void setupMessages() {
        adapter = new ChatAdapter();
        adapter.setListener(this);
        layoutManager = new LinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(layoutManager);
        messagesRecycler.addItemDecoration(new StickyHeaderDecoration(adapter));
        messagesRecycler.setAdapter(adapter);
        ChatAdapter.SpacingDecoration decoration = new ChatAdapter.SpacingDecoration(getContext());
        messagesRecycler.addItemDecoration(decoration);
    }

    private void showNoMessages() {
        noMsgText.setText(R.string.chat_no_msg);
        noMsgText.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    private void hideNoMessages() {
        noMsgText.setText(null);
        noMsgText.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
    }

    private void setupStateListener() {
        keyboardStateListener = this::handleKeyboardState;
    }

    /**
     * The string "No photo" and a null photo both show the placeholder icon. If the bytes do not
     * decode into a bitmap, the previous photo stays in place.
     */
    private void setDriverImage(Crew crew) {
        if (crew.getPhoto() != null && !crew.getPhoto().equals("No photo")) {
            byte[] decodedBytes = Base64.decode(crew.getPhoto(), 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            if (bitmap != null) {
                topBar.setDriverPhoto(new BitmapDrawable(getResources(), bitmap));
            }
        } else {
            topBar.setDriverPhoto(DrawableUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color));
        }

        topBar.refresh();
    }

    /**
     * Acts only while the view is VISIBLE. The second setEnabled decides the final state, so
     * whitespace-only text keeps send disabled.
     */
    private void setupInputWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) { }

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (displayState == OrderAccelerationListView.DisplayState.VISIBLE) {
                    sendButton.setEnabled(!s.toString().isEmpty());
                    pendingMessage = buildTypedMessage();
                    sendButton.setEnabled(pendingMessage != null);
                }
            }
        });
    }

    /**
     * Puts unsent text back in the field. Setting the text also runs the watcher, which rebuilds
     * pendingMessage.
     */
    private void restoreInputText() {
        if (pendingMessage != null) {
            messageInput.setText(
                    pendingMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    private void setupIcons() {
        locationButton.setImageDrawable(DrawableUtils.getTintedDrawable(
                R.drawable.ic_get_current_location,
                R.color.no_msg_text_color,
                R.color.attrs_divider_color));
        sendButton.setImageDrawable(DrawableUtils.getTintedDrawable(
                R.drawable.ic_send_message,
                R.color.accent,
                R.color.accent_darken));
    }

    /**
     * Closes the screen after one second through onTimerTick.
     */
    private void scheduleTimer() {
        timerHandler = new Handler();
        timerRunnable = this::onTimerTick;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private void cancelTimer() {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
        }
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setCloseByTouching(false);
        topBar.setClickListener(this::onTopBarClicked);
        topBar.applyStyle();

        topBar.refresh();
    }

    private void updateTopBarTitle() {
        if (crewInfo != null) {
            topBar.setTitles(
                    crewInfo.getDriverName(),
                    crewInfo.getCarDescription());
        } else {
            topBar.setTitle(null);
        }

        topBar.refresh();
    }

}
