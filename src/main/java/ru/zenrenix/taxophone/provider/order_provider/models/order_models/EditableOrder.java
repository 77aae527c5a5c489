/*
 * Holds the editable state of a taxi order (crew group, pickup time, route points, comment, phone
 * to dial and requirement attributes) and compares it with the current order that OrderProvider
 * holds. The fields marked with Gson annotations carry the serialized order. The unannotated
 * fields are local editing state. Requirement edits are kept as two delta lists beside the
 * original list, and getMergedRequirements folds them together. Slot 0 of the address list is the
 * pickup, so the index-based address methods shift the caller's index by one. OrderChangeChecker
 * is an inner class, so it reads this instance's fields and private helpers.
 * applyRequirementValues copies the edited values into the RequirementsProvider cache, temporarily
 * swapping that cache and then restoring it.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class EditableOrder {

    @Expose
    @SerializedName("order_id")
    private long orderId;
    @Expose
    @SerializedName("crew_group")
    private Integer crewGroup;
    @Expose
    @SerializedName("source_time")
    private String sourceTime;
    @Expose
    @SerializedName("source_time_is_now")
    private Boolean sourceTimeIsNow;
    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;
    @Expose
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("flight_number")
    private String flightNumber;
    @Expose
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @Expose
    @SerializedName("requirements")
    private List<OrderAttribute> requirements;

    /**
     * Time-zone info set through setTimeZone and read back through getTimeZone. The copy
     * constructor shares this object rather than rebuilding it.
     */
    private TimeZoneInfo extraData;
    // When client adds new requirements, this list is NOT empty
    private List<OrderAttribute> addedRequirements;
    // When client removes requirements, this list is NOT empty
    private List<OrderAttribute> removedRequirements;
    // Index of the address being edited
    private int selectedAddressIndex;
    // Is this order a preorder
    private boolean preorder;

    /**
     * Flag that callers set and read through its accessors. The change checker does not consult
     * it.
     */
    private boolean paymentsChanged;
    /**
     * Flag that callers set and read through setRecalculated and isRecalculated. Nothing else in
     * this class reads it.
     */
    private boolean recalculated;

    /**
     * Bound to this instance as an inner-class object, so each change check reads this order's own
     * fields.
     */
    private final OrderChangeChecker changeChecker = new OrderChangeChecker();

    public EditableOrder(){ }

    public EditableOrder(final long orderId) {
        this.orderId = orderId;
    }

    /**
     * Copies another order. The address list and the requirement list are rebuilt element by
     * element through their copy constructors. The added and removed requirement lists and the
     * time-zone object are shared by reference, so a later add or remove on either order shows in
     * both. A null argument leaves every field at its default.
     */
    public EditableOrder(EditableOrder order) {
        if (order != null) {
            this.orderId = order.orderId;
            this.sourceTime = order.sourceTime;
            this.sourceTimeIso8601 = order.sourceTimeIso8601;

            if (order.addresses != null) {
                this.addresses = new ArrayList<>();
                for (AddressAfterCreating address : order.addresses) {
                    this.addresses.add(new AddressAfterCreating(address));
                }
            }

            this.crewGroup = order.crewGroup;
            this.sourceTimeIsNow = order.sourceTimeIsNow;
            this.comment = order.comment;
            this.flightNumber = order.flightNumber;
            this.phoneToDial = order.phoneToDial;

            if (order.requirements != null) {
                this.requirements = new ArrayList<>();
                for (OrderAttribute attribute : order.requirements) {
                    this.requirements.add(new OrderAttribute(attribute));
                }
            }

            this.extraData = order.extraData;
            this.addedRequirements = order.addedRequirements;
            this.removedRequirements = order.removedRequirements;

            this.selectedAddressIndex = order.selectedAddressIndex;
            this.preorder = order.preorder;

            this.paymentsChanged = order.paymentsChanged;
            this.recalculated = order.recalculated;
        }
    }

    /**
     * Copies only the id and, unless ignoreRoutePoints is true, the address list. That list is the
     * same instance, not a copy, so setAddresses or addAddress on one order also changes the
     * other. All other fields keep their defaults.
     */
    public EditableOrder(EditableOrder editableOrder, boolean ignoreRoutePoints) {
        if (editableOrder != null) {
            this.orderId = editableOrder.orderId;

            if (!ignoreRoutePoints) {
                this.addresses = editableOrder.addresses;
            }
        }
    }

    /**
     * Класс реализующий общие методы для узнавания изменены ли данные в текущем заказе
     */
    public class OrderChangeChecker {

        /**
         * Получить изменились ли данные в заказе
         *
         * @param changeType Тип данных, которые были изменены и есть после редактирования
         * @return Изменились ли данные в заказе
         */
        public boolean hasChanges(final EditableOrder.ChangeType changeType) {
            // Returns false when the change type is null or OrderProvider has no current order,
            // even if the local requirement delta lists are non-empty.
            boolean changed = false;
            final Order order = OrderProvider.getInstance().getCurrentOrder();

            if (changeType != null && order != null) {
                switch (changeType) {
                    case ADDRESSES:
                        changed = isAddressesChanged();
                        break;

                    case CREW_GROUP:
                        changed = isCrewGroupChanged();
                        break;

                    case PAYMENTS:
                        changed = isPaymentChanged();
                        break;

                    case REQUIREMENTS:
                        changed = hasRequirementChanges();
                        break;

                    case COMMENT:
                        changed = isCommentChanged();
                        break;

                    case PHONE:
                        changed = isPhoneChanged();
                        break;

                    case ORDER_TIME:
                        changed = isOrderTimeChanged();
                        break;

                    case ALL:
                        // ALL evaluates the checks left to right and stops at the first one that
                        // reports a change.
                        changed = isCrewGroupChanged() || isAddressesChanged() || isCommentChanged() || isPhoneChanged() || isPaymentChanged() || isOrderTimeChanged() || hasRequirementChanges();
                        break;
                }
            }
            return changed;
        }

        private boolean isAddressesChanged() {
            boolean changed = false;
            final Order order = OrderProvider.getInstance().getCurrentOrder();

            if (order != null) {
                // Получит текущие адреса с репликата и с интерфейса
                List<AddressAfterCreating> replicatAddresses = filterAddresses(order.getRoutePoints());
                List<AddressAfterCreating> editableAddresses = getRawAddresses();

                // If the order has no route points, filterAddresses returns null and the method
                // reports no change.
                if (replicatAddresses != null && editableAddresses != null) {

                    if (replicatAddresses.size() != editableAddresses.size()) {
                        changed = true;

                    } else {

                        // Two-way containment check through AddressAfterCreating.equals. It
                        // catches a point present on one side only, even when the sizes match.
                        for (AddressAfterCreating repAddress : replicatAddresses) {
                            if (repAddress != null) {
                                if (!editableAddresses.contains(repAddress)) {
                                    changed = true;
                                    break;
                                }
                            }
                        }

                        if (!changed) {
                            for (AddressAfterCreating editAddress : editableAddresses) {
                                if (editAddress != null) {
                                    if (!replicatAddresses.contains(editAddress)) {
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // The lists hold the same points at this stage, so only order can differ.
                        // For example, [A, B] against [B, A] passes both containment loops but
                        // fails at index 0 here.
                        if (!changed) {
                            final int count = editableAddresses.size();

                            for (int i = 0; i < count; i++) {
                                AddressAfterCreating replicatAddress = replicatAddresses.get(i);
                                AddressAfterCreating editAddress = editableAddresses.get(i);

                                if (!replicatAddress.equals(editAddress)) {
                                    changed = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        private boolean isCrewGroupChanged() {
            boolean changed = false;
            final Order order = OrderProvider.getInstance().getCurrentOrder();

            if (order != null) {
                // Compares the current order's getPassengers value with this order's crew group. A
                // null crew group counts as 0, so it differs from any non-zero value.
                int orderPassengers = order.getPassengers();
                int crewPassengers = 0;

                if (getCrewGroup() != null) {
                    crewPassengers = getCrewGroup();
                }

                if (orderPassengers != crewPassengers) {
                    changed = true;
                }
            }

            return changed;
        }
    }

    public enum ChangeType {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL;
    }

    public OrderChangeChecker getChangeChecker() {
        return changeChecker;
    }

    public List<OrderAttribute> getRemovedRequirements() {
        return removedRequirements;
    }

    public void setTimeZone(final TimeZoneInfo extraData) {
        this.extraData = extraData;
    }

    public void setRecalculated(boolean recalculated) {
        this.recalculated = recalculated;
    }

    /**
     * Records an attribute as added, or updates the values of an already added one. Duplicates are
     * detected with OrderAttribute.equals, but the entry to update is found by attribute id. The
     * attribute is then taken out of removedRequirements, so an attribute is never in both delta
     * lists after this call. A null attribute only causes the list to be created.
     */
    public void addRequirement(final OrderAttribute orderAttribute) {
        if (addedRequirements == null) {
            addedRequirements = new ArrayList<>();
        }
        if (orderAttribute != null) {
            if (!addedRequirements.contains(orderAttribute)) {

                addedRequirements.add(orderAttribute);

            } else if (addedRequirements.contains(orderAttribute)) {
                // Поиск и апдейт требования
                for (final OrderAttribute attr : addedRequirements) {
                    if (attr != null && attr.getAttributeId() == orderAttribute.getAttributeId()) {
                        attr.setBoolValue(orderAttribute.getBoolValue());
                        attr.setStrValue(orderAttribute.getStrValue());
                        attr.setNumValue(orderAttribute.getNumValue());
                        break;
                    }
                }
            }

            if (removedRequirements != null) {
                removedRequirements.remove(orderAttribute);
            }
        }
    }

    /**
     * Marks an attribute as removed only if it belongs to the original requirements list and is
     * not already marked. Attributes that were only added are ignored here (removeAddedRequirement
     * drops those). A successful removal also drops the attribute from addedRequirements.
     */
    public void removeRequirement(final OrderAttribute orderAttribute) {
        if (removedRequirements == null) {
            removedRequirements = new ArrayList<>();
        }
        if (orderAttribute != null && !removedRequirements.contains(orderAttribute) && getRequirements() != null &&
                getRequirements().contains(orderAttribute)) {

            removedRequirements.add(orderAttribute);

            if (addedRequirements != null) {
                addedRequirements.remove(orderAttribute);
            }
        }
    }

    public void removeAddedRequirement(OrderAttribute orderAttribute) {
        if (orderAttribute != null && addedRequirements != null) {
            addedRequirements.remove(orderAttribute);
        }
    }

    /**
     * Empties both delta lists in place without replacing them. Any copy that shares these lists
     * through the copy constructor also sees them emptied.
     */
    public void clearRequirementChanges() {
        if (addedRequirements != null && !addedRequirements.isEmpty()) {
            addedRequirements.clear();
        }
        if (removedRequirements != null && !removedRequirements.isEmpty()) {
            removedRequirements.clear();
        }
    }

    /**
     * Применить значения требований редактируемого заказа к требованиям из кэша
     */
    public void applyRequirementValues() {
        // Does nothing unless the order has a non-empty requirement list and a crew group.
        // getCrewType then resolves the group, falling back to a default type.
        if (getRequirements() != null && !getRequirements().isEmpty() && getCrewGroup() != null) {
            final RequirementsProvider reqProvider = RequirementsProvider.getInstance();
            final CrewType crewType = getCrewType();

            // Временный кэш требований класса (общие + для конкретного класса)
            final List<Requirement> tempRequirementsCache = reqProvider.getRequirementsForCrew(crewType);

            // Сохранить кэш требований класса
            final List<Requirement> classRequirementsCache = reqProvider.getStoredRequirements(crewType);

            // Order matters from here. The class cache has been saved, and is now cleared and
            // replaced by the combined list so that getRequirementsByType sees both general and
            // class requirements. The saved cache is restored near the end of the method, whether
            // or not any class requirements were found.
            reqProvider.clearCacheFor(crewType);

            // Замена текущего кэша требований временным
            reqProvider.cacheRequirements(crewType, new ArrayList<>(tempRequirementsCache));

            // Получаем требования класса
            final List<Requirement> classRequirements = reqProvider.getRequirementsByType(crewType, false);

            if (classRequirements != null && !classRequirements.isEmpty()) {

                // Проход по списку требований из реплики
                classRequirementsLoop:
                for (final Requirement requirement : classRequirements) {

                    // Проход по списку требований из текущего состояния редактируемого заказа
                    for (final OrderAttribute reqAttribute : getRequirements()) {

                        // Requirements that speed up the car search are skipped in this pass. They
                        // get their values later from the restored cache.
                        if (requirement != null && reqAttribute != null && !requirement.isCarSearchAcceleration()) {

                            // Если id и код требования совпадают в обоих списках
                            if (reqAttribute.matchesRequirement(requirement)) {
                                final Requirement.Value reqValue = requirement.getValue();

                                if (reqValue != null) {
                                    // Берем тип значения требования из replicat и присваиваем соответствующее значение из редактируемого заказа
                                    Object updatedValue = null;
                                    switch (reqValue.getValueType()) {
                                        case BOOL:
                                            updatedValue = reqAttribute.getBoolValue();
                                            break;
                                        case ENUM:
                                            final List<Requirement.EnumOption> enumList = reqValue.getTypeEnumValues();
                                            // ENUM values are stored as a number that indexes the
                                            // requirement's option list, and null counts as 0. For
                                            // example, a value of 2.0 with three options selects
                                            // the third option's name, while 3.0 is out of range
                                            // and skips that requirement without setting any
                                            // value.
                                            final int index = (reqAttribute.getNumValue() != null) ? reqAttribute.getNumValue().intValue() : 0;
                                            if (index < enumList.size()) {
                                                updatedValue = enumList.get(index).name;
                                            } else {
                                                continue classRequirementsLoop;
                                            }
                                            break;
                                        case NUM:
                                        case NUM_LIST:
                                            updatedValue = reqAttribute.getNumValue();
                                            break;
                                        case STR:
                                            updatedValue = reqAttribute.getStrValue();
                                            break;
                                        default:
                                            continue classRequirementsLoop;
                                    }

                                    reqValue.setCurrentValue(updatedValue);
                                }
                                // Only the first edited attribute that matches a requirement is
                                // applied to it.
                                break;
                            }
                        }
                    }
                }

                // Проход по списку требований из общего кэша
                final List<Requirement> globalRequirements = reqProvider.getRequirementsForCrew((CrewType) null);

                // Проход по списку требований из текущего состояния редактируемого заказа
                for (final OrderAttribute reqAttribute : getRequirements()) {

                    // Проход по списку требований из общего списка
                    for (final Requirement globalReq : globalRequirements) {

                        if (globalReq != null && reqAttribute != null && !globalReq.isCarSearchAcceleration()) {

                            // Если id и код требования совпадают в обоих списках
                            if (reqAttribute.matchesRequirement(globalReq) && !classRequirements.contains(globalReq)) {

                                // Скрываем то требование, которого нет в списке требований репликата
                                removeRequirement(reqAttribute);
                                break;
                            }
                        }
                    }
                }
            }
            // The cache is restored even when no class requirements were found, so the temporary
            // combined list never outlives this call.
            reqProvider.clearCache();
            // Восстанавливаем кэш требований класса
            reqProvider.replaceCache(classRequirementsCache);

            // Работа с требованиями для поиска машины
            final List<Requirement> dispatchReqForClass = reqProvider.getCachedRequirements(false);

            if (dispatchReqForClass != null && !dispatchReqForClass.isEmpty()) {

                // Проход по списку требований из реплики для поиска машины
                dispatchRequirementsLoop:
                for (final Requirement requirement : dispatchReqForClass) {

                    // Проход по списку требований из текущего состояния редактируемого заказа
                    for (final OrderAttribute reqAttribute : getRequirements()) {

                        // This pass handles only car-search requirements, taken from the restored
                        // class cache. Values are assigned with the same type rules as the first
                        // pass.
                        if (requirement != null && reqAttribute != null && requirement.isCarSearchAcceleration() && reqAttribute.matchesRequirement(requirement)) {
                            final Requirement.Value reqValue = requirement.getValue();

                            if (reqValue != null) {
                                // Берем тип значения требования из replicat и присваиваем соответствующее значение из редактируемого заказа
                                Object updatedValue = null;
                                switch (reqValue.getValueType()) {
                                    case BOOL:
                                        updatedValue = reqAttribute.getBoolValue();
                                        break;
                                    case ENUM:
                                        final List<Requirement.EnumOption> enumList = reqValue.getTypeEnumValues();
                                        final int index = (reqAttribute.getNumValue() != null) ? reqAttribute.getNumValue().intValue() : 0;
                                        if (index < enumList.size()) {
                                            updatedValue = enumList.get(index).name;
                                        } else {
                                            continue dispatchRequirementsLoop;
                                        }
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        updatedValue = reqAttribute.getNumValue();
                                        break;
                                    case STR:
                                        updatedValue = reqAttribute.getStrValue();
                                        break;
                                    default:
                                        continue dispatchRequirementsLoop;
                                }

                                reqValue.setCurrentValue(updatedValue);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Получить объединенный список атрибутов в три шага:
     * 1 - список исходных атрибутов редактируемого заказа;
     * 2 - удаление всех атрибутов, которые есть в сохраненном списке удаленных атрибутов;
     * 3 - добавление всех добавленных и измененных атрибутов
     *
     * @return Объединенный список
     */
    public List<OrderAttribute> getMergedRequirements() {
        // Returns null when there is no original requirement list, even if attributes were added.
        // Otherwise it returns a new list.
        List<OrderAttribute> result = null;

        if (requirements != null) {
            result = new ArrayList<>();

            if (!requirements.isEmpty()) {
                result.addAll(requirements);
            }

            // Удаляем требования из списка редактируемого заказа, если они участвуют в списке удаленных требований
            if (removedRequirements != null && !removedRequirements.isEmpty()) {
                // Removal uses OrderAttribute.equals, matching how removeRequirement recorded the
                // entries.
                result.removeAll(removedRequirements);
            }

            // Проверитть значения требований из списка редактируемого заказа и добавленных и изменных требований, заменить при необходимости
            if (addedRequirements != null && !addedRequirements.isEmpty()) {
                // The result list holds the same attribute objects as requirements, so these
                // setters also change the values seen through getRequirements. Values are matched
                // by attribute id.
                for (OrderAttribute resultReq : result) {
                    for (OrderAttribute addedReq : addedRequirements) {
                        if (resultReq.getAttributeId() == addedReq.getAttributeId()) {
                            resultReq.setBoolValue(addedReq.getBoolValue());
                            resultReq.setStrValue(addedReq.getStrValue());
                            resultReq.setNumValue(addedReq.getNumValue());
                            break;
                        }
                    }
                }

                // Дабавиь требования, которых нет в списке редактируемого заказа
                for (OrderAttribute addedReq : addedRequirements) {
                    // Added attributes that are not already in the result (checked by equals) are
                    // appended after the original ones.
                    if (addedReq != null && !result.contains(addedReq)) {
                        result.add(addedReq);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reports a change only when both the order's value and the edited comment are non-null and
     * differ. A null edited comment never counts as a change.
     */
    private boolean isCommentChanged() {
        boolean changed = false;
        final Order order = OrderProvider.getInstance().getCurrentOrder();

        if (order != null) {
            final String replicatComment = order.getTariffName();

            if (replicatComment != null) {
                if (comment != null && !replicatComment.equals(comment)) {
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Same rule as the comment check: both values must be non-null and differ. The phone to dial
     * is compared with the current order's value.
     */
    private boolean isPhoneChanged() {
        boolean changed = false;
        final Order order = OrderProvider.getInstance().getCurrentOrder();

        if (order != null) {
            final String replicatPhone = order.getDriverNote();

            if (replicatPhone != null) {
                if (phoneToDial != null && !replicatPhone.equals(phoneToDial)) {
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Any entry in either delta list counts as a change, even an added attribute whose values
     * equal the original ones.
     */
    private boolean hasRequirementChanges() {
        boolean changed = false;

        if ((addedRequirements != null && !addedRequirements.isEmpty()) || (removedRequirements != null && !removedRequirements.isEmpty())) {
            changed = true;
        }

        return changed;
    }

    private boolean isPaymentChanged() {
        boolean changed = false;

        return changed;
    }

    /**
     * Only compared when both the current order and this edit are preorders. Both times are cut to
     * whole minutes, so 10:15:42 and 10:15:05 compare equal and report no change.
     */
    private boolean isOrderTimeChanged() {
        boolean changed = false;
        final Order order = OrderProvider.getInstance().getCurrentOrder();

        if (order != null && order.isPreorder() && preorder) {
            final Calendar replicatTime = DateUtils.parseIsoToCalendar(order.getRouteDescription());
            // Сравнение без секунд и миллисекунд
            replicatTime.set(Calendar.SECOND, 0);
            replicatTime.set(Calendar.MILLISECOND, 0);
            final Calendar localTime = DateUtils.parseIsoToCalendar(sourceTimeIso8601);
            localTime.set(Calendar.SECOND, 0);
            localTime.set(Calendar.MILLISECOND, 0);

            if (!replicatTime.equals(localTime)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Source time in the server format yyyyMMddHHmmss.
     */
    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public void setSourceTimeIso8601(String sourceTimeIso8601) {
        this.sourceTimeIso8601 = sourceTimeIso8601;
    }

    /**
     * Walks the list backwards and then reverses the result, so the kept points stay in their
     * original order. Null and unlocated points are dropped. A null or empty input gives null
     * rather than an empty list.
     */
    private List<AddressAfterCreating> filterAddresses(final List<AddressAfterCreating> addresses) {
        List<AddressAfterCreating> filteredList = null;

        if (addresses != null && !addresses.isEmpty()) {
            filteredList = new ArrayList<>();
            final int count = addresses.size();

            for (int i = count - 1; i >= 0; i--) {
                final AddressAfterCreating address = addresses.get(i);

                if (address != null && address.isLocated()) {
                    filteredList.add(address);
                }
            }

            Collections.reverse(filteredList);
        }

        return filteredList;
    }

    public List<AddressAfterCreating> getRawAddresses() {
        return addresses;
    }

    /**
     * Returns the points between the first and last address. With four addresses, indices 1 and 2
     * are returned. With two or fewer, the result is empty, never null.
     */
    public List<AddressBeforeCreating> getIntermediateAddresses() {
        final ArrayList<AddressBeforeCreating> result = new ArrayList<>();

        if (addresses != null && addresses.size() > 2) {
            final int count = addresses.size() - 1;

            for (int i = 1; i < count; i++) {
                final AddressAfterCreating addr = addresses.get(i);

                if (addr != null) {
                    result.add(new AddressBeforeCreating(addresses.get(i)));
                }
            }
        }

        return result;
    }

    /**
     * Builds the address list from the current order, or from OrderProvider's order details when
     * no order is given. The list assigned at the end replaces whatever was set earlier in the
     * method.
     */
    public void loadAddresses(final Order order) {
        if (order != null) {
            addresses = new ArrayList<>(order.getRoutePoints());
        }

        List<AddressAfterCreating> localAddr = new ArrayList<>();

        if (order != null) {
            final List<AddressAfterCreating> orderPoints = order.getRoutePoints();

            if (orderPoints != null && !orderPoints.isEmpty()) {
                final int count = orderPoints.size();

                for (int i = 0; i < count; i++) {
                    final AddressAfterCreating addr = orderPoints.get(i);

                    if (addr != null) {
                        // Every point except the last is kept as a copy, even if it is not
                        // located. The destination is kept only when it is located, so an unset
                        // destination leaves the list one point shorter.
                        if (i < count - 1) {
                            final AddressAfterCreating afterCreating = new AddressAfterCreating(addr);
                            localAddr.add(afterCreating);

                        } else {
                            // Если это точка назначения
                            if (addr.isLocated()) {
                                localAddr.add(new AddressAfterCreating(addr));
                            }
                        }
                    }
                }
            }
        } else {
            // When there is no order and no order details, the address list ends up empty, not
            // null.
            final Order2 newOrder = OrderProvider.getInstance().getOrderDetails();

            if (newOrder != null) {
                final List<AddressBeforeCreating> newOrderPoints = newOrder.getAddresses();
                final int count = newOrderPoints.size();

                for (int i = 0; i < count; i++) {
                    final AddressBeforeCreating addr = newOrderPoints.get(i);

                    if (addr != null) {
                        if (i < count - 1) {
                            final AddressAfterCreating afterCreating = new AddressAfterCreating(addr);
                            localAddr.add(afterCreating);

                        } else {
                            // Если это точка назначения
                            if (!addr.isBlank()) {
                                localAddr.add(new AddressAfterCreating(addr));
                            }
                        }
                    }
                }
            }
        }

        addresses = localAddr;
    }

    /**
     * Falls back to the current moment when no ISO time is set, so the result is never null.
     */
    public Date getSourceDate() {
        if (sourceTimeIso8601 != null && !sourceTimeIso8601.isEmpty()) {
            return DateUtils.parseIsoToCalendar(sourceTimeIso8601).getTime();

        } else {
            return new Date();
        }
    }

    /**
     * Replaces slot 0, or inserts it into an empty list. Only the pickup is touched, and the rest
     * of the route keeps its positions.
     */
    private void replaceFirstAddress(final AddressBeforeCreating addressBeforeCreating) {
        final AddressAfterCreating afterCreating = new AddressAfterCreating(addressBeforeCreating);

        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (addresses.size() == 0) {
            addresses.add(0, afterCreating);

        } else {
            AddressAfterCreating currentFirst = addresses.get(0);
            addresses.set(0, afterCreating);

            if (currentFirst != null) {
                float[] results = new float[3];
                AddressAfterCreating replacer = addresses.get(0);
                Location.distanceBetween(currentFirst.getLatitude(), currentFirst.getLongitude(), replacer.getLatitude(), replacer.getLongitude(), results);
            }
        }
    }

    public void setFirstAddress(AddressBeforeCreating address) {
        replaceFirstAddress(address);
    }

    /**
     * Copies the entrance text from the current pickup onto the new one, if that text is
     * non-empty. getFirstAddress returns null for an unlocated pickup, so in that case nothing is
     * carried over. The passed object itself is modified.
     */
    public void addFirstAddressKeepingComment(AddressBeforeCreating newAddress) {
        if (newAddress != null) {
            AddressBeforeCreating current = getFirstAddress();
            if (current != null) {
                String oldComment = current.getEntrance();
                if (oldComment != null && !oldComment.isEmpty()) {
                    newAddress.setEntrance(current.getEntrance());
                }
            }
            replaceFirstAddress(newAddress);
        }
    }

    /**
     * Appends a point unless the last slot is null or reports isUnknown. In that case the
     * placeholder is overwritten, so repeated calls do not stack placeholders.
     */
    public void addAddress(AddressBeforeCreating newFirstAddress) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (addresses.isEmpty()) {
            addresses.add(new AddressAfterCreating(newFirstAddress));

        } else {
            // Check last address
            AddressAfterCreating lastAddress = addresses.get(addresses.size() - 1);
            if (lastAddress != null && !lastAddress.isUnknown()) {
                addresses.add(new AddressAfterCreating(newFirstAddress));
            } else {
                addresses.set(addresses.size() - 1, new AddressAfterCreating(newFirstAddress));
            }
        }
    }

    /**
     * The index counts points after the pickup, so it is shifted by one. Past the end, the list is
     * padded with nulls. For example, with two addresses and index 3, the shifted index is 4,
     * slots 2 to 4 are filled with null, and slot 4 is then set.
     */
    public void setAddressAt(AddressBeforeCreating address, int index) {
        index++;
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (index == addresses.size()) {
            addresses.add(new AddressAfterCreating(address));

        } else {
            while (index >= addresses.size()) {
                addresses.add(null);
            }

            addresses.set(index, new AddressAfterCreating(address));
        }
    }

    public void removeAddress(int index) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        // Shift index by 1
        index++;

        // After the shift, index is 0 only when the caller passed -1. With a single remaining
        // address, that slot is set to null rather than removed, so the list keeps its size. Other
        // out-of-range indices are ignored.
        if (index == 0 && index == addresses.size() - 1) {
            addresses.set(index, null);

        } else {
            if (index < addresses.size()) {
                addresses.remove(index);
            }
        }
    }

    /**
     * Clears the existing list in place, so an order sharing this list through the route-point
     * constructor is emptied too. Null entries in the argument are skipped.
     */
    public void setAddresses(List<AddressBeforeCreating> intermediates) {
        if (addresses != null) {
            addresses.clear();
        } else {
            addresses = new ArrayList<>();
        }

        if (intermediates != null && !intermediates.isEmpty()) {
            for (AddressBeforeCreating address : intermediates) {
                if (address != null) {
                    addresses.add(new AddressAfterCreating(address));
                }
            }
        }
    }

    /**
     * Получить время подачи в формате yyyyMMddHHmmss
     *
     * @return - Время подачи, или текущее время, если оно не задано
     */
    public String getSourceTimeString() {
        // Output is derived from sourceTimeIso8601, not from the sourceTime field. Locale.US keeps
        // the digits ASCII regardless of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String result = formatter.format(new Date());

        if (sourceTimeIso8601 != null && !sourceTimeIso8601.isEmpty()) {
            result = formatter.format(DateUtils.parseIsoToCalendar(sourceTimeIso8601).getTime());
        }

        return result;
    }

    /**
     * Returns -1 when no crew group is set.
     */
    public int getCrewGroupId() {
        int result = -1;

        if (crewGroup != null) {
            result = crewGroup;
        }

        return result;
    }

    /**
     * Never returns null. A missing group, a group of 0 and an id the provider does not know all
     * give a DefaultCrewType.
     */
    public CrewType getCrewType() {
        CrewType result;

        if (crewGroup != null && crewGroup != 0) {
            result = CrewTypesProvider.getInstance().getCrewTypeById(crewGroup);

            if (result == null) {
                result = new DefaultCrewType();
            }

        } else {
            result = new DefaultCrewType();
        }

        return result;
    }

    /**
     * Returns copies of the non-null, located points only. It gives null, not an empty list, when
     * there are no addresses.
     */
    public List<AddressAfterCreating> getActiveAddresses() {
        List<AddressAfterCreating> result = null;

        if (addresses != null && !addresses.isEmpty()) {
            result = new ArrayList<>();

            for (AddressAfterCreating address : addresses) {
                if (address != null && address.isLocated()) {
                    result.add(new AddressAfterCreating(address));
                }
            }
        }

        return result;
    }

    /**
     * Always returns a list, empty when there are no addresses. Null slots are skipped, so
     * positions can shift relative to the stored list.
     */
    public List<AddressBeforeCreating> getAddressInputs() {
        List<AddressBeforeCreating> result;

        if (addresses != null && !addresses.isEmpty()) {
            result = new ArrayList<>();

            for (final AddressAfterCreating address : addresses) {
                if (address != null) {
                    result.add(new AddressBeforeCreating(address));
                }
            }
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Returns 0 when stops are disabled or there are no addresses. Otherwise it returns the number
     * of points after the pickup, but at least 1: one address gives 1, and three give 2.
     */
    public int getStopCount() {
        int stopCount = 0;
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (orderProvider.isStopsEnabled()) {
            if (addresses != null && !addresses.isEmpty()) {
                stopCount = Math.max(addresses.size() - 1, 1);
            }
        }

        return stopCount;
    }

    public AddressBeforeCreating getLastAddress() {
        AddressBeforeCreating result = null;

        // At least two addresses are required, so a lone pickup is never reported as the last
        // address. Unlike getFirstAddress, this does not check that the point is located.
        if (addresses != null && addresses.size() > 1) {
            AddressAfterCreating lastAfterCreating = addresses.get(addresses.size() - 1);

            if (lastAfterCreating != null) {
                result = new AddressBeforeCreating(lastAfterCreating);
            }
        }

        return result;
    }

    public AddressBeforeCreating getFirstAddress() {
        AddressBeforeCreating result = null;

        if (addresses != null && !addresses.isEmpty()) {
            AddressAfterCreating firstAfterCreating = addresses.get(0);

            if (firstAfterCreating != null && firstAfterCreating.isLocated()) {
                result = new AddressBeforeCreating(firstAfterCreating);
            }
        }

        return result;
    }

    /**
     * The index counts points after the pickup, so it is shifted by one. Index 0 reads slot 1.
     * Null is returned for out-of-range, null or unlocated points.
     */
    public AddressBeforeCreating getAddress(int index) {
        AddressBeforeCreating result = null;

        index++;
        if (addresses != null && addresses.size() > 1 && index < addresses.size()) {
            AddressAfterCreating address = addresses.get(index);

            if (address != null && address.isLocated()) {
                result = new AddressBeforeCreating(address);
            }
        }

        return result;
    }

    public int getSelectedAddressIndex() {
        return selectedAddressIndex;
    }

    public void setSelectedAddressIndex(int selectedAddressIndex) {
        this.selectedAddressIndex = selectedAddressIndex;
    }

    /**
     * A null phone, or one equal to the user's own phone, stores the user's phone. Any other value
     * is stored as given.
     */
    public void setPhoneToDial(String phone) {
        final String myPhone = AuthProvider.getInstance().getUserPhone();

        if (phone == null || myPhone.equals(phone)) {
            phoneToDial = myPhone;

        } else {
            phoneToDial = phone;
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroup(Integer crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setSourceTimeIsNow(Boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setRequirements(List<OrderAttribute> requirements) {
        this.requirements = requirements;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public Integer getCrewGroup() {
        return crewGroup;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * Number of points after the pickup.
     */
    public int getAddressCount() {
        // For example, three addresses give 2, and one or zero addresses give 0.
        return addresses != null ? Math.max(addresses.size() - 1, 0) : 0;
    }

    /**
     * Takes the crew group of the crew type now selected when the order has none of its own; a
     * group set on the order (the tariff picked for it) stays.
     */
    public void applyCrewGroup() {
        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewGroup == null && selectedCrewType != null) {
            crewGroup = selectedCrewType.getId();
        }
    }

    public String getComment() {
        return comment;
    }

    public Boolean getSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public List<OrderAttribute> getRequirements() {
        return requirements;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public void setPaymentsChanged(boolean paymentsChanged) {
        this.paymentsChanged = paymentsChanged;
    }

    public boolean isPaymentsChanged() {
        return paymentsChanged;
    }

    public boolean isRecalculated() {
        return recalculated;
    }

    public List<OrderAttribute> getAddedRequirements() {
        return this.addedRequirements;
    }

    public TimeZoneInfo getTimeZone() {
        return this.extraData;
    }

}
