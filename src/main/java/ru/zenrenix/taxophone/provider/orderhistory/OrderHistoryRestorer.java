/*
 * Copies a chosen history order into the order being created: its crew profile, its requirement
 * values, its route in either direction, its client type, its payment method and its bonus state.
 * Each public method reads the history Order and writes the result into shared singletons:
 * CrewTypesProvider, RequirementsProvider, OrderProvider with its draft Order2, ClientTypeManager
 * and PaymentProvider. The class keeps no state of its own. applyCrewType and
 * applyRequirementsFromOrder both go through findCrewType, so the cached requirements belong to
 * the profile that gets selected. findCrewType and applyPaymentMethod read the current client info
 * that removeOption sets, so calling removeOption first changes which profiles are allowed and
 * whether cashless payment is restored.
 */
package ru.zenrenix.taxophone.provider.orderhistory;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.helpers.OrderSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order.data.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.BankCard;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;

public class OrderHistoryRestorer {
    /**
     * Picks the profile to select for a history order. Without a crew type on the order, or
     * without loaded profiles, it returns a fresh DefaultCrewType. Otherwise it returns the
     * order's profile if the client type allows it, or else the first loaded profile, which is not
     * checked against the allowed list. Example: the order has profile 5, the loaded profiles are
     * 3, 5 and 7, and the client is restricted to 3 and 7; no match passes, so profile 3 is
     * returned.
     */
    private CrewType findCrewType(Order pOrder) {
        // Создадим профиль машины по умолчанию:
        CrewType defaultCarProfile = new DefaultCrewType();
        CrewType result = defaultCarProfile;
        CrewType orderCrewType = pOrder.getCrewType();
        if (orderCrewType == null) {
            return result;
        }
        int orderCrewTypeId = orderCrewType.getId();
        // Ограничен ли для текущего вида клиента список доступных профилей машин:
        ClientInfo clientInfo =
                ClientTypeManager.getInstance().getCurrentClientInfo();
        // With no current client info the profiles are treated as unrestricted, so any loaded
        // profile with a matching id is accepted.
        boolean workingClientTypeAssignBrigades = clientInfo != null ? clientInfo.hasCrewGroupRestrictions() : false;
        List<Integer> brigades = new ArrayList<>();
        if (clientInfo != null) {
            // The allowed list from the client info replaces the empty default and may be null,
            // which the check inside the loop allows for.
            brigades = clientInfo.getAllowedCrewTypeIds();
        }
        CrewTypesResult crewTypesResult =
                CrewTypesProvider.getInstance().getData();
        if (crewTypesResult == null) {
            return result;
        }
        List<CrewType> carProfiles =
                Collections.unmodifiableList(crewTypesResult.getCrewTypes());
        if (carProfiles.isEmpty()) {
            return result;
        }
        // Ищем профиль из заказа; при ограничении профилей для вида клиента он должен
        // входить в список разрешённых. Если профиль не найден, берётся первый из списка.
        for (CrewType p : carProfiles) {
            // getId is compared with equals against the boxed int, so profiles match by numeric
            // id.
            if (!p.getId().equals(orderCrewTypeId)) {
                continue;
            }
            // Unrestricted, the first profile with the id wins and the loop stops. Restricted, the
            // loop goes on, so a later allowed profile with the same id replaces an earlier one.
            if (!workingClientTypeAssignBrigades) {
                result = p;
                break;
            } else {
                if (brigades != null && brigades.contains(orderCrewTypeId)) {
                    result = p;
                }
            }
        }
        // If the placeholder is still held, no profile matched or none passed the allowed list, so
        // the first loaded profile is used instead.
        if ((result instanceof DefaultCrewType) && !carProfiles.isEmpty()) {
            result = carProfiles.get(0);
        }
        return result;
    }

    /**
     * Returns null when the provider knows no profile with this id.
     */
    public String getCrewTypeName(int pCrewTypeId) {
        CrewType crewType = CrewTypesProvider.getInstance().getCrewTypeById(pCrewTypeId);
        return crewType != null ? crewType.getName() : null;
    }

    /**
     * Метод принимает на вход список требований установленных текущим профилем,
     * и список опций, введенных ранее и содержащихся в объекте заказа.
     *
     * @param aCarProfileOptions список требований текущего профиля
     * @param aEditedOrderOptions список опций, введенных ранее и содержащихся в объекте заказа
     * @return список с изменёнными требованиями на основе опций из объекта заказа
     */
    public List<Requirement> mergeRequirements(List<Requirement> aCarProfileOptions,
            List<OrderAttribute> aEditedOrderOptions) {
        // When either list is null or empty, the same list object is returned rather than a new
        // one, so a caller that changes the result changes the input.
        if (aCarProfileOptions == null || aCarProfileOptions.isEmpty()
                || aEditedOrderOptions == null || aEditedOrderOptions.isEmpty()) {
            return aCarProfileOptions;
        }

        List<Requirement> recursiveProfileOptions =
                new ArrayList<>(aCarProfileOptions.size());
        // Every pair of profile requirement and order attribute is tried, so an attribute id that
        // appears twice in the order yields two edited copies of the same requirement.
        for (Requirement profileOption : aCarProfileOptions) {
            for (OrderAttribute editedOption : aEditedOrderOptions) {
                if (profileOption == null || editedOption == null) {
                    continue;
                }

                // Requirements flagged as car search acceleration are never restored from history
                // and keep their profile value.
                if (!profileOption.isCarSearchAcceleration()
                        && profileOption.getId() == editedOption.getAttributeId()) {
                    // Values are written into this copy. The copy is added only when it has a
                    // value; otherwise the requirement comes back through the second loop below.
                    Requirement newProfileOption = new Requirement(profileOption);
                    Requirement.Value optionValue = newProfileOption.getValue();
                    if (optionValue != null) {
                        switch (optionValue.getValueType()) {
                            case BOOL: {
                                if (editedOption.getBoolValue() != null) {
                                    optionValue.setCurrentValue(editedOption.getBoolValue());
                                }
                                break;
                            }
                            case NUM: {
                                if (editedOption.getNumValue() != null) {
                                    double optionNumMin = optionValue.getTypeNumMinValue();
                                    double optionNumMax = optionValue.getTypeNumMaxValue();

                                    if (optionValue.isDecimalValue()) {
                                        // The order value is counted for decimal places in its
                                        // float form. When it has more places than the requirement
                                        // allows, it is rounded to that many, e.g. 2.345 with a
                                        // fraction length of 2 goes through NumberUtils.round with
                                        // 2 places.
                                        int editedDecimalValueDecimal =
                                                NumberUtils.countDecimalPlaces(
                                                        editedOption.getNumValue().floatValue());

                                        int typeNumFracLen =
                                                optionValue.getTypeNumFracLen();
                                        double editedOptionDecimalValue = editedOption.getNumValue();
                                        if (editedDecimalValueDecimal > typeNumFracLen) {
                                            editedOptionDecimalValue =
                                                    NumberUtils.round(editedOptionDecimalValue,
                                                            typeNumFracLen);
                                        }

                                        // The value is set only when it differs from the current
                                        // one and lies within the requirement's inclusive minimum
                                        // and maximum. An out-of-range value leaves the profile
                                        // default.
                                        if (optionValue.getDecimalValue()
                                                != editedOptionDecimalValue
                                                && editedOptionDecimalValue <= optionNumMax
                                                && editedOptionDecimalValue >= optionNumMin) {
                                            optionValue.setCurrentValue(
                                                    editedOptionDecimalValue);
                                        }
                                    } else {
                                        // Whole-number requirements take longValue, which drops
                                        // the fraction, so 3.9 becomes 3 before the same inclusive
                                        // range check.
                                        long editedOptionValue = editedOption.getNumValue().longValue();
                                        if (optionValue.getNumberValue() != editedOptionValue) {
                                            if (editedOptionValue <= optionNumMax
                                                    && editedOptionValue >= optionNumMin) {
                                                optionValue.setCurrentValue(
                                                        editedOptionValue);
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                            case NUM_LIST: {
                                if (editedOption.getNumValue() != null) {
                                    double editedOptionValue = 0;
                                    if (editedOption.getNumValue() != null) {
                                        editedOptionValue = editedOption.getNumValue();
                                    }

                                    // A list value is accepted only when it exactly equals one of
                                    // the listed numbers, compared as double, so 1.5 is restored
                                    // only if 1.5 itself is in the list.
                                    List<Double> optionValues = optionValue.getTypeNumListValues();

                                    if (optionValues != null && !optionValues.isEmpty()) {
                                        //noinspection Java8ListForEach
                                        for (Double d : optionValues) {
                                            if (d == null) {
                                                continue;
                                            }

                                            if (d == editedOptionValue) {
                                                optionValue.setCurrentValue(editedOptionValue);
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                            case ENUM: {
                                if (editedOption.getNumValue() != null) {
                                    int editedOptionValue = 0;
                                    if (editedOption.getNumValue() != null) {
                                        editedOptionValue = editedOption.getNumValue().intValue();
                                    }

                                    // For an enumeration the order stores a position. Its int
                                    // value indexes the list of strings, and the string at that
                                    // index becomes the current value; a position at or past the
                                    // list size is ignored.
                                    List<String> optionValues =
                                            optionValue.getTypeStrListValues();
                                    if (optionValues != null
                                            && optionValues.size() > editedOptionValue) {
                                        optionValue.setCurrentValue(
                                                optionValues.get(editedOptionValue));
                                    }
                                }

                                break;
                            }
                            case STR: {
                                // A string is set only when it is present and differs from the
                                // current string.
                                if (editedOption.getStrValue() != null
                                        && !editedOption.getStrValue().equals(
                                        optionValue.getStringValue())) {
                                    optionValue.setCurrentValue(editedOption.getStrValue());
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Each edited copy goes in before any unedited requirement, so the result
                        // lists edited requirements first, in profile order.
                        recursiveProfileOptions.add(newProfileOption);
                    }
                }
            }
        }

        // Each original from the profile is then appended unless the list already contains it by
        // Requirement.equals. Requirements the order did not touch therefore follow the edited
        // ones, in profile order.
        for (Requirement profileOption : aCarProfileOptions) {
            if (!recursiveProfileOptions.contains(profileOption)) {
                recursiveProfileOptions.add(profileOption);
            }
        }

        return recursiveProfileOptions;
    }

    /**
     * Функция устанавливает профиль экипажа из объекта заказа.
     *
     * @param pOrder заказ с экипажем, который нужно установить (из истории).
     */
    public void applyCrewType(Order pOrder) {
        // Uses the same profile lookup as applyRequirementsFromOrder, so both act on one profile.
        CrewType crewType = findCrewType(pOrder);
        CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
    }

    /**
     * Восстанавливает адреса заказа из истории в создаваемый заказ.
     *
     * @param aOrder заказ, откуда берутся данные
     * @param aIsForward {@code true} - повтор маршрута в прямом направлении,
     *                   {@code false} - в обратном
     */
    public void restoreOrder(
            Order aOrder,
            boolean aIsForward) {
        // Rebuilds the draft's route from the history order. Forward keeps the first address as
        // departure, the stops in order and the last address as destination. Backward uses the
        // last address as departure, the stops reversed and the first address as destination; e.g.
        // history A, B, C, D gives the route D, C, B, A.
        if (aOrder == null) {
            return;
        }
        OrderProvider orderProvider = OrderProvider.getInstance();
        Order2 orderBeforeCreating = orderProvider.getOrderDetails();

        // Список intermediate_address текущего заказа
        List<AddressBeforeCreating> orderIntermediateAddresses = orderBeforeCreating.getStopAddresses();
        if (orderIntermediateAddresses == null) {
            orderIntermediateAddresses = new ArrayList<>();
        } else {
            // The stop list is emptied before it is filled, so stops of the current draft never
            // mix with restored ones.
            orderIntermediateAddresses.clear();
        }

        // Последний адрес нового заказа.
        AddressBeforeCreating orderFirstAddress;

        if (aIsForward) {
            // Предварительный расчет сбрасывается.
            OrderProvider.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);

            // Адресом подачи будет исходный адрес подачи.
            AddressAfterCreating orderAddress = aOrder.getFirstAddress();

            if (orderAddress != null) {
                String addressString = orderAddress.getAddress();
                boolean isStartFromCurrentLocation = orderAddress.isFromCurrentLocation();

                // The condition reduces to this: the address has text, and either
                // isCurrentLocationIncluded is true or the address was taken from the current
                // location. If it fails, the draft keeps its existing departure.
                if (!TextUtils.isEmpty(addressString)
                        && (isCurrentLocationIncluded()
                        || (!isCurrentLocationIncluded() && isStartFromCurrentLocation))) {
                    orderProvider.setDepartureAddress(
                            new AddressBeforeCreating(orderAddress));

                    AddressManager.getInstance().setAddressView(AddressSelectionType.DEPARTURE);
                }
            }

            // Список intermediate_address - второй параметр,
            // по которому нужно восстановить заказ.
            List<AddressAfterCreating> orderIntermediateAddresses2 = aOrder.getIntermediateAddresses();

            // Адреса остановок включены в интерфейс?
            if (OrderProvider.getInstance().isStopsEnabled()
                    && !orderIntermediateAddresses2.isEmpty()) {
                for (AddressAfterCreating address : orderIntermediateAddresses2) {
                    // Пустые адреса пропускаем.
                    if (address != null) {
                        String addressString = address.getAddress();
                        boolean isStartFromCurrentLocation = address.isFromCurrentLocation();

                        if (!TextUtils.isEmpty(addressString)
                                && (isCashPaymentAllowed()
                                || (!isCashPaymentAllowed() && isStartFromCurrentLocation))) {
                            // Stops keep their history order. Null, empty and rejected ones are
                            // dropped without leaving gaps.
                            orderIntermediateAddresses.add(
                                    new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            // The route is written here so that the departure and stops reach the draft even when
            // an early return below skips the destination.
            writeRoute(orderBeforeCreating, orderIntermediateAddresses);

            AddressAfterCreating firstOrderAddress = aOrder.getLastAddress();

            // Конечная точка включена в интерфейс?
            if (!OrderProvider.getInstance().isDestinationEnabled()
                    || firstOrderAddress == null) {
                return;
            }

            String addressString = firstOrderAddress.getAddress();
            boolean isStartFromCurrentLocation = firstOrderAddress.isFromCurrentLocation();

            // The condition reduces to this: the address has no text, or isCashPaymentAllowed is
            // false and the address was not from the current location. Such a destination is not
            // restored.
            if (TextUtils.isEmpty(addressString)
                    || (!isCashPaymentAllowed()
                    && (isCashPaymentAllowed() || !isStartFromCurrentLocation))) {
                return;
            }

            // stripDescription is called on the history order's own address object.
            firstOrderAddress.stripDescription();
            orderFirstAddress = new AddressBeforeCreating(firstOrderAddress);
            // The branch depends on the history's stop list, not on the restored one. If the
            // history had stops that were disabled or all rejected, the destination still goes
            // through the route at the end, as the only stop.
            if (orderIntermediateAddresses2.isEmpty()) {
                // если нет адресов между остановками, то устанавливаем
                // конечный адрес
                orderBeforeCreating.setDestinationAddress(orderFirstAddress);
                return;
            }
        } else {
            // Предварительный расчет сбрасывается.
            OrderProvider.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);

            // Адресом подачи будет исходный конечный адрес.
            AddressAfterCreating orderAddress = aOrder.getLastAddress();

            if (orderAddress != null) {
                String addressString = orderAddress.getAddress();
                boolean isStartFromCurrentLocation = orderAddress.isFromCurrentLocation();

                if (!TextUtils.isEmpty(addressString)
                        && (isCurrentLocationIncluded()
                        || (!isCurrentLocationIncluded() && isStartFromCurrentLocation))) {
                    // In the backward direction the description is stripped from the departure, on
                    // the history order's own address object. The new destination below is not
                    // stripped.
                    orderAddress.stripDescription();
                    orderProvider.setDepartureAddress(
                            new AddressBeforeCreating(orderAddress));

                    AddressManager.getInstance().setAddressView(AddressSelectionType.DEPARTURE);
                }
            }

            // Список intermediate_address - второй параметр,
            // по которому нужно восстановить заказ.
            List<AddressAfterCreating> orderIntermediateAddresses2 =
                    new ArrayList<>(aOrder.getIntermediateAddresses());

            // Адреса остановок включены в интерфейс?
            if (OrderProvider.getInstance().isStopsEnabled()
                    && !orderIntermediateAddresses2.isEmpty()) {
                // Reverses the copy made just above, so the history order's own list keeps its
                // order; e.g. stops B, C become C, B.
                Collections.reverse(orderIntermediateAddresses2);
                for (AddressAfterCreating address : orderIntermediateAddresses2) {
                    // Пустые адреса пропускаем.
                    if (address != null) {
                        String addressString = address.getAddress();
                        boolean isStartFromCurrentLocation = address.isFromCurrentLocation();

                        if (!TextUtils.isEmpty(addressString)
                                && (isCashPaymentAllowed()
                                || (!isCashPaymentAllowed() && isStartFromCurrentLocation))) {
                            orderIntermediateAddresses.add(
                                    new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            writeRoute(orderBeforeCreating, orderIntermediateAddresses);

            AddressAfterCreating firstOrderAddress = aOrder.getFirstAddress();

            // Конечная точка включена в интерфейс?
            if (!OrderProvider.getInstance().isDestinationEnabled()
                    || firstOrderAddress == null) {
                return;
            }

            String addressString = firstOrderAddress.getAddress();
            boolean isStartFromCurrentLocation = firstOrderAddress.isFromCurrentLocation();

            if (TextUtils.isEmpty(addressString)
                    || (!isCashPaymentAllowed()
                    && (isCashPaymentAllowed() || !isStartFromCurrentLocation))) {
                return;
            }

            orderFirstAddress = new AddressBeforeCreating(firstOrderAddress);
            // The district is cleared on the new destination only; the history address keeps its
            // district.
            orderFirstAddress.setDistrict(null);

            if (orderIntermediateAddresses2.isEmpty()) {
                // если нет адресов между остановками, то устанавливаем
                // конечный адрес
                orderBeforeCreating.setDestinationAddress(orderFirstAddress);
                return;
            }
        }

        // Reached only when the history had stops and a destination passed the checks. The
        // destination is appended after the stops and the route is written again, so the route
        // ends at the destination.
        orderIntermediateAddresses.add(orderFirstAddress);
        writeRoute(orderBeforeCreating, orderIntermediateAddresses);
    }

    /**
     * The draft hands out a copy of its stops, so the route is written back: the departure, then
     * the restored stops. Any earlier destination is dropped.
     */
    private static void writeRoute(Order2 order, List<AddressBeforeCreating> stops) {
        List<AddressBeforeCreating> route = new ArrayList<>();
        // The route starts with whatever the draft reports as its source address at this moment.
        route.add(order.getSourceAddress());
        route.addAll(stops);
        order.setAddresses(route);
    }

    public boolean isCurrentLocationIncluded() {
        // Decides whether the departure may be restored from an address that was not taken from
        // the current location.
        return OrderSettings.isUnrecognizedRequiredAddressAllowed();
    }

    /**
     * Устанавливает вид клиента, указанный в объекте заказа.
     */
    public void removeOption(Order pOrder) {
        // Nothing changes when the order has no client type or it is not found.
        ClientInfo option = findOptionForOrder(pOrder);
        if (option != null) {
            ClientTypeManager.getInstance().setCurrentClientInfo(option);
        }
    }

    /**
     * Проверяет настройку допустимости адресов остановок и конечной точки.
     */
    public boolean isCashPaymentAllowed() {
        // When the destination is required, the same rules apply to all addresses, so the departure
        // setting also governs stops and the destination.
        return OrderProvider.getInstance().isArrivalRequired()
                ? OrderSettings.isUnrecognizedRequiredAddressAllowed()
                : OrderSettings.isUnrecognizedOptionalAddressAllowed();
    }

    /**
     * Возвращает вид клиента, указанный в объекте заказа.
     *
     * @param pOrder объект заказа.
     * @return вид клиента, если он указан и найден, либо {@code null} - в противном случае.
     */
    public ClientInfo findOptionForOrder(Order pOrder) {
        if (pOrder != null) {
            // An order without details counts as client type 0. Since 0 means none, null is
            // returned without asking the manager.
            int optionId = pOrder.getDetails() != null ? pOrder.getDetails().getClientTypeId() : 0;
            if (optionId != 0) {
                return ClientTypeManager.getInstance().getClientInfo(optionId);
            }
        }
        return null;
    }

    /**
     * Объединяет требования профиля машины из заказа с опциями заказа
     * и устанавливает результат.
     *
     * @param pOrder объект заказа, чьи опции нужно применить.
     */
    public void applyRequirementsFromOrder(Order pOrder) {
        // Requirements are cached only when both the profile's requirements and the order's
        // options are non-empty; otherwise the provider keeps what it had.
        List<OrderAttribute> orderOptions = pOrder.getOptions();

        RequirementsProvider requirementsProvider = RequirementsProvider.getInstance();
        CrewType crewType = findCrewType(pOrder);
        List<Requirement> profileOptions = requirementsProvider.getRequirementsForCrew(crewType);
        if (profileOptions != null && !profileOptions.isEmpty()
                && orderOptions != null && !orderOptions.isEmpty()) {
            List<Requirement> mergedOptions = mergeRequirements(profileOptions, orderOptions);
            if(mergedOptions == null){
                return;
            }
            // The merged list is stored against the profile that findCrewType picks, which is the
            // one applyCrewType selects.
            requirementsProvider.cacheRequirements(crewType, mergedOptions);
        }
    }

    /**
     * Устанавливает способ оплаты из истории заказа в текущий заказ.
     *
     * @param pOrder объект выбранного заказа из истории.
     */
    public void applyPaymentMethod(Order pOrder) {
        if (pOrder == null) {
            return;
        }
        if (pOrder.getFare() == null) {
            return;
        }
        PaymentProvider paymentProvider = PaymentProvider.getInstance();
        OrderPayment order = paymentProvider.getOrderPayment();
        // Состояние "бонусы разрешены/запрещены"
        boolean isBonusesAllowed = PaymentProvider.getInstance().isBonusesAllowed();
        String paymentType = pOrder.getFare().getPaymentType();
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

        // Cashless types select cashless when allowed, and card picks a saved card. Cash, and
        // every case that breaks out of the switch, ends in selectCash at the bottom. An unknown
        // type leaves the payment untouched.
        switch (paymentType) {
            case "cashless_n_cash":
            case "cashless":
                // When the client type requires a balance, cashless is restored only with a
                // positive balance; otherwise it needs just a current client type. Example: a
                // "cashless" order with a required balance of 0 falls through to cash.
                if (clientInfo != null && clientInfo.isBalanceRequired()) {
                    if (paymentProvider.getBalance() > 0) {
                        order.selectCashless();
                        return;
                    }
                } else if (clientInfo != null) {
                    order.selectCashless();
                    return;
                }
                break;
            case "card":
                // With bonuses allowed, card and cash orders leave the current payment as it is.
                if (isBonusesAllowed) {
                    return;
                }
                String cardNumber = pOrder.getFare().getLabel();
                List<BankCard> cards = PaymentProvider.getInstance().getBankCards();
                BankCard cardToUse = null;
                // A card is matched by comparing its id with the fare label. With no match the
                // first saved card is used, and with no saved cards the payment falls back to
                // cash.
                for (BankCard bankCard : cards) {
                    if (bankCard.getCardId().equals(cardNumber)) {
                        cardToUse = bankCard;
                        break;
                    }
                }
                if (cardToUse == null && !cards.isEmpty()) {
                    cardToUse = cards.get(0);
                }
                if (cardToUse != null) {
                    order.setCardNumber(cardToUse.getCardId());
                    return;
                }
                break;
            case "cash":
                if (isBonusesAllowed) {
                    return;
                }
                break;
            default:
                return;
        }
        order.selectCash();
    }

    /**
     * Включает бонусы, если в оплате заказа указана ненулевая сумма
     * и бонусы доступны.
     *
     * @param pOrder объект заказа, данные которого нужно применить к текущему.
     */
    public void updateRouteState(Order pOrder) {

        PaymentProvider paymentProvider = PaymentProvider.getInstance();
        OrderPayment order = paymentProvider.getOrderPayment();
        if (pOrder.getFare() == null) {
            return;
        }

        // Only a positive total cost counts, so a zero-cost fare never turns bonuses on.
        boolean hasRouteCost =
                pOrder.getFare().getTotalCost() > 0;

        // Состояние "бонусы разрешены/запрещены"
        boolean isBonusesAllowed =
                paymentProvider.isBonusesAvailable();

        // Bonuses are only ever enabled here, never disabled, so a previous bonus choice stays
        // when this condition fails.
        if (hasRouteCost && isBonusesAllowed) {
            order.enableBonuses();
        }
    }
}
