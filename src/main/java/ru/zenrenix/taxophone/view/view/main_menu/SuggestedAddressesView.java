/*
 * Lets the user enter a departure or arrival address. It combines an address input widget, a tab
 * strip (recent, favorites, map) and a RecyclerView of suggestions. Typed text goes through an Rx
 * chain that trims and debounces it, then searches AddressProvider; once a street has been picked,
 * the search narrows to a house on that street. Results land in currentAddresses and the adapter.
 * A clicked or submitted address is written to OrderProvider, to the EditableOrder in ORDER_EDIT
 * mode, or to AddressManager's current order in NEW_FAVORITE mode, and then completeInput
 * collapses the field and notifies the listener. Several handlers switch directly on
 * selectionType, so it must be set before items are clicked or input completes.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.functions.Predicate;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderSettings;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.search.AddressFormatter;
import ru.zenrenix.taxophone.provider.search.AddressSettings;
import ru.zenrenix.taxophone.provider.search.AddressSource;
import ru.zenrenix.taxophone.animation.VisibilityAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.models.AddressItem;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;

/**
 * Представление для ввода адреса с вкладками недавних и избранных адресов и выбором на карте
 */
public class SuggestedAddressesView extends BaseView implements TabLayout.OnTabSelectedListener {

    /**
     * Подписки представления
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Подписка на ввод адреса
     */
    private io.reactivex.disposables.Disposable searchDisposable;
    /**
     * Список предлагаемых адресов
     */
    private RecyclerView addressList;
    /**
     * Адаптер для списка адресов
     */
    private AddressAdapter adapter;
    /**
     * Контрол вкладок
     */
    private ColoredTabLayout tabLayout;
    /**
     * В данный момент отображаемые адреса (последние, избранные, подходящие под запрос)
     */
    private ArrayList<Address> currentAddresses;
    /**
     * Надпись о том, что адреса отсутствуют
     */
    private TextView noAddressesView;
    /**
     * Выбранный в данный момент тип адреса - адрес отправления или назначения
     */
    private AddressSelectionType selectionType;
    /**
     * Внешний интерфейс для событий выбора в списке
     */
    private AddressSelectionListener listener;
    /**
     * Выбранный в данный момент тип отображаемого списка адресов (недавние, избранные)
     */
    private DisplayType displayType;
    /**
     * Уведомление об изменении избранного
     */
    private FavoriteAddressEditListener favoriteEditListener;
    /**
     * Время последнего нажатия на адрес
     */
    private long lastClickTime;
    /**
     * Кнопка добавления избранного адреса
     */
    private FooterButtonView addFavoriteButton;
    /**
     * Обработчик события скролла в списке адресов
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Флаг того, что текущий поиск адресов завершен
     */
    private boolean searchEnabled = true;
    /**
     * Показывает, в каком режиме - редактирования или создания заказа - работает этот экран.
     */
    private WorkMode workMode = WorkMode.USUAL;
    /// Редактируемый заказ
    private EditableOrder updatedOrder;
    /// Флаг редактируемости
    private boolean editable;
    /// Запрос поиска домов на выбранной улице
    private AddressQuery currentFilter;
    /// Флаг того, что была выбрана улица из списка
    private boolean streetSelected;
    /// Выбранная улица
    private Address selectedAddress;
    /// Копия адресов, полученных при поиске
    private ArrayList<Address> allAddresses;
    /// Поле ввода адреса было очищено
    private boolean needsReload;
    /// Был только что выбран адрес из списка
    private boolean addressClicked;
    /// Был только что нажат адрес из списка
    private boolean itemClicked;
    /// Виджет для ввода адреса
    private EditAddressView editAddressView;

    /**
     * Each constructor ends in initView, so the layout is inflated and the input streams are
     * subscribed before any setter can run.
     */
    public SuggestedAddressesView(Context context) {
        super(context);
        initView();
    }

    public SuggestedAddressesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public SuggestedAddressesView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        initView();
    }

    /**
     * Устанавливает обработчик нажатия на элемент списка
     */
    private void setAdapterClickListener() {
        // setupAddressList and setupEmptyAdapter each create a new adapter, so this must be called
        // again after either of them or clicks reach no handler; the position is an index into
        // currentAddresses.
        adapter.setOnItemSelectedListener(position -> SuggestedAddressesView.this.onAddressClicked(position));
    }

    /**
     * Rebuilds the content for the current displayType. RECENT keeps earlier search results while
     * the field has text and otherwise loads recent addresses. FAVORITES loads favorites.
     * NEW_FAVORITE hides the tabs and edits AddressManager's current order. Null or any other
     * value falls back to subscribeToAddresses. Every call adds one more submit subscription to
     * the composite.
     */
    @Override
    public void refresh() {
        if (displayType != null) {
            switch (displayType) {
                case RECENT:
                    // In USUAL mode the typed text is dropped, so the title checked below is
                    // whatever updateEditAddressView copies from the order.
                    if (workMode == WorkMode.USUAL)
                        clearInput();
                    updateEditAddressView();
                    if (!TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                        // A non-empty copy of the last search means the user was mid-search, so
                        // those results are shown again instead of the recent list.
                        if (allAddresses != null && !allAddresses.isEmpty())
                            restoreFullAddressList();
                        else {
                            // No stored results: an empty adapter replaces the list, and the click
                            // listener has to be attached to that new adapter.
                            setupEmptyAdapter();
                            setAdapterClickListener();
                        }
                    } else {
                        // An empty field shows the recent tab: selected without firing the tab
                        // listener, title in bold, and the recent list loaded.
                        setSelectedTab(0);
                        highlightTab(0);
                        subscribeRecent();
                    }
                    addFavoriteButton.setVisibility(View.GONE);
                    editAddressView.applyState();
                    break;
                case FAVORITES:
                    setSelectedTab(1);
                    highlightTab(1);
                    subscribeFavorites();
                    if (workMode == WorkMode.USUAL)
                        addFavoriteButton.setVisibility(View.VISIBLE);
                    break;
                case NEW_FAVORITE:
                    // While a favorite is being created, neither the tab strip nor its shadow is
                    // shown.
                    tabLayout.setVisibility(View.GONE);
                    findViewById(R.id.tab_shadow).setVisibility(View.GONE);
                    editAddressView.setAddress(AddressManager.getInstance().getCurrentOrder(), AddressDisplayType.FAVORITE);
                    AddressBeforeCreating editedAddress = AddressManager.getInstance().getCurrentOrder();
                    // Recent addresses are loaded only for a fresh favorite; after a click, or
                    // when a draft exists, the field keeps the picked address and the list is left
                    // as it is.
                    if (!itemClicked && editedAddress == null)
                        subscribeRecent();
                    editAddressView.applyState();
                    addFavoriteButton.setVisibility(View.GONE);
                    break;
                default:
                    subscribeToAddresses();
            }
        } else
            subscribeToAddresses();
        subscribeAddressSubmit();
        // itemClicked lasts only until the next refresh, so only the refresh that follows a click
        // skips the recent reload.
        itemClicked = false;
    }

    /**
     * Очищает списки адресов
     */
    private void clearAddressLists() {
        // Both lists are emptied in place. allAddresses is always a separate copy, so clearing one
        // does not clear the other.
        if (allAddresses != null && !allAddresses.isEmpty())
            allAddresses.clear();
        if (currentAddresses != null && !currentAddresses.isEmpty())
            currentAddresses.clear();
    }

    /**
     * Показывает, что адрес назначения не был распознан
     */
    private void showUnrecognizedArrival() {
        // The label resource may contain a line break, which is removed so the label fits inline
        // in the formatted message.
        String arrival = getContext().getString(R.string.arrival_address).replace("\n", "").trim();
        String message = String.format(getContext().getString(R.string.unrecognized_address), arrival);
        showToast(message);
    }

    /**
     * Показывает, что адрес отправления не был распознан
     */
    private void showUnrecognizedDeparture() {
        String departure = getContext().getString(R.string.departure_address).replace("\n", "").trim();
        String message = String.format(getContext().getString(R.string.unrecognized_address), departure);
        showToast(message);
    }

    /**
     * Показывает надпись, что необходимо ввести подъезд
     */
    private void showEntranceRequiredWarning() {
        // When entrance comments are enabled, the warning names both fields joined by ", ", e.g.
        // "entrance, comment" as the single format argument.
        String entrance = getContext().getString(R.string.address_editable_entrance);
        if (OrderProvider.getInstance().isEntranceCommentEnabled())
            entrance += ", " + getContext().getString(R.string.address_editable_entrance_comment);
        String message = getContext().getString(R.string.entrance_required_warning, entrance);
        showToast(message);
    }

    /**
     * Выводит надпись с сообщением.
     *
     * @param message сообщение
     */
    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Логирует ошибку ввода подъезда
     *
     * @param throwable ошибка
     */
    private static void reportEntranceError(Throwable throwable) throws Exception {
        // Static so it can serve as a method reference for the error consumer of the entrance
        // stream.
        Logger.getInstance().logException(throwable);
    }

    /**
     * Логирует ошибку
     */
    private static void reportSubmitError(Throwable error) throws Exception {
        // Static method reference used as the error consumer of the submit stream.
        Logger.getInstance().logException(error);
    }

    /**
     * Сохраняет адреса, найденные по запросу, и отображает их
     */
    private void showSearchResults(ArrayList data) throws Exception {
        // The flag is reset before the null check, so completeInput is unblocked even when no data
        // arrives.
        searchEnabled = true;
        if (data == null)
            return;
        // currentAddresses holds the same list object that arrived, while allAddresses is an
        // independent copy that restoreFullAddressList can rebuild from after currentAddresses is
        // cleared.
        currentAddresses = data;
        allAddresses = new ArrayList<>(data);
        ArrayList<AddressItem> items = new ArrayList<>();
        for (Address address : (ArrayList<Address>) data)
            items.add(new AddressItem(address));
        // Results are kept on the favorites tab but only shown on RECENT or NEW_FAVORITE, where
        // the list acts as a search result list.
        if (displayType == DisplayType.RECENT || displayType == DisplayType.NEW_FAVORITE) {
            adapter.setItems(items);
            addressList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // An empty result swaps the list for the "no addresses" label; any non-empty result
            // swaps them back.
            if (items.size() == 0) {
                addressList.setVisibility(View.GONE);
                noAddressesView.setVisibility(View.VISIBLE);
            } else {
                addressList.setVisibility(View.VISIBLE);
                noAddressesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Возвращает {@code true}, если список избранных пуст, иначе - {@code false}
     */
    private boolean hasNoFavorites(List data) {
        // Used as a stream filter in subscribeToAddresses: only a null or empty favorites list
        // lets the chain go on to load recent addresses.
        return data == null || data.isEmpty();
    }

    /**
     * Создает адаптер и заполняет список адресов
     */
    private void setupAddressList(ArrayList<AddressItem> items) {
        // A fresh adapter is made on every call, and the list stays hidden while it is prepared.
        adapter = new AddressAdapter();
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        addressList.setVisibility(View.GONE);

        // The new adapter is filled and attached only when isInputInvalid reports the field needs
        // a list, right after the field was cleared, or on the favorites tab. Otherwise the
        // RecyclerView keeps its previous adapter and content, e.g. search results while the user
        // types.
        if (isInputInvalid() || needsReload || displayType == DisplayType.FAVORITES) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            addressList.setAdapter(adapter);
        }

        addressList.setVisibility(View.VISIBLE);
        // Starting a drag in the list takes the focus off the input field, which hides the
        // keyboard.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    //При скролле просто убираем фокус
                    deactivateInput(editAddressView);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        addressList.addOnScrollListener(scrollListener);
        // needsReload forces a refill only once; it is set again by the next empty text in
        // onSearchTextChanged.
        needsReload = false;
    }

    /**
     * Оставляет только адреса, подходящие для текущего типа выбора
     */
    private List<HistoryAddress> filterFavorites(List<HistoryAddress> favorites) {
        // searchAllowed is true for departure and for a required arrival, and it is passed to
        // AddressFilter for every entry. The result is a new list, and the input list is left
        // unchanged.
        boolean searchAllowed = isSearchAllowed();

        ArrayList<HistoryAddress> result = new ArrayList<>();

        for (HistoryAddress address : favorites)
            if (AddressFilter.isSuitable(address, searchAllowed, false))
                result.add(address);

        return result;
    }

    /**
     * Выбирает нужную вкладку списка адресов
     */
    private void selectTabByFavorites(List<HistoryAddress> data) {
        // An empty or null list chooses tab 0 and RECENT; otherwise tab 1 and FAVORITES.
        // setSelectedTab detaches the tab listener, so this does not cause a refresh.
        int tabNumber = 0;
        if (data == null || data.isEmpty()) {
            displayType = DisplayType.RECENT;
        } else {
            displayType = DisplayType.FAVORITES;
            tabNumber = 1;
        }
        setSelectedTab(tabNumber);
    }

    /**
     * Отображает список сохраненных адресов
     */
    private void showFavorites(List<HistoryAddress> data) {
        // Two parallel lists are built in the same order, so the adapter position of an item is
        // also its index in currentAddresses when it is clicked. Null data yields two empty lists.
        ArrayList<AddressItem> items = new ArrayList<>();
        ArrayList<Address> addressList = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (HistoryAddress address : data) {
                items.add(new AddressItem(address));
                addressList.add(new Address(address));
            }
        }
        currentAddresses = addressList;
        updateEditAddressView();

        setupAddressList(items);
        setAdapterClickListener();
    }

    /**
     * Инициализация
     */
    private void initView() {
        // Starts non-null so the isEmpty checks in completeInput work before any list has loaded.
        currentAddresses = new ArrayList<>();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_suggested_addresses_view, this, true);
        // Views must be bound first, because the tab setup, the stream subscriptions and the
        // footer button all use them.
        bindViews(view);
        setupTabs();
        subscribeSearchInput();
        subscribeEntranceChange();
        subscribeEntranceSubmit();
        setupFooterButton();
    }

    /**
     * Снимает фокус с поля ввода
     */
    protected void deactivate() {
        deactivateInput(editAddressView);
    }

    /**
     * Снимает фокус с поля ввода
     */
    public void closeInput() {
        deactivateInput(editAddressView);
    }

    /**
     * Переключает на вкладку недавних адресов
     */
    public void showRecent() {
        // Only the field and the tab selection change; because setSelectedTab detaches the
        // listener, the list reloads on the next refresh, not here.
        setDisplayType(DisplayType.RECENT);
        setSelectedTab(0);
    }

    /**
     * Загружает недавние адреса и заново подписывается на ввод адреса
     */
    public void reload() {
        // Resets the click flag, loads recent addresses and replaces the address search
        // subscription with a new one.
        itemClicked = false;
        subscribeRecent();
        subscribeSearchInput();
    }

    /**
     * Отменяет все подписки
     */
    public void release() {
        // clear disposes the subscriptions but leaves the composite able to accept new ones, so
        // refresh or reload can subscribe again afterwards.
        if (!disposables.isDisposed())
            disposables.clear();
    }

    /**
     * Завершает ввод адреса: сохраняет введенный адрес и закрывает поле ввода.
     *
     * @return {@code false}, если ввод не был активен или адрес назначения оставлен без изменений
     */
    public boolean completeInput() {
        // Runs only while the field is active, a listener is set and no search is in flight;
        // searchEnabled is false from onQueryStarted until results or an error arrive. It returns
        // true when the input was handled, including warnings that leave the field open. It
        // returns false when nothing was active or when a required arrival is kept unchanged.
        if (isInputActive() && listener != null && searchEnabled) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            switch (selectionType) {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS: {
                    // With a required but empty entrance, the typed text is put into the widget
                    // only, not the order, and the focus moves to the entrance field. The field
                    // stays open and true is returned.
                    if (orderProvider.isEntranceRequired() &&
                            orderProvider.isEntranceEmpty() &&
                            !TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                        showEntranceRequiredWarning();
                        AddressBeforeCreating address = new AddressBeforeCreating();
                        address.setSource("search");
                        address.setAddress(editAddressView.getAddressTitle().trim());
                        editAddressView.setAddress(address, AddressDisplayType.DEPARTURE);
                        editAddressView.setEntranceFocused(true);
                        editAddressView.applyState();
                        clearAddressLists();
                        addressClicked = false;
                        return true;
                    }
                    AddressBeforeCreating departure = orderProvider.getDepartureAddress();
                    // Typed text without a known departure and with no search results is refused
                    // when manual addresses are not allowed; a toast is shown and the field stays
                    // open.
                    if (!orderProvider.isManualAddressAllowed()
                            && !TextUtils.isEmpty(editAddressView.getAddressTitle())
                            && (departure == null || TextUtils.isEmpty(departure.getTitle()))
                            && currentAddresses.isEmpty()) {
                        showUnrecognizedDeparture();
                        clearAddressLists();
                        addressClicked = false;
                        return true;
                    }
                    // An empty field stores an empty departure; saveSearchAddress may still skip
                    // it according to the empty-address setting.
                    if (TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                        saveSearchAddress(new Address(""));
                        break;
                    }
                    // Typed text replaces a stored departure only when it differs from that title
                    // and did not come from a list click. With no departure at all, nothing is
                    // saved here.
                    if (!addressClicked
                            && departure != null && departure.getTitle() != null
                            && !departure.getTitle().equals(editAddressView.getAddressTitle())) {
                        saveTypedAddress();
                    }
                    break;
                }
                case ARRIVAL: {
                    // The arrival being edited is the one at the provider's selected index.
                    int index = orderProvider.getSelectedArrivalIndex();
                    AddressBeforeCreating destination = orderProvider.getOrderDetails().getArrivalAddress(index);
                    // Required arrivals are checked against the manual-address setting; optional
                    // ones (branch below) against the unrecognized-arrival setting.
                    if (orderProvider.isDestinationEnabled() && orderProvider.isArrivalRequired()) {
                        if (!orderProvider.isManualAddressAllowed()
                                && !TextUtils.isEmpty(editAddressView.getAddressTitle())
                                && (destination == null || TextUtils.isEmpty(destination.getTitle()))
                                && currentAddresses.isEmpty()) {
                            showUnrecognizedArrival();
                            clearAddressLists();
                            addressClicked = false;
                            return true;
                        }
                        // When clearing is not allowed, an emptied field keeps the stored
                        // destination: the field collapses, the listener learns focus was lost,
                        // and false is returned.
                        if (!orderProvider.isArrivalClearingAllowed() && TextUtils.isEmpty(editAddressView.getAddressTitle())
                                && destination != null && !TextUtils.isEmpty(destination.getTitle())) {
                            editAddressView.collapse();
                            if (listener != null)
                                listener.onAddressInputFocusChanged(selectionType, false);
                            clearAddressLists();
                            addressClicked = false;
                            return false;
                        }
                    } else if (!orderProvider.isUnrecognizedArrivalAllowed()
                            && !TextUtils.isEmpty(editAddressView.getAddressTitle())
                            && (destination == null || TextUtils.isEmpty(destination.getTitle()))
                            && currentAddresses.isEmpty()) {
                        showUnrecognizedArrival();
                        clearAddressLists();
                        addressClicked = false;
                        return true;
                    }
                    // After typing rather than clicking, an empty field removes the arrival at the
                    // index and reports "". Other text is saved only if it differs from the stored
                    // title and the setting for a required or optional arrival allows it.
                    if (!addressClicked) {
                        if (TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                            orderProvider.getOrderDetails().removeArrivalAddress(index);
                            if (listener != null)
                                listener.onAddressInputChanged(selectionType, "");
                        } else
                        if (orderProvider.isArrivalRequired()
                                ? (orderProvider.isManualAddressAllowed() && destination != null && destination.getTitle() != null && !destination.getTitle().equals(editAddressView.getAddressTitle()))
                                : (orderProvider.isUnrecognizedArrivalAllowed() && destination != null && destination.getTitle() != null && !destination.getTitle().equals(editAddressView.getAddressTitle()))) {
                            saveTypedAddress();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Shared exit for every handled case that did not return early: collapse, report focus
            // lost, forget the lists and the click flag.
            editAddressView.collapse();
            if (listener != null)
                listener.onAddressInputFocusChanged(selectionType, false);
            clearAddressLists();
            addressClicked = false;
            return true;
        }
        // Inactive or blocked input only drops the lists and the focus; the listener is not
        // notified.
        clearAddressLists();
        addressClicked = false;
        deactivateInput(editAddressView);
        return false;
    }

    /**
     * Сохраняет адрес, введенный вручную, если это разрешено настройками
     */
    private void saveTypedAddress() {
        // Departure text is saved only when unrecognized required addresses are allowed. Arrival
        // text is saved when it is required and that same setting allows it, or optional and
        // unrecognized optional addresses are allowed; every other case returns without saving.
        if (selectionType == AddressSelectionType.DEPARTURE) {
            if (!TextUtils.isEmpty(editAddressView.getAddressTitle()) && OrderSettings.isUnrecognizedRequiredAddressAllowed())
                saveSearchAddress(new Address(editAddressView.getAddressTitle().trim()));
        } else if (selectionType == AddressSelectionType.ARRIVAL) {
            AddressBeforeCreating address;
            if (OrderProvider.getInstance().isArrivalRequired()
                    && OrderSettings.isUnrecognizedRequiredAddressAllowed()
                    && !TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                address = new AddressBeforeCreating();
            } else {
                if (OrderProvider.getInstance().isArrivalRequired()
                        || !OrderSettings.isUnrecognizedOptionalAddressAllowed()
                        || TextUtils.isEmpty(editAddressView.getAddressTitle()))
                    return;
                address = new AddressBeforeCreating();
            }
            // The typed, trimmed text becomes the address with source "search" and goes through
            // the same arrival checks as a clicked address.
            address.setSource("search");
            address.setAddress(editAddressView.getAddressTitle().trim());
            saveOrderAddress(address);
        }
    }

    /**
     * Очищает поле ввода
     */
    public void clearInput() {
        editAddressView.clearInput();
    }

    /**
     * Возвращает признак фильтрации адресов для текущего типа выбора
     */
    private boolean isSearchAllowed() {
        // DEPARTURE gives true. ARRIVAL gives true only when required, because otherwise it falls
        // through to default. DEPARTURE_ENTRANCE_IN_FOCUS and null give false.
        if (selectionType != null)
            switch (selectionType) {
                case DEPARTURE:
                    return true;
                case ARRIVAL:
                    if (OrderProvider.getInstance().isArrivalRequired())
                        return true;
                default:
                    return false;
            }
        return false;
    }

    /**
     * Проверяет, можно ли кликать адреса в списке
     */
    private boolean isClickAllowed(Address address) throws Exception {
        // Only the time is checked. A submit is accepted when more than 1000 ms passed since the
        // last accepted one. Example: accepted at 0, rejected at 800, accepted at 1200, because
        // 1200 - 0 > 1000 and a rejection does not move lastClickTime.
        long now = new Date().getTime();
        if (now - lastClickTime > 1000) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * Возвращает {@code true}, если подтвержденный адрес подходит для текущего типа выбора, иначе - {@code false}
     */
    private boolean isAddressVisible(Address address) throws Exception {
        // An address must pass the two-argument check; one with an empty title then passes, and
        // any other also needs the stricter three-argument check.
        if (AddressFilter.isSuitable(address, isSearchAllowed()))
            if (address.getTitle().isEmpty())
                return true;
            else
                return AddressFilter.isSuitable(address, isSearchAllowed(), false);
        return false;
    }

    /**
     * Проверяет запрос пользователя на соответствие условиям поиска
     */
    private static boolean isLongEnough(String input) throws Exception {
        // Queries shorter than the configured minimum never reach the search; with a minimum of 3,
        // "ab" is dropped and "abc" passes.
        return input.length() >= AddressSettings.getMinQueryLength();
    }

    /**
     * Проверяет, нужно ли заполнять список адресов
     */
    private boolean isInputInvalid() {
        // True means the list should be filled. That is the case when there is no entrance error
        // and either the field is empty or the order already holds an address of this type.
        // Example: departure with text "Lenina" and no source address gives false.
        boolean empty = TextUtils.isEmpty(editAddressView.getAddressTitle());
        boolean entranceError = editAddressView.hasEntranceError();
        Order2 order = OrderProvider.getInstance().getOrderDetails();

        if (selectionType == AddressSelectionType.DEPARTURE
                || selectionType == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS)
            return !(entranceError || (!empty && order.getSourceAddress() == null));
        if (selectionType == AddressSelectionType.ARRIVAL)
            return !(entranceError || (!empty && order.getDestinationAddress() == null));
        return !(entranceError || !empty);
    }

    /**
     * Убирает из найденных адресов выбранную улицу, если остальные адреса - дома на ней
     */
    private void removeDuplicateAddress(ArrayList data) throws Exception {
        // Does nothing when the list is null or the duplicate filter is disabled; otherwise the
        // list is changed in place before it is shown.
        if (data == null || AddressProvider.getInstance().isDuplicateFilterDisabled())
            return;
        boolean filterApplied = true;
        // Filtering applies only if a street is selected and every result has a kind and is a
        // house or carries the street's title (or no street address is stored). An empty list
        // keeps filterApplied true but removes nothing.
        for (Address address : (ArrayList<Address>) data) {
            if (address.getKind() == null || !streetSelected
                    || !address.getKind().equals(Address.PlaceKind.HOUSE) && selectedAddress != null
                    && !address.getTitle().equals(selectedAddress.getTitle())) {
                filterApplied = false;
                break;
            }
        }
        if (filterApplied) {
            Address found = null;
            // When several results carry the street's title, only the last one is removed.
            for (Address address : (ArrayList<Address>) data)
                if (selectedAddress != null &&
                        address.getTitle().equals(selectedAddress.getTitle()))
                    found = address;
            if (found != null)
                data.remove(found);
        }
    }

    /**
     * Выбирает вкладку
     */
    private void setSelectedTab(final int position) {
        // The listener is detached during a programmatic selection, so onTabSelected and
        // applyTabTag do not run and no refresh starts. Positions other than 0, 1 and 2 only
        // reattach it.
        tabLayout.removeOnTabSelectedListener(this);
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        switch (position) {
            case 0:
                if (tab != null)
                    tab.select();
                tabLayout.setTabHighlighted(tab, true);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(1), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(2), false);
                break;
            case 1:
                if (tab != null)
                    tab.select();
                tabLayout.setTabHighlighted(tab, true);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(0), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(2), false);
                break;
            // The map tab is never selected this way; position 2 only clears every highlight.
            case 2:
                tabLayout.setTabHighlighted(tabLayout.getTabAt(0), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(1), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(2), false);
                break;
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Reached only through user taps, since setSelectedTab detaches this listener.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, true);

        applyTabTag(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, false);
    }

    /**
     * Tapping the already selected tab does not reload anything.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Выделяет жирным заголовок выбранной вкладки
     */
    private void highlightTab(int position) {
        // Relies on the first child of the tab layout holding one ViewGroup per tab. Every
        // TextView inside the tab at the given position becomes bold and the rest normal.
        for (int i = 0; i < ((ViewGroup) tabLayout.getChildAt(0)).getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++)
                if (tab.getChildAt(j) instanceof TextView)
                    ((TextView) tab.getChildAt(j)).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Переключает отображение в зависимости от выбранной вкладки
     */
    private void applyTabTag(Object tag) {
        // Tags come from setupTabs. recent and favorite switch displayType and refresh. map turns
        // on map selection and reports focus gained without changing displayType. Unknown tags are
        // ignored.
        if (tag == null || TextUtils.isEmpty(tag.toString()))
            return;
        switch (tag.toString()) {
            case "recent":
                displayType = DisplayType.RECENT;
                refresh();
                deactivateInput(editAddressView);
                highlightTab(0);
                VisibilityAnimator.fadeView(addFavoriteButton, false, null);
                break;
            case "favorite":
                displayType = DisplayType.FAVORITES;
                refresh();
                deactivateInput(editAddressView);
                AnalyticsProvider.getInstance().logFavoritesTabOpened();
                highlightTab(1);
                if (workMode == WorkMode.USUAL)
                    VisibilityAnimator.fadeView(addFavoriteButton, true, null);
                break;
            case "map":
                AddressProvider.getInstance().setMapSelectionActive(true);
                if (listener != null)
                    listener.onAddressInputFocusChanged(selectionType, true);
                deactivateInput(editAddressView);
                addFavoriteButton.setVisibility(View.GONE);
                AnalyticsProvider.getInstance().logMapTabOpened();
        }
    }

    /**
     * Загружает недавно использованные адреса
     */
    private static MaybeSource<List<HistoryAddress>> loadRecentAddresses(AddressManager addressManager, List data) throws Exception {
        // The list argument is the empty favorites list that passed the filter and is not read.
        // The recent Single is turned into a Maybe so it fits the flatMap of the favorites Maybe.
        return addressManager.loadRecentAddressList().toMaybe().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Возвращает пустой список при ошибке
     */
    private static ArrayList<Address> fallbackSearchResults(Throwable error) throws Exception {
        // Turns a search error into an empty list, so the stream keeps running and shows "no
        // addresses".
        return new ArrayList<Address>();
    }

    /**
     * Возвращает пустой список при ошибке
     */
    private static ArrayList<Address> fallbackFavorites(Throwable error) throws Exception {
        // Turns an error of the street-bound house search into an empty list.
        return new ArrayList<Address>();
    }

    /**
     * Запрашивает подсказки адресов
     */
    private SingleSource<ArrayList<Address>> loadAddressSuggestions(String input) throws Exception {
        // A street picked earlier stays in force only while the query still contains that street's
        // name. Example: street "Lenina" with query "Lenina 5" keeps it, while editing the query
        // to "Mira" drops it.
        String prepared = AddressFormatter.prepareQuery(input);

        if (currentFilter != null && !prepared.contains(currentFilter.getStreet())) {
            streetSelected = false;
            currentFilter = null;
        }

        AddressProvider provider = AddressProvider.getInstance();

        // Street mode searches by a structured query: the city comes from the street, or is parsed
        // from its description, and the house is extracted from the text. The city is also shown
        // as the field's subtitle.
        if (selectedAddress != null && streetSelected) {
            String area = selectedAddress.getCity();
            if (TextUtils.isEmpty(area)) {
                area = AddressFormatter.extractCity(selectedAddress.getDescription());
            }
            currentFilter = new AddressQuery();
            currentFilter.setCity(area);
            currentFilter.setStreet(selectedAddress.getTitle());
            String search = AddressFormatter.extractHouse(prepared);
            if (search != null && !search.isEmpty()) {
                currentFilter.setHouse(search);
            }
            editAddressView.setSubtitle(area);

            return provider
                    .search(null, currentFilter, selectionType)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> fallbackFavorites(error));
        }

        // Free-text search. Both searches run on the io scheduler, deliver on the main thread and
        // map errors to an empty list; switchMapSingle cancels an older request when a newer query
        // arrives.
        return provider
                .search(prepared, null, selectionType)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorReturn(error -> fallbackSuggestions(error));
    }

    /**
     * Возвращает пустой список при ошибке
     */
    private static ArrayList<Address> fallbackSuggestions(Throwable error) throws Exception {
        // Turns an error of the free-text search into an empty list.
        return new ArrayList<Address>();
    }

    /**
     * Выбирает вкладку и отображает загруженные избранные адреса
     */
    private void onFavoritesLoaded(List data) throws Exception {
        // The tab must be chosen first, because showFavorites reads displayType when updating the
        // field.
        selectTabByFavorites(data);
        showFavorites(data);
    }

    /**
     * Показывает, что идет запрос адресов
     */
    private void showSearchProgress(String input) throws Exception {
        editAddressView.setProgressState(true, false);
    }

    /**
     * Начало запроса адресов
     */
    private void onQueryStarted(String input) throws Exception {
        // Blocks completeInput until results or an error come back. The subtitle is cleared when
        // the typed text differs from the stored title. Every type other than DEPARTURE is
        // compared against the selected arrival.
        searchEnabled = false;
        if (selectionType.equals(AddressSelectionType.DEPARTURE)) {
            AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
            if (departure != null && departure.getTitle() != null && !departure.getTitle().equals(input)) {
                editAddressView.setSubtitle("");
            }
        } else {
            AddressBeforeCreating destination = OrderProvider.getInstance().getOrderDetails().getArrivalAddress(OrderProvider.getInstance().getSelectedArrivalIndex());
            if (destination != null && destination.getTitle() != null && !destination.getTitle().equals(input)) {
                editAddressView.setSubtitle("");
            }
        }
    }

    /**
     * Обрабатывает ошибку поиска адресов
     */
    private void onSearchError(Throwable throwable) throws Exception {
        // Reaching onError ends the search stream, so the flag and progress are reset here; typing
        // finds nothing until reload subscribes again.
        searchEnabled = true;
        editAddressView.setProgressState(false, true);
        Logger.getInstance().logException(throwable);
    }

    /**
     * Убирает состояние обновления адресов
     */
    private void clearSearchProgress(ArrayList data) throws Exception {
        editAddressView.setProgressState(false, true);
    }

    /**
     * Находит дочерние представления
     */
    private void bindViews(View view) {
        // The favorites button starts hidden and is shown only by the favorites tab in USUAL mode.
        tabLayout = (ColoredTabLayout) view.findViewById(R.id.address_tabs);
        editAddressView = (EditAddressView) view.findViewById(R.id.edit_address_view);
        addressList = (RecyclerView) view.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesView = (TextView) view.findViewById(R.id.text_view_no_addresses);
        addFavoriteButton = (FooterButtonView) view.findViewById(R.id.add_favor_addr_button);
        addFavoriteButton.setVisibility(View.GONE);
    }

    /**
     * Настраивает вкладки недавних и избранных адресов и выбора на карте
     */
    private void setupTabs() {
        // The three arrays share an index order that setSelectedTab relies on: 0 recent, 1
        // favorite, 2 map. The tag strings must match the cases in applyTabTag.
        String[] titles = {
            getContext().getResources().getString(R.string.addresses_tabs_title_search),
            getContext().getResources().getString(R.string.select_crew_view_tab_favorite),
            getContext().getResources().getString(R.string.select_address_from_map_label)
        };
        String[] tags = {
            "recent",
            "favorite",
            "map"
        };
        Drawable[] icons = {
                ContextCompat.getDrawable(getContext(), R.drawable.ic_history),
                ContextCompat.getDrawable(getContext(), R.drawable.icon_favorites),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_nearest)
        };
        tabLayout.setTabs(titles, tags, icons);
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Обрабатывает событие нажатия на отображаемый адрес
     */
    private void onAddressClicked(int index) {
        // In ORDER_EDIT mode onSuggestedClicked is sent later, after the address is stored.
        if (listener != null && workMode != WorkMode.ORDER_EDIT)
            listener.onSuggestedClicked();

        // Set even for an out-of-range index; it keeps completeInput from overwriting a picked
        // address with the typed text.
        addressClicked = true;

        // A click that arrives after the lists were cleared points past the end and is ignored.
        if (index >= currentAddresses.size())
            return;

        itemClicked = true;

        Address address = currentAddresses.get(index);
        // A street is not a final choice: the field shows it and input stays open so a house can
        // be typed. House search is enabled only for the three listed source types.
        if (address.getKind() != null && address.getKind().equals(Address.PlaceKind.STREET)) {
            if (address.getSourceType().equals(AddressSource.Type.TAXI_MASTER)
                    || address.getSourceType().equals(AddressSource.Type.LOCAL)
                    || address.getSourceType().equals(AddressSource.Type.GOOGLE)) {
                selectedAddress = address;
                streetSelected = true;
            } else {
                selectedAddress = null;
                streetSelected = false;
            }

            AddressDisplayType displayType = AddressDisplayType.DEPARTURE;

            switch (selectionType) {
                case ARRIVAL:
                    displayType = AddressDisplayType.ARRIVAL;
                    break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE:
                    if (this.displayType == DisplayType.NEW_FAVORITE)
                        displayType = AddressDisplayType.FAVORITE;
                    else
                        displayType = AddressDisplayType.DEPARTURE;
                    break;
            }

            address.setSelected(true);
            editAddressView.setAddress(address, displayType);
            editAddressView.applyState();
            return;
        }
        // Any other kind is final, wrapped with source "search".
        AddressBeforeCreating order = new AddressBeforeCreating(address, "search");

        // A picked departure keeps the entrance already entered for the previous departure.
        if (OrderProvider.getInstance().getDepartureAddress() != null && selectionType == AddressSelectionType.DEPARTURE)
            order.setEntrance(OrderProvider.getInstance().getDepartureAddress().getEntrance());

        switch (selectionType) {
            case ARRIVAL:
                saveOrderAddress(order);
                editAddressView.setAddress(address, AddressDisplayType.ARRIVAL);
                editAddressView.setAddressFocused(false);
                editAddressView.setEntranceFocused(false);
                editAddressView.applyState();
                if (listener != null && workMode == WorkMode.ORDER_EDIT)
                    listener.onSuggestedClicked();
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                OrderProvider.getInstance().setDepartureAddress(order);
                editAddressView.setAddress(address, AddressDisplayType.DEPARTURE);
                editAddressView.setAddressFocused(false);
                editAddressView.setEntranceFocused(false);
                editAddressView.applyState();
                break;
            case DEPARTURE:
                AddressDisplayType displayType = AddressDisplayType.DEPARTURE;
                // In NEW_FAVORITE the pick becomes AddressManager's draft and the list is emptied;
                // ORDER_EDIT writes the first address of the edited order; otherwise the
                // provider's departure is replaced.
                if (this.displayType == DisplayType.NEW_FAVORITE) {
                    AddressManager.getInstance().setCurrentOrder(order);
                    if (favoriteEditListener != null)
                        favoriteEditListener.onFavoriteSelected(order);
                    displayType = AddressDisplayType.FAVORITE;
                    adapter.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    if (updatedOrder != null) {
                        updatedOrder.setFirstAddress(order);
                        if (listener != null && workMode == WorkMode.ORDER_EDIT)
                            listener.onSuggestedClicked();
                    }
                } else {
                    OrderProvider.getInstance().setDepartureAddress(order);
                }
                editAddressView.setAddress(address, displayType);
                editAddressView.setAddressFocused(false);
                editAddressView.setEntranceFocused(false);
                editAddressView.applyState();
                OrderProvider orderProvider = OrderProvider.getInstance();
                // With a required but empty entrance, the focus moves to the entrance and input
                // stays open; completion then comes from the entrance submit stream.
                if ((orderProvider.isEntranceRequired() && orderProvider.isEntranceEmpty()) && !editAddressView.isEntranceFocused()) {
                    editAddressView.setEntranceFocused(true);
                    editAddressView.applyState();
                    return;
                }
                break;
        }

        if (order.isFromFavorites())
            AnalyticsProvider.getInstance().logFavoriteAddressSelected();

        // Every final pick that is not waiting for an entrance ends the input here.
        completeInput();
    }

    /**
     * Настраивает кнопку добавления избранного адреса
     */
    private void setupFooterButton() {
        addFavoriteButton.setText(R.string.favorite_addr_activity_new_addr_add);
        addFavoriteButton.setClickListener(view -> onFavoriteButtonClicked(view));
    }

    /**
     * Открывает экран добавления избранного адреса с текущим адресом
     */
    private void onFavoriteButtonClicked(View view) {
        // Only in USUAL mode. The current departure or selected arrival is copied into
        // AddressManager's current order for the new favorite; if there is none, the activity
        // opens with the current order as it was.
        if (workMode == WorkMode.USUAL) {
            AddressBeforeCreating order = null;
            OrderProvider orderProvider = OrderProvider.getInstance();
            if (selectionType == AddressSelectionType.DEPARTURE) {
                if (orderProvider.getDepartureAddress() != null) {
                    order = new AddressBeforeCreating(orderProvider.getDepartureAddress());
                    AddressManager.getInstance().setCurrentOrder(order);
                }
            } else if (selectionType == AddressSelectionType.ARRIVAL) {
                int index = orderProvider.getSelectedArrivalIndex();
                AddressBeforeCreating arrival = orderProvider.getOrderDetails().getArrivalAddress(index);
                if (arrival != null)
                order = new AddressBeforeCreating(arrival);
            }
            if (order != null)
                AddressManager.getInstance().setCurrentOrder(order);
            FavoriteAddressActivity.startNew(getContext());
        }
    }

    /**
     * Обрабатывает изменение текста в поле адреса
     */
    private void onSearchTextChanged(String input) {
        // Runs for every trimmed text change before the debounce, so clearing the field takes
        // effect immediately.
        AddressProvider provider = AddressProvider.getInstance();
        if (TextUtils.isEmpty(input)) {
            provider.setQueryEmpty(true);
            provider.resetSearch();
            // needsReload lets the next setupAddressList fill a fresh adapter. In favorite
            // editing, the listener gets onSearchCleared instead of the recent list being
            // reloaded.
            needsReload = true;
            if (favoriteEditListener != null)
                favoriteEditListener.onSearchCleared();
            else {
                subscribeRecent();
            }
            editAddressView.setProgressBarAndFlagIconVisibility(false);
        } else {
            provider.setQueryEmpty(false);
            needsReload = false;
        }
        // Departure text is never forwarded; other types are forwarded unless the provider has
        // suspended search.
        if (listener != null &&
                selectionType != AddressSelectionType.DEPARTURE && !provider.isSearchSuspended()) {
            listener.onAddressInputChanged(selectionType, input);
        }
    }

    /**
     * Выполняется после подтверждения подъезда
     */
    private void onEntranceSubmitted(String input) throws Exception {
        // An empty entrance completes input only when an entrance is not required; otherwise the
        // field stays open.
        if (!TextUtils.isEmpty(input) || !OrderProvider.getInstance().isEntranceRequired())
            completeInput();
    }

    /**
     * Записывает введенный подъезд в адрес отправления
     */
    private void onEntranceChanged(String input) throws Exception {
        // Entrances belong only to a departure, and nothing is written while the view is not
        // editable.
        if (selectionType == AddressSelectionType.ARRIVAL || !editable)
            return;

        AddressBeforeCreating currentOrder;
        if (displayType == DisplayType.NEW_FAVORITE)
            currentOrder = AddressManager.getInstance().getCurrentOrder();
        else
            currentOrder = OrderProvider.getInstance().getDepartureAddress();

        // A missing departure is created with source "search" to carry the entrance; only outside
        // NEW_FAVORITE is it registered with OrderProvider.
        if (currentOrder == null) {
            currentOrder = new AddressBeforeCreating();
            currentOrder.setSource("search");
            if (displayType != DisplayType.NEW_FAVORITE)
                OrderProvider.getInstance().initDepartureAddress(currentOrder);
        }
        currentOrder.setEntrance(input);
        // In ORDER_EDIT the entrance is also copied onto the edited order's first address, through
        // the method that keeps its comment.
        if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            AddressBeforeCreating departure = updatedOrder.getFirstAddress();
            if (departure != null) {
                departure.setEntrance(input);
                updatedOrder.addFirstAddressKeepingComment(departure);
            }
        }
    }

    /**
     * Сохраняет выбранный адрес отправления
     */
    private void saveSearchAddress(Address address) {
        // Unrecognized addresses are dropped unless empty required addresses are allowed. The
        // provider's departure is replaced only when it is null or not equal to the new one.
        AddressBeforeCreating order = new AddressBeforeCreating(address, "search");
        if (!OrderSettings.isEmptyRequiredAddressAllowed() && order.isUnrecognized())
            return;
        OrderProvider orderProvider = OrderProvider.getInstance();
        AddressBeforeCreating departure = orderProvider.getDepartureAddress();
        if (departure == null || !departure.equals(order))
            orderProvider.setDepartureAddress(order);
    }

    /**
     * Сохраняет адрес назначения в заказ
     */
    private void saveOrderAddress(AddressBeforeCreating order) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        // Required arrivals refuse unrecognized addresses unless empty required addresses are
        // allowed. USUAL mode writes the provider's order at its selected index, ORDER_EDIT the
        // edited order at its own index, and nothing is written without an edited order.
        if (orderProvider.isArrivalRequired()
                && !OrderSettings.isEmptyRequiredAddressAllowed()
                && order.isUnrecognized())
            return;
        if (workMode == WorkMode.USUAL) {
            int index = orderProvider.getSelectedArrivalIndex();
            orderProvider.getOrderDetails().setArrivalAddress(order, index);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                int index = updatedOrder.getSelectedAddressIndex();
                updatedOrder.setAddressAt(order, index);
            }
        }
    }

    /**
     * Загружает избранные адреса, а если их нет - недавние
     */
    private void subscribeToAddresses() {
        // Favorites are loaded, filtered and shown on the main thread, and onFavoritesLoaded picks
        // the tab. Only an empty favorites list passes the filter and triggers loading recent
        // addresses, which are filtered and shown in their place. All results are handled in
        // doOnSuccess, so the final consumer ignores them.
        AddressManager addressManager = AddressManager.getInstance();
        io.reactivex.disposables.Disposable disposable = addressManager
                .loadFavoriteAddressList()
                .map(this::filterFavorites)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::onFavoritesLoaded)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter((Predicate<List>) this::hasNoFavorites)
                .flatMap(f -> loadRecentAddresses(addressManager, f))
                .map(this::filterFavorites)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::showFavorites)
                .subscribe(SuggestedAddressesView::skipList, Logger.getInstance()::logException);

        disposables.add(disposable);
    }

    /**
     * Ничего не делает с результатом загрузки
     */
    private static void skipList(List list) throws Exception {
    }

    /**
     * Loads recent history, keeps the entries suitable for the selection type and shows them
     * through showFavorites, which displays any history list.
     */
    private void subscribeRecent() {
        io.reactivex.disposables.Disposable disposable = AddressManager.getInstance()
                .loadRecentAddressList()
                .map(this::filterFavorites)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showFavorites, Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * Unlike subscribeToAddresses, this neither changes the tab nor falls back to recent addresses
     * when favorites are empty.
     */
    private void subscribeFavorites() {
        io.reactivex.disposables.Disposable disposable = AddressManager.getInstance()
                .loadFavoriteAddressList()
                .map(this::filterFavorites)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showFavorites, Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * Показывает найденные ранее адреса
     */
    private void restoreFullAddressList() {
        // currentAddresses is rebuilt as a copy of allAddresses so click indexes match the items
        // again. The existing adapter is reused, so the click listener is set on that same
        // adapter.
        if (allAddresses != null && !allAddresses.isEmpty()) {
            currentAddresses = new ArrayList<>(allAddresses);
            ArrayList<AddressItem> items = new ArrayList<>();
            for (Address address : allAddresses)
                items.add(new AddressItem(address));
            updateEditAddressView();
            addressList.setVisibility(View.GONE);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            addressList.setVisibility(View.VISIBLE);
            setAdapterClickListener();
        }
    }

    /**
     * Attaches a new adapter with no rows; the caller must attach the click listener afterwards.
     */
    private void setupEmptyAdapter() {
        adapter = new AddressAdapter();
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));

        ArrayList<AddressItem> items = new ArrayList<>();

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        addressList.setAdapter(adapter);
        addressList.setVisibility(View.VISIBLE);
    }

    private void subscribeSearchInput() {
        // Removing the previous search subscription from the composite also disposes it, so only
        // one search stream is ever active.
        if (searchDisposable != null)
            disposables.remove(searchDisposable);
        // onBackpressureLatest keeps the newest text when the chain is busy. Debounce waits 500 ms
        // of silence, e.g. typing "Len" then "Lenin" quickly yields one query "Lenin".
        // distinctUntilChanged skips a repeated query, and observeOn moves the debounced items
        // back to the main thread.
        io.reactivex.disposables.Disposable disposable = editAddressView.getAddressTitleObservable()
                .onBackpressureLatest()
                .map(String::trim)
                .doOnNext(this::onSearchTextChanged)
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter((Predicate<String>) SuggestedAddressesView::isLongEnough)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onQueryStarted)
                .doOnNext(this::showSearchProgress)
                .switchMapSingle(this::loadAddressSuggestions)
                .onErrorReturn(SuggestedAddressesView::fallbackSearchResults)
                .doOnNext(this::removeDuplicateAddress)
                .doOnNext(this::clearSearchProgress)
                .subscribe(this::showSearchResults, this::onSearchError);
        searchDisposable = disposable;
        disposables.add(disposable);
    }

    private void subscribeAddressSubmit() {
        // Submits from the widget are limited to one per second, then filtered for suitability.
        // Any error ends this stream, and the next refresh adds a new one.
        io.reactivex.disposables.Disposable disposable = editAddressView.getAddressSubmitObservable()
                .filter((Predicate<Address>) this::isClickAllowed)
                .filter((Predicate<Address>) this::isAddressVisible)
                .map(SuggestedAddressesView::normalizeAddress)
                .subscribe((io.reactivex.functions.Consumer<Address>) this::submitAddress,
                        (io.reactivex.functions.Consumer<Throwable>) SuggestedAddressesView::reportSubmitError);
        disposables.add(disposable);
    }

    /**
     * Заменяет адрес без названия пустым адресом
     */
    private static Address normalizeAddress(Address address) throws Exception {
        // An address with an empty title is replaced by a fresh Address(""), dropping any other
        // fields it carried.
        return address.getTitle().isEmpty() ? new Address("") : address;
    }

    /**
     * Сохраняет подтвержденный адрес и завершает ввод
     */
    private void submitAddress(Address address) throws Exception {
        // ARRIVAL goes through saveOrderAddress. DEPARTURE is saved and may stop to ask for the
        // entrance. DEPARTURE_ENTRANCE_IN_FOCUS is saved without that check. Every other case and
        // path reaches completeInput.
        switch (selectionType) {
            case ARRIVAL:
                saveOrderAddress(new AddressBeforeCreating(address, "search"));
                break;
            case DEPARTURE:
                saveSearchAddress(address);

                OrderProvider orderProvider = OrderProvider.getInstance();
                if ((orderProvider.isEntranceRequired() && orderProvider.isEntranceEmpty()) && !editAddressView.isEntranceFocused()) {
                    editAddressView.setEntranceFocused(true);
                    return;
                }
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                saveSearchAddress(address);
        }
        completeInput();
    }

    private void subscribeEntranceChange() {
        // Repeated identical entrance values are written only once.
        io.reactivex.disposables.Disposable disposable = editAddressView.getEntranceChangeObservable()
                .distinctUntilChanged()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<String>) this::onEntranceChanged,
                        (io.reactivex.functions.Consumer<Throwable>) SuggestedAddressesView::reportEntranceError);
        disposables.add(disposable);
    }

    private void subscribeEntranceSubmit() {
        // The typed departure is saved before onEntranceSubmitted decides whether to complete, so
        // the completion sees it.
        io.reactivex.disposables.Disposable disposable = editAddressView.getEntranceSubmitObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((io.reactivex.functions.Consumer<String>) this::onAddressTitleSubmitted)
                .subscribe((io.reactivex.functions.Consumer<String>) this::onEntranceSubmitted,
                        (io.reactivex.functions.Consumer<Throwable>) Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * Сохраняет введенный вручную адрес отправления, если адрес еще не задан
     */
    private void onAddressTitleSubmitted(String input) throws Exception {
        // Saves the typed text as the departure only when unrecognized required addresses are
        // allowed, text is present, the entrance check passes and no departure exists yet.
        if (OrderSettings.isUnrecognizedRequiredAddressAllowed()
                && !TextUtils.isEmpty(editAddressView.getAddressTitle())) {
            if (isOrderIncomplete()) {
                if (OrderProvider.getInstance().getDepartureAddress() == null)
                    saveSearchAddress(new Address(editAddressView.getAddressTitle().trim()));
            }
        }
    }

    /**
     * Возвращает {@code true}, если ввод подъезда не обязателен, иначе - {@code false}
     */
    private boolean isOrderIncomplete() {
        // True when an entrance is not required or is already filled; required and empty gives
        // false.
        OrderProvider provider = OrderProvider.getInstance();
        return !provider.isEntranceRequired() || !provider.isEntranceEmpty();
    }

    /**
     * Заполняет поле ввода текущим адресом
     */
    private void updateEditAddressView() {
        // Copies the address of the current selection into the widget, from OrderProvider in USUAL
        // mode or from the edited order in ORDER_EDIT. Without an edited order in ORDER_EDIT, only
        // the focus flags change.
        if (selectionType == null)
            return;
        OrderProvider orderProvider = OrderProvider.getInstance();
        switch (selectionType) {
            case ARRIVAL:
                AddressBeforeCreating destination;
                AddressDisplayType type;
                if (workMode == WorkMode.USUAL) {
                    int index = orderProvider.getSelectedArrivalIndex();
                    destination = orderProvider.getOrderDetails().getArrivalAddress(index);
                    type = (hasNextStop() ? AddressDisplayType.STOP : AddressDisplayType.ARRIVAL);
                    editAddressView.setAddress(destination, type);
                    editAddressView.setAddressFocused(true);
                    editAddressView.setEntranceFocused(false);
                    break;
                } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
                    int index = updatedOrder.getSelectedAddressIndex();
                    destination = updatedOrder.getAddress(index);
                    type = (hasNextStop() ? AddressDisplayType.STOP : AddressDisplayType.ARRIVAL);
                    editAddressView.setAddress(destination, type);
                    editAddressView.setAddressFocused(true);
                    editAddressView.setEntranceFocused(false);
                    break;
                }
                editAddressView.setAddressFocused(true);
                editAddressView.setEntranceFocused(false);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                editAddressView.setAddress(orderProvider.getDepartureAddress(), AddressDisplayType.DEPARTURE);
                editAddressView.setEntranceFocused(true);
                break;
            case DEPARTURE:
                AddressDisplayType displayType = (this.displayType == DisplayType.FAVORITES ? AddressDisplayType.FAVORITE : AddressDisplayType.DEPARTURE);
                if (workMode == WorkMode.USUAL)
                    editAddressView.setAddress(orderProvider.getDepartureAddress(), displayType);
                else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
                    editAddressView.setAddress(updatedOrder.getFirstAddress(), displayType);
                } else {
                    editAddressView.setAddressFocused(true);
                    editAddressView.setEntranceFocused(false);
                    break;
                }
                editAddressView.setAddressFocused(true);
                editAddressView.setEntranceFocused(false);
        }
        // The field is hidden on the favorites tab and shown on the recent one; for NEW_FAVORITE
        // its visibility is left as it is.
        if (this.displayType == DisplayType.FAVORITES)
            editAddressView.setVisibility(View.GONE);
        else if (this.displayType == DisplayType.RECENT)
            editAddressView.setVisibility(View.VISIBLE);
    }

    /**
     * Возвращает {@code true}, если существует следующая остановка, иначе - {@code false}
     */
    private boolean hasNextStop() {
        // True unless the selected index is the last one. Example: count 3 and index 1 gives 1 !=
        // 2, true, shown as STOP; index 2 gives false, shown as ARRIVAL. ORDER_EDIT without an
        // edited order gives false.
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (workMode == WorkMode.USUAL)
            return orderProvider.getSelectedArrivalIndex() != orderProvider.getOrderDetails().getAddressCount() - 1;
        else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null)
            return updatedOrder.getSelectedAddressIndex() != updatedOrder.getAddressCount() - 1;
        return false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view also collapses the input field.
        if (visibility != View.VISIBLE)
            editAddressView.collapse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the scroll listener stored by the last setupAddressList call is removed.
        addressList.removeOnScrollListener(scrollListener);
        deactivateInput(editAddressView);
        super.onDetachedFromWindow();
    }

    /**
     * Устанавливает тип выбора адреса - отправления или назначения.
     */
    public void setSelectionType(AddressSelectionType type) {
        // The entrance-focused departure always works with the recent list.
        selectionType = type;
        if (type == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS)
            displayType = DisplayType.RECENT;
    }

    public void setListener(AddressSelectionListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setUpdatedOrder(EditableOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setFavoriteAddressEditListener(FavoriteAddressEditListener favoriteEditListener) {
        this.favoriteEditListener = favoriteEditListener;
    }

    public void setProgressBarVisibility(boolean progressBarVisibility) {
        editAddressView.setProgressBarAndFlagIconVisibility(progressBarVisibility);
    }

    public EditableOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Only stores the type; the list changes on the next refresh.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Разворачивает или сворачивает поле ввода адреса
     */
    public void setViewExpanded(boolean viewExpanded) {
        editAddressView.setViewExpanded(viewExpanded);
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void focusAddressInput() {
        editAddressView.focusAddressInput();
    }

    public void focusEntrance() {
        editAddressView.setEntranceFocused(true);
    }

    /**
     * Back ends the address input as completeInput does. When no input was active, the listener
     * is still told that the input lost the focus, so the host leaves the address search. Taken
     * only while the view is on screen.
     */
    public boolean handleBackPress() {
        if (!isDisplayed()) {
            return false;
        }
        if (!completeInput() && listener != null) {
            editAddressView.collapse();
            listener.onAddressInputFocusChanged(selectionType, false);
        }
        return true;
    }

    /**
     * Empties the lists of found addresses and shows the addresses for the current tab again.
     */
    public void resetAddressList() {
        clearAddressLists();
        refresh();
    }

    /**
     * Forgets the picked address: the field and the street chosen for a house search are cleared.
     */
    public void clearSelection() {
        editAddressView.clearInput();
        selectedAddress = null;
        streetSelected = false;
        currentFilter = null;
        addressClicked = false;
        itemClicked = false;
    }

    /**
     * Marks the empty address field as required and puts the focus on it.
     */
    public void showAddressRequired() {
        editAddressView.showAddressRequired();
    }

    /**
     * onAddressInputChanged gets typed text for non-departure types and "" when an arrival is
     * removed. onAddressInputFocusChanged reports false when input ends and true when the map tab
     * opens. onSuggestedClicked follows a list click, in ORDER_EDIT only after the address is
     * stored.
     */
    public interface AddressSelectionListener {
        void onAddressInputChanged(AddressSelectionType selectionType, String query);
        void onAddressInputFocusChanged(AddressSelectionType selectionType, boolean isFocused);
        void onSuggestedClicked();
    }

    /**
     * onFavoriteSelected gets a departure picked while creating a favorite. onSearchCleared
     * replaces the recent reload when the field is emptied.
     */
    public interface FavoriteAddressEditListener {
        void onFavoriteSelected(AddressBeforeCreating address);
        void onSearchCleared();
    }

    /**
     * RECENT and FAVORITES correspond to tabs 0 and 1; NEW_FAVORITE edits a favorite with the tab
     * strip hidden.
     */
    public enum DisplayType {
        RECENT,
        FAVORITES,
        NEW_FAVORITE
    }

    /**
     * USUAL writes choices into OrderProvider; ORDER_EDIT writes them into the EditableOrder given
     * through setUpdatedOrder.
     */
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }
}
