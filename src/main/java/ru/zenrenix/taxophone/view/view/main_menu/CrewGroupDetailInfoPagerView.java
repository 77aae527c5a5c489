/*
 * Shows crew types in a pager and applies the type on the current page in one of two modes. The
 * adapter, pager, indicator, currentPage, selectedCrewType and listener are inherited from the
 * base class. In USUAL mode the list is the sorted set from CrewTypesProvider, and applying a page
 * updates the global selection, the special transport flag, saved requirements and order change
 * flags. In ORDER_EDIT mode the list holds only types compatible with the edited order's current
 * type, and applying writes the group into that EditableOrder. refresh and applyCurrentCrewType
 * both rebuild the list through getCrewTypesList, so set workMode and updatedOrder before calling
 * them.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;

public class CrewGroupDetailInfoPagerView extends BaseCrewGroupDetailInfoPagerView {

    private WorkMode workMode = WorkMode.USUAL;
    /**
     * The order being edited. While it is null in ORDER_EDIT mode, getCrewTypesList returns null
     * and applyOrderCrewType does nothing.
     */
    private EditableOrder updatedOrder;

    public enum WorkMode {

        /**
         * Обычный режим работы с выбором типа экипажа для заказа
         */
        USUAL,

        /**
         * Режим работы для редактирования заказа
         */
        ORDER_EDIT
    }

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        initViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Special transport types are skipped. For any other type the group id is set, the
     * requirements for that type are reset, and then the crew group and the requirement values are
     * applied to the order, in that order.
     */
    private void applyOrderCrewType(CrewType crewType) {
        // Установка для заказа выбранной группы экипажей при режиме редактирования заказа
        if (updatedOrder == null) return;

        if (crewType.isSpecialTransport()) {
            // Тип специального транспорта для заказа не применяется
        } else {
            updatedOrder.setCrewGroup(crewType.getId());

            // Сброс значений требований для экипажа
            RequirementsProvider.getInstance().resetCrewRequirements(crewType);

            applyCrewGroupToOrder();
            notifyOrderChanged();
        }
    }

    /**
     * resetRequirements and the change checks compare against the selection still held by
     * CrewTypesProvider, so setSelectedCrewType must remain the last step.
     */
    private void applyUsualCrewType(CrewType crewType) {
        // Установка выбранной группы экипажей при обычной работе
        updateSpecialTransport(crewType);

        resetRequirements(crewType);

        CrewType currentCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if( currentCrewType != null ) {
            // Cобытие изменения заказа
            if (currentCrewType.isSpecialTransport() && !crewType.isSpecialTransport()) {
                OrderProvider.getInstance().setCrewTypeChanged(true);
                if ((currentCrewType.isSpecialTransport() && crewType.isPartnerOrDelivery()) || (currentCrewType.isPartnerOrDelivery() && crewType.isSpecialTransport())) {
                    OrderProvider.getInstance().setOrderTypeChanged(true);
                }
            } else if ((currentCrewType.isNormal() && !crewType.isNormal()) || (!currentCrewType.isNormal() && crewType.isNormal())) {
                OrderProvider.getInstance().setCrewTypeChanged(true);
            }
        }
        CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
    }

    /**
     * A null type leaves the repository unchanged. Otherwise its active flag follows
     * isSpecialTransport, which is what makes ArrivalAddressViews hide its address list.
     */
    private void updateSpecialTransport( CrewType crewType ) {

        if( crewType == null ) {
            return;
        }

        boolean isSpecial = crewType.isSpecialTransport();

        // Установить признак работы с экипажем специального транспорта
        SpecialTransportRepository.getInstance().setActive(isSpecial);
    }

    /**
     * Saved requirements and the cache are cleared only when a different type was already
     * selected. The first selection, or choosing the same type again, keeps them.
     */
    private void resetRequirements( CrewType selectedType ) {
        // Если ранее был тип экипажа
        CrewType currentGroup = CrewTypesProvider.getInstance().getSelectedCrewType();
        if( currentGroup == null || currentGroup.equals(selectedType)) {
            return;
        }

        // Очистка значений на форме требований при смене типа экипажа
        RequirementsProvider.getInstance().clearSavedRequirements();
        RequirementsProvider.getInstance().clearCacheFor(null);
    }

    /**
     * In ORDER_EDIT mode a delivery order gets only delivery types from the sorted list, and a
     * normal or supergroup order gets only normal and supergroup types from the full list. Null is
     * returned for ORDER_EDIT with no order or no crew type, for any other order type, or when the
     * source list is null or empty. Callers treat null as "leave everything as is".
     */
    private List<CrewType> getCrewTypesList() {
        if (workMode == WorkMode.USUAL) {
            // Работаем как в обычном режиме
            boolean includeSpecialTransport = OrderProvider.getInstance().shouldIncludeSpecialTransport();
            return CrewTypesProvider.getInstance().getSortedCrewTypes(includeSpecialTransport, false);
        }
        else if (workMode == WorkMode.ORDER_EDIT) {
            // Работаем в режиме редактирования заказа, типы доступных экипажей зависят от оригинального заказа
            if (updatedOrder != null) {
                CrewType crewType = updatedOrder.getCrewType();
                if (crewType != null) {
                    if (crewType.isDelivery()) {
                        // Для заказа доставки возвращаем только доставки
                        List<CrewType> deliveryTypes = CrewTypesProvider.getInstance().getSortedCrewTypes(false, true);
                        if (deliveryTypes != null && !deliveryTypes.isEmpty()) {
                            List<CrewType> deliveries = new ArrayList<>();
                            for(CrewType type : deliveryTypes) {
                                if (type != null && type.isDelivery()) {
                                    deliveries.add(type);
                                }
                            }
                            return deliveries;
                        }
                    }
                    else if (crewType.isNormal() || crewType.isSuperGroup()) {
                        // Для заказов типа "Обычный" и "Супергруппа" возвращаем экипажи этих типов
                        List<CrewType> allCrewTypes = CrewTypesProvider.getInstance().getAllCrewTypes();
                        if (allCrewTypes != null && !allCrewTypes.isEmpty()) {
                            List<CrewType> crewTypes = new ArrayList<>();
                            for(CrewType type : allCrewTypes) {
                                if (type != null && (type.isNormal() || type.isSuperGroup())) {
                                    crewTypes.add(type);
                                }
                            }
                            return crewTypes;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null list leaves the adapter untouched. After new data, the indicator is bound to the
     * pager again.
     */
    private void refreshCrewTypes() {
        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) return;

        adapter.setCrewTypes(crewTypes);
        adapter.notifyDataSetChanged();
        if (indicator != null) {
            indicator.setupWithViewPager(viewPager, true);
        }

        adapter.notifyDataSetChanged();
    }

    private void notifyOrderChanged() {
        if (updatedOrder != null) {
            updatedOrder.applyRequirementValues();
        }
    }

    private void applyCrewGroupToOrder() {
        if (updatedOrder != null) {
            updatedOrder.applyCrewGroup();
        }
    }

    /**
     * After reloading, moves the pager to the page whose id matches selectedCrewType and records
     * that page in currentPage. If nothing matches, both stay as they were.
     */
    @Override
    public void refresh() {
        refreshCrewTypes();

        if (selectedCrewType == null) return;

        List<CrewType> crewTypes = getCrewTypesList();

        if (crewTypes == null) return;

        int size = crewTypes.size();
        for(int index = 0; index < size; index++) {
            CrewType type = crewTypes.get(index);
            if( type == null ) {
                continue;
            }

            if (type.getId().equals(selectedCrewType.getId())) {
                currentPage = index;

                viewPager.setCurrentItem(index);

                break;
            }
        }
    }

    /**
     * Returns true, after telling the listener to clear the detail, only when a listener is set
     * and the view is displayed. False lets the caller handle Back itself.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onDetailCleared();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses a freshly built list, so currentPage must refer to the same ordering the adapter was
     * given. An out-of-range page or a null entry does nothing.
     */
    public void applyCurrentCrewType() {
        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) {
            return;
        }

        if (currentPage < 0 || currentPage >= crewTypes.size()) return;

        CrewType crewType = crewTypes.get(currentPage);
        if (crewType == null) return;

        if (workMode == WorkMode.USUAL) {
            applyUsualCrewType(crewType);
        }
        else if (workMode == WorkMode.ORDER_EDIT) {
            applyOrderCrewType(crewType);
        }
    }

    /**
     * Forgets the selected crew type and goes back to the first page.
     */
    public void resetSelection() {
        selectedCrewType = null;
        currentPage = 0;
        // Jumps without smooth scrolling, and only once the pager has an adapter.
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(0, false);
        }
    }

    /**
     * Recreates the adapter and rebuilds the pager through the base class.
     */
    public void reloadView() {
        createAdapter();
        setupPager();
    }

    public EditableOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Set this before refresh or applyCurrentCrewType in ORDER_EDIT mode.
     */
    public void setUpdatedOrder(EditableOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode mode) {
        workMode = mode;
    }
}
