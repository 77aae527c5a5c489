/*
 * Shows a horizontal list of crew types or groups and keeps the selected crew type in
 * CrewTypesProvider in step with taps. Data comes from OrderProvider. Construction starts one
 * preliminary-info load, and each attach subscribes to a debounced stream of updates. Both paths
 * lead to refreshAdapter, which rebuilds the list from getWorkingList and scrolls to the current
 * selection. A tap goes from onCrewTypeClick through selectCrewType to setSelectedCrewType, which
 * writes the choice and adjusts order, requirement and special-transport state. Each scroll feeds
 * its target position into positionSubject, and the debounced subscriber redraws the adapter; all
 * subscriptions share one container that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter2;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectCrewGroupsView extends BaseView implements CrewTypeAdapter2.OnCrewTypeActionListener {

    private CrewTypeAdapter2 adapter;

    @NonNull
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private RecyclerView recyclerView;
    private boolean selectable;
    private boolean partialSelectable;
    /**
     * Baseline height captured at the first non-zero size change; adjustHeight never lets the root
     * shrink below it.
     */
    private int viewOriginalHeight;

    @NonNull
    private final PublishSubject<Integer> positionSubject = PublishSubject.create();

    @Nullable
    private CrewGroupsListener listener;

    public MenuSelectCrewGroupsView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectCrewGroupsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectCrewGroupsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // ---------------------------- Методы жизненного цикла ------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first measured height is kept, so later size changes caused by adjustHeight do
        // not move the baseline. If getHeight() is still 0, the next size change tries again.
        if (viewOriginalHeight == 0) {
            viewOriginalHeight = getHeight();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with dispose() in onDetachedFromWindow, so each attach opens its own position
        // and preliminary-info subscriptions.
        subscribeScrollDebounce();
        subscribeDelayedOrderInfo();
    }

    @Override
    protected void onDetachedFromWindow() {
        dispose();
        super.onDetachedFromWindow();
    }

    /**
     * Создаем кастомный ScrollListener для обработки событий от RecycleView
     */
    private RecyclerView.OnScrollListener createScrollListener(int position) {
        // Each listener carries the position of the one scroll it was created for, and it
        // unregisters itself when that scroll ends.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 - прокрутка остановлена
                if (newState == 0) {
                    // Removing the listener before emitting means a later idle state, caused by
                    // some other scroll, cannot re-send this old position.
                    MenuSelectCrewGroupsView.this.recyclerView.removeOnScrollListener(this);
                    positionSubject.onNext(position);

                }
            }
        };
    }

    /**
     * Остановились на позиции
     */
    private void onScrollSettled(Integer currentPosition) throws Exception {
        // The settled position is not read; any settle that survives the 250 ms debounce triggers
        // a full redraw.
        adapter.notifyDataSetChanged();
    }


    /**
     * Подгрузка информации по заказу
     */
    private void onOrderInfoReceived(OrderPreliminaryInfo newOrderPreliminaryInfo) throws Exception {
        // A null update is ignored, so the list is neither rebuilt nor re-scrolled without new
        // info. onOrderInfoUpdated applies the same rule to the one-off load.
        if (newOrderPreliminaryInfo != null) {
            refreshAdapter();
        }
    }

    /**
     * Обновление информации по заказу
     */
    private void onOrderInfoUpdated(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo != null) {
            refreshAdapter();
        }
    }

    /**
     * Выбор экипажа
     */
    private void selectCrewType(@NonNull CrewType crewType) {
        // The selection is written to the provider first, then the list is redrawn, then scrolled.
        // The scroll's settle later causes one more redraw.
        setSelectedCrewType(crewType);
        adapter.notifyDataSetChanged();
        scrollToCrewType(crewType);
    }


    /**
     * Если режим классов не включён, заменяем группу на выбранный класс из этой группы
     * либо на первый класс группы
     */
    private CrewType resolveCrewType(CrewType crewType) {
        // Applies only when groups are shown without classes mode and the tap is not special
        // transport. If the current selection is a super-group class whose superGroupName equals
        // the tapped group's name, it is kept, so re-tapping a group does not drop the chosen
        // class. Otherwise the first entry of getSubGroups is used, falling back to the group
        // itself when the list is empty or that entry is null.
        if (!OrderProvider.getInstance().isCrewTypesMode() && !crewType.isSpecialTransport()) {
            CrewType currentCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (currentCrewType != null && currentCrewType.isSuperGroup() && (currentCrewType.getSuperGroupName() != null &&
                    currentCrewType.getSuperGroupName().equals(crewType.getName()))) {
                return currentCrewType;
            }
            List<CrewType> crewTypeList = CrewTypesProvider.getInstance().getSubGroups(crewType);
            if (crewTypeList.isEmpty()) {
                return crewType;
            } else {
                CrewType type = crewTypeList.get(0);
                return type != null ? type : crewType;
            }
        } else {
            return crewType;
        }
    }

    /**
     * Инициализация
     */
    private void initView() {
        // Inflating with attachToRoot true makes the layout this view's own child, so the
        // findViewById calls on rootView reach its widgets.
        View rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_menu_select_crew_type_view_new, this, true);
        recyclerView = rootView.findViewById(R.id.recycler);
        // The adapter must exist before loadOrderInfo, because loadOrderInfo can call
        // refreshAdapter synchronously.
        setupAdapter();
        // initView runs from every constructor, so the initial load starts once per instance;
        // preliminary-info updates are subscribed on each attach.
        loadOrderInfo();
    }

    /**
     * Прокрутка к позиции класса
     */
    private void scrollToCrewType(CrewType crewType) {
        // The search runs over the same list that refreshAdapter gives the adapter, so the index
        // found is an adapter position.
        List<CrewType> crewTypeList = getWorkingList();
        if (crewTypeList == null || crewTypeList.isEmpty()) {
            return;
        }
        // Example: for a list [A, B, C] and a target named B, the loop stops with i = 1. When no
        // name matches, i finishes equal to the list size and that value is passed on.
        int i = 0;
        for (int size = crewTypeList.size(); i < size; i++) {
            CrewType type = crewTypeList.get(i);
            // Items are matched by name rather than by equals, so a CrewType instance taken from
            // another provider call still matches its list entry.
            if (type != null && type.getName().equals(crewType.getName())) {
                break;
            }
        }

        // The listener is attached before the scroll starts, so the idle state at its end is not
        // missed.
        recyclerView.addOnScrollListener(createScrollListener(i));
        recyclerView.smoothScrollToPosition(i);
    }

    /**
     * Задаем правила адаптеру для персонализации на экране
     */
    private void setupAdapter() {
        // This view is the adapter's listener and receives both the primary and the secondary
        // click.
        adapter = new CrewTypeAdapter2();
        // 0 - горизонтальная ориентация
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), 0, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Обращение к провайдеру для получения информации о классе
     */
    private void loadOrderInfo() {
        // With special transport active or no order details, the list is built straight from the
        // providers without waiting for preliminary info.
        if (SpecialTransportRepository.getInstance().isActive()) {
            refreshAdapter();
            return;
        }

        if (OrderProvider.getInstance().getOrderDetails() == null) {
            refreshAdapter();
            return;
        }

        // A one-off load runs on the IO scheduler, and its result is handled on the main thread.
        // Errors go to the logger, and the subscription is held so that detach can cancel it.
        io.reactivex.disposables.Disposable disposable = OrderProvider.getInstance().loadPreliminaryInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(orderPreliminaryInfo -> {
                    onOrderInfoUpdated(orderPreliminaryInfo);
                }, Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * Список классов в соответствии с видом заказа
     */
    private List<CrewType> getWorkingList() {
        // In groups mode the selection list is used; in classes mode the sorted types list is
        // used. In neither mode the result is null, which refreshAdapter turns into an empty list
        // and scrollToCrewType treats as nothing to do.
        if (OrderProvider.getInstance().isCrewGroupsMode()) {
            return CrewTypesProvider.getInstance().getSortedCrewTypesForSelection();
        } else return OrderProvider.getInstance().isCrewTypesMode() ? CrewTypesProvider.getInstance()
                .getSortedCrewTypes(true, true) : null;
    }

    /**
     * Обновление данных о классах через паузу 1.5 сек
     */
    private void subscribeDelayedOrderInfo() {
        // The 1500 ms debounce passes on only the last update in a burst. Example: updates at 0 s,
        // 1.0 s and 2.0 s give one refresh, at 3.5 s, using the third update.
        io.reactivex.disposables.Disposable disposable = OrderProvider.getInstance().getPreliminaryInfoUpdates()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(orderPreliminaryInfo -> {
                    onOrderInfoReceived(orderPreliminaryInfo);
                }, Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * Обновляем адаптер в соответствии с данными полученными из провайдеров
     */
    private void refreshAdapter() {
        List<CrewType> crewTypeList = getWorkingList();
        if (crewTypeList != null) {
            // After the items are replaced, the list scrolls back to the provider's current
            // selection, so an update never leaves the list off the selected item.
            adapter.setItems(crewTypeList);
        } else {
            adapter.setItems(new ArrayList<>());
        }
        selectCurrentCrewType();
    }

    /**
     * Выбираем текущий класс из провайдера
     */
    private void selectCurrentCrewType() {
        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        // In groups mode a selected super-group class is first replaced with getCrewTypeByType's
        // result before the name search. Special transport and null selections skip this step.
        if (OrderProvider.getInstance().isCrewGroupsMode() && selectedCrewType != null && !selectedCrewType.isSpecialTransport()) {
            if (selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP) {
                selectedCrewType = CrewTypesProvider.getInstance().getCrewTypeByType(selectedCrewType);
            }
        }
        if (selectedCrewType != null) {
            scrollToCrewType(selectedCrewType);
        }
    }

    /**
     * Проверка на изменения в заказе
     */
    private boolean hasPendingOrderChange() {
        boolean hasWaitingFirstOrder = OrderProvider.getInstance().hasWaitingFirstOrder();
        boolean hasWaitingSecondOrder = OrderProvider.getInstance().hasWaitingSecondOrder();
        // A waiting first or second order counts as a pending change.
        return hasWaitingFirstOrder || hasWaitingSecondOrder;
    }

    /**
     * Создаем подписку
     */
    private void subscribeScrollDebounce() {
        // The 250 ms debounce collapses several settle events into one redraw, for example when a
        // new tap starts a scroll before the previous one has been handled. The work runs in
        // doOnNext on the main thread.
        io.reactivex.disposables.Disposable disposable = positionSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(integer -> {
                    onScrollSettled(integer);
                }).subscribe();
        disposables.add(disposable);
    }


    private void notifyListenerWaiting() throws Exception {
        listener.setWaiting(true);
    }

    /**
     * Выбор экипажа
     */
    private void setSelectedCrewType(@NonNull CrewType crewType) {
        // The previous selection is read before resolving and writing the new one; every
        // comparison below relies on this old value.
        CrewType oldCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (OrderProvider.getInstance().isCrewGroupsMode()) {
            crewType = resolveCrewType(crewType);
        }
        // Requirements saved for one crew type are cleared only when the type actually changes,
        // not on the first selection or on a re-tap of the same type.
        if (oldCrewType != null && crewType != null && !oldCrewType.equals(crewType)) {
            RequirementsProvider.getInstance().clearSavedRequirements();
            RequirementsProvider.getInstance().clearCacheFor(null);
        }

        if (oldCrewType != null && crewType != null) {
            if (crewType.isSuperGroup()) {
                if (crewType.getSuperGroupName() != null
                        && !crewType.getSuperGroupName().isEmpty()) {
                    if (oldCrewType.isSuperGroup()) {
                        if (oldCrewType.getSuperGroupName() != null
                                && !oldCrewType.getSuperGroupName().isEmpty()) {
                            crewType.getSuperGroupName().equals(oldCrewType.getSuperGroupName());
                        }
                    }
                }
            }
        }
        // The provider is written whenever a new type is present, including the very first
        // selection.
        if (crewType != null) {
            CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
        }
        boolean containsCar = false;
        // The change is judged by id; the first selection, when the old type is null, is reported
        // as no change.
        boolean isCarChanged = oldCrewType != null && crewType != null && !oldCrewType.getId().equals(crewType.getId());

        AnalyticsProvider.getInstance().trackCrewTypeChange(isCarChanged);
        // The special-transport flag always follows the new type, and a null type turns it off.
        SpecialTransportRepository.getInstance().setActive(crewType != null && crewType.isSpecialTransport());
        if (oldCrewType != null && crewType != null) {
            // Moving into or out of special transport marks the crew type as changed and resets
            // the order time to now. This branch requires the order details to be non-null.
            if ((oldCrewType.isSpecialTransport() && !crewType.isSpecialTransport()) ||
                    (!oldCrewType.isSpecialTransport() && crewType.isSpecialTransport())) {
                OrderProvider.getInstance().setCrewTypeChanged(true);
                OrderProvider.getInstance().getOrderDetails().setTimeChanged(true);
                OrderProvider.getInstance().getOrderDetails().setDate(new Date());
                // A switch between special transport and a partner or delivery type also counts as
                // an order type change.
                if ((oldCrewType.isSpecialTransport() && crewType.isPartnerOrDelivery()) ||
                        (oldCrewType.isPartnerOrDelivery() && crewType.isSpecialTransport())) {
                    OrderProvider.getInstance().setOrderTypeChanged(true);
                }
                // While an order is waiting, the listener first gets false and then, after 300 ms
                // on the main thread, true. The timer sits in the shared container, so detaching
                // before it fires cancels the second call.
                if (hasPendingOrderChange()
                        && listener != null) {
                    listener.setWaiting(false);
                    io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(300, TimeUnit.MILLISECONDS)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                notifyListenerWaiting();
                            }, Logger.getInstance()::logException);
                    disposables.add(disposable);
                }
            } else if ((oldCrewType.isNormal() && !crewType.isNormal()) ||
                    (!oldCrewType.isNormal() && crewType.isNormal())) {
                OrderProvider.getInstance().setCrewTypeChanged(true);
            }
        }
        // Delivery mode follows the new type. When it turns on, the order details are reset for
        // delivery, which again requires them to be non-null.
        containsCar = crewType != null && crewType.isDelivery();
        OrderProvider.getInstance().setDeliveryMode(containsCar);
        if (containsCar) {
            OrderProvider.getInstance().getOrderDetails().resetForDelivery();
        }

        if (listener != null) {
            // The listener is told last, after every provider flag above has been written.
            listener.onSelectedCrewTypeChanged();
        }
    }

    @Override
    public void refresh() {
        refreshAdapter();
    }

    @Override
    public void onCrewTypeClick(CrewType crewType) {
        // Taps are ignored until setSelectable(true) is called. In partial mode, special
        // transport, partner and delivery types are not selectable.
        if (!selectable) {
            return;
        }

        if ((partialSelectable && crewType != null) && (crewType.isSpecialTransport() || crewType.isPartner() || crewType.isDelivery
                ())) {
            // При частичном выборе эти классы не выбираются
            return;
        }

        if (crewType != null) {
            selectCrewType(crewType);
        }
    }

    @Override
    public void onCrewTypeSecondaryClick(CrewType crewType) {
        // A secondary click only forwards the type to the listener; the selection and the
        // providers are left untouched.
        if (selectable && (listener != null) && !partialSelectable) {
            listener.onCrewTypeSelected(crewType);
        }
    }

    /**
     * Очистка подписок
     */
    public void dispose() {
        disposables.clear();
    }

    public int getViewOriginalHeight() {
        return viewOriginalHeight;
    }

    public void setViewOriginalHeight(int viewOriginalHeight) {
        this.viewOriginalHeight = viewOriginalHeight;
    }

    public void setListener(@Nullable CrewGroupsListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
    }

    /**
     * Обновление
     */
    public void refreshCrewList() {
        adapter.notifyDataSetChanged();
    }

    public void setPartialSelectable(boolean partialSelectable) {
        // The flag goes to the adapter as well as to this view, where onCrewTypeClick and
        // onCrewTypeSecondaryClick check it.
        adapter.setPartialSelectable(partialSelectable);
        this.partialSelectable = partialSelectable;
    }

    public void adjustHeight() {
        LinearLayout rootView = findViewById(R.id.root);
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        // The root never shrinks below the baseline height. Example: with a measured height of 120
        // and a baseline of 200, the root is set to 200.
        params.height = Math.max(ViewAnimationUtils.getViewHeight(this), getViewOriginalHeight());
        rootView.setLayoutParams(params);
        rootView.requestLayout();
    }

    /**
     * Implemented by the host. setWaiting is driven by the 300 ms timer in setSelectedCrewType,
     * and onCrewTypeSelected by the secondary click.
     */
    public interface CrewGroupsListener {
        void onSelectedCrewTypeChanged();

        void onCrewTypeSelected(CrewType crewType);

        void setWaiting(boolean value);
    }
}
