package ru.zenrenix.taxophone.provider.special_transport_provider.requests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleStop;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleSlot;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.user.UserProvider;
import ru.zenrenix.taxophone.provider.user.models.User;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderBundleUtils {

    /**
     * Throws IllegalStateException when the selected option, the current order, its date, its
     * addresses or the time zone is missing. The user id is optional and is sent as null when
     * there is no user.
     */
    static JsonObject buildRequestBody() throws IllegalStateException {
        // compose request body (params)
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        if (bundleType == null)
            throw new IllegalStateException("required parameter not exists");

        Order2 currentOrder = OrderProvider.getInstance().getOrderDetails();
        if (currentOrder == null)
            throw new IllegalStateException("required parameter not exists");

        Date orderDate = currentOrder.getDate();
        if (orderDate == null)
            throw new IllegalStateException("required parameter not exists");

        List<AddressBeforeCreating> addressesBeforeCreating = currentOrder.getAddresses();
        if (addressesBeforeCreating == null || addressesBeforeCreating.isEmpty())
            throw new IllegalStateException("required parameter not exists");

        // The same zone as OrderBundleDraft uses, so the check and the bundle carry equal times.
        TimeZoneInfo timeZoneInfo = TimeZoneProvider.getInstance().createCurrentTimeZone();

        if (timeZoneInfo == null)
            throw new IllegalStateException("required parameter not exists");

        User user = UserProvider.getInstance().getUser();
        Integer userId = user != null ? user.getId() : null;

        final OrderBundleRequest request = new OrderBundleRequest(
                bundleType.getId(),
                DateUtils.formatIso8601(orderDate, timeZoneInfo),
                bundleType.getDurationHours(),
                toAddressList(addressesBeforeCreating),
                buildBundleStops(), userId, getRequirements()
        );

        // The request is serialized and parsed back to get the JsonObject the API call takes. A
        // parse failure is reported as the same IllegalStateException as a missing parameter.
        final String jsonData = new Gson().toJson(request);
        try {
            return (JsonObject) new JsonParser().parse(jsonData);
        } catch (JsonParseException jne) {
            Logger.getInstance().logException(jne);
            throw new IllegalStateException("required parameter not exists");
        }
    }

    /**
     * sync bundles list with the source list (execution of deletions, additions, changes in the received set of data)
     *
     * @param source received list of bundles for sync
     * @param target list of the current bundles to update
     * @return map of actual bundles (cleared target if source is empty, otherwise a new instance of ConcurrentHashMap)
     */
    public static ConcurrentHashMap<OrderBundle, List<TransportOrder>> syncBundles(List<OrderBundle> source,
              ConcurrentHashMap<OrderBundle, List<TransportOrder>> target) {

        // With an empty or null source, target is cleared in place and the same instance is
        // returned. Otherwise a new map is returned, but the keys of target are still changed
        // below.
        if (source == null || source.isEmpty()) {
            target.clear();
            return target;
        }

        // Entries come from target, so bundles that are already known keep their transport order
        // lists. Matching relies on OrderBundle's equals and hashCode.
        final ConcurrentHashMap<OrderBundle, List<TransportOrder>> actualBundles = new ConcurrentHashMap<>(target);

        for (OrderBundle bundle : source) {
            if (bundle == null)
                continue;

            List<TransportOrder> orderBundleItems = actualBundles.get(bundle);
            if (orderBundleItems == null) {
                orderBundleItems = new ArrayList<>();
                actualBundles.put(bundle, orderBundleItems);
            }
        }

        // remove old items
        Iterator iterator = actualBundles.keySet().iterator();
        while (iterator.hasNext()) {
            OrderBundle localBundle = (OrderBundle) iterator.next();
            if (localBundle == null)
                continue;

            if (!source.contains(localBundle)) {
                actualBundles.remove(localBundle);
            }
        }

        //updating changed (received) information about exist bundles
        List<OrderBundle> allOrderBundles = new ArrayList<>(target.keySet());
        List<OrderBundle> serverBundles = source;

        for (OrderBundle localBundle : allOrderBundles) {
            for (OrderBundle serverBundle : serverBundles) {
                if (localBundle == null)
                    continue;

                if (localBundle.equals(serverBundle)) {
                    localBundle.setState(serverBundle.getState());
                    localBundle.setDuration(serverBundle.getDuration());
                    localBundle.setStartTime(serverBundle.getStartTime());
                    localBundle.setAddresses(serverBundle.getAddresses());
                    localBundle.setComment(serverBundle.getComment());
                    localBundle.setRequirements(serverBundle.getRequirements());
                    break;
                }
            }
        }

        return actualBundles;
    }

    /**
     * Update bundles items requirements values by using information provided from transport orders (server response).
     * @param transportOrders list of the transport orders
     * @param bundles list of the bundles
     * @param bundleId id of the selected bundle
     * @return Map of the bundles with updated list of transport orders
     */
    public static ConcurrentHashMap<OrderBundle, List<TransportOrder>> applyRequirementsToBundle(List<TransportOrder> transportOrders,
                                                    ConcurrentHashMap<OrderBundle, List<TransportOrder>> bundles, long bundleId) {
        // The map is returned unchanged, null included, when it is empty or when no key has
        // bundleId.
        if (bundles == null || bundles.isEmpty())
            return bundles;

        OrderBundle orderBundle = null;
        Set<OrderBundle> keys = bundles.keySet();
        for (OrderBundle o : keys) {
            if (o.getBundleId() == bundleId) {
                orderBundle = o;
                break;
            }
        }

        if(orderBundle == null) // bundle has not been found
            return bundles;

        /*
        * Copy requirement values of the current crews into the crews received from server
        * */

        if(transportOrders != null && !transportOrders.isEmpty()) {

            // Current and received orders are paired by position, not by id. Pairs with different
            // ids are skipped, and a received list that is shorter is handled by the
            // IndexOutOfBoundsException catch.
            final List<TransportOrder> currentTransportOrders = SpecialTransportRepository.getInstance().getCurrentBundleItems();
            int ordersCount = currentTransportOrders.size();
            TransportOrder currentTO, receivedTO;
            Crew currentCrew, receivedCrew;
            for (int i = 0; i < ordersCount; i++) {
                try {
                    currentTO = currentTransportOrders.get(i);
                    receivedTO = transportOrders.get(i);
                    if(currentTO == null || receivedTO == null || currentTO.getOrderId() != receivedTO.getOrderId()) // should be same items, but additional checks wouldn't hurts
                        continue;

                    currentCrew = currentTO.getCrewInfo();
                    receivedCrew = receivedTO.getCrewInfo();

                    if (currentCrew == null || receivedCrew == null)
                        continue;

                    // Values kept on the current side are copied only when the ids match, so
                    // locally set requirements and attributes survive a refresh.
                    if (currentCrew.getRequirementsId() == receivedCrew.getRequirementsId()) {
                        receivedCrew.setRequirements(currentCrew.getRequirements());
                    }

                    if (currentCrew.getAttributesId() == receivedCrew.getAttributesId()) {
                        receivedCrew.setAttributes(currentCrew.getAttributes());
                    }
                }catch(IndexOutOfBoundsException | NullPointerException ex) {
                    continue;
                }
            }
        }

        // The received list replaces the bundle's list even when it is empty.
        bundles.put(orderBundle, transportOrders);
        return bundles;
    }

    /**
     * find crew type in the list of crew types by id
     * @param bundleId id of the needed crew type
     * @return  CrewType object
     */
    public static CrewType findCrewType(int bundleId) {
        // Ids of 0 or less mean none and give null without a lookup.
        if(bundleId <= 0)
            return null;

        final List<CrewType> crewTypes = CrewTypesProvider.getInstance().getCrewTypes(false);

        if(crewTypes == null)
            return null;

        for(CrewType t : crewTypes) {
            if(t == null)
                continue;

            if(t.getId().intValue() == bundleId)
                return t;
        }

        return null;
    }

    /**
     * find bundle in the map by received item index
     * @param bundleId index of the needed bundle
     * @param bundles map where index bundle type search should be performed
     * @return  OrderBundle object
     */
    public static OrderBundle findBundleById(long bundleId, Map<OrderBundle, List<TransportOrder>> bundles) {
        // Linear search over the keys. An id of 0 or less gives null.
        if(bundles == null || bundleId <= 0L)
            return null;

        Set<OrderBundle> keyset = bundles.keySet();

        if(keyset.isEmpty())
            return null;

        for(OrderBundle item : keyset) {
            if(item == null)
                continue;

            if(item.getBundleId() == bundleId)
                return item;
        }

        return null;
    }

    /**
     * find transport order in the map by id of the received transport order
     * @param bundles map from where index bundle type search should be performed
     * @param order selected bundle
     * @param orderId transport order whose id is searched for
     * @return  transport order object
     */
    public static TransportOrder findOrderItem(Map<OrderBundle, List<TransportOrder>> bundles, OrderBundle order, TransportOrder orderId) {
        // Returns the instance stored in the map that has the same id as orderId. If the map or
        // the bundle is missing, or no id matches, orderId itself is returned. If the bundle has
        // no items, null is returned.
        if(bundles == null || bundles.isEmpty())
            return orderId;

        if(order == null)
            return orderId;

        List<TransportOrder> currentItems = bundles.get(order);

        if(currentItems == null || currentItems.isEmpty())
            return null;

        if(orderId == null)
            return orderId;

        List<TransportOrder> allTOItems = bundles.get(order);
        if(allTOItems == null)
            return orderId;
        for(TransportOrder to : allTOItems) {
            if(to.getOrderId() == orderId.getOrderId())
                return to;
        }

        return orderId;
    }

    /**
     * Restores the default value in place, only for values marked as changed.
     */
    public static void resetRequirementValues(List<BundleType> values) {
        if(values == null || values.isEmpty())
            return;

        for(BundleType type : values) {
            if(type == null)
                continue;

            List<Requirement> reqList =  type.getRequirements();

            if(reqList == null || reqList.isEmpty())
                continue;

            for(Requirement r : reqList) {
                if(r == null)
                    continue;

                Requirement.Value value = r.getValue();

                if(value == null)
                    continue;

                if(value.isValueChanged())
                    value.setCurrentValue(value.getDefaultValue());
            }

        }
    }

    /**
     * True when the check result is for other parameters than the order's: another duration, or
     * another start time. Dates are compared to the minute. For example, an order at 10:15:42 and a
     * result start of 10:15:07 both become 10:15:00, so the result is not outdated. Any null
     * argument gives false.
     */
    public static boolean isCheckResultOutdated(CheckOrderResult result, Order2 order, BundleType bundleType) {
        if(result == null || order == null || bundleType == null)
            return false;

        boolean isOutdated = false;

        Calendar orderDateCalendar = Calendar.getInstance();
        orderDateCalendar.setTime(order.getDate());
        orderDateCalendar.set(Calendar.SECOND, 0);
        orderDateCalendar.set(Calendar.MILLISECOND, 0);

        int currentOrderDuration = bundleType.getDurationHours();
        Calendar lastSelectedDate = (result.getStartTime() != null) ? DateUtils.parseIsoToCalendar(result.getStartTime()) : null;

        if(lastSelectedDate != null) {
            lastSelectedDate.set(Calendar.SECOND, 0);
            lastSelectedDate.set(Calendar.MILLISECOND, 0);
        }

        // A duration of 0 in the result means none was given, and it is not compared.
        if(result.getDuration() != 0 && currentOrderDuration != result.getDuration()) // compare the requested duration with the result's
            isOutdated = true;

        if((lastSelectedDate != null && !lastSelectedDate.equals(orderDateCalendar)))
            isOutdated = true;

        return isOutdated;
    }

    private static List<Requirement> getRequirements() {
        BundleType type = SpecialTransportRepository.getInstance().getSelectedOption();

        if (type != null)
            return type.getRequirements();
        else return null;
    }

    private static List<AddressAfterCreating> toAddressList(List<AddressBeforeCreating> beforeCreatingList) {
        List<AddressAfterCreating> addressAfterCreatingList = new ArrayList<>();
        for (AddressBeforeCreating address : beforeCreatingList) {
            addressAfterCreatingList.add(new AddressAfterCreating(address));
        }
        return addressAfterCreatingList;
    }

    /**
     * Returns null when there is no check result or the repository is not paused. Gson leaves null
     * fields out by default, so the request then carries no stops. An empty slot list gives an
     * empty list.
     */
    private static List<BundleStop> buildBundleStops() {
        ArrayList<BundleStop> bundleStops = new ArrayList<>();
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        CheckOrderResult checkOrderResult = repository.getCurrentOrderInfo();

        if(checkOrderResult == null || !repository.isPaused())
            return null;

        List<VehicleSlot> crewSlots = checkOrderResult.getSlots();

        if(crewSlots.isEmpty())
            return new ArrayList<>();

        TimeZoneInfo tzInfo = TimeZoneProvider.getInstance().createCurrentTimeZone();

        if (tzInfo == null)
            throw new IllegalStateException("required parameter not exists");

        for(VehicleSlot slot : crewSlots) {
            // Slots with no crew type are skipped. A missing start or end date stays null in the
            // stop.
            if(slot == null || slot.crewType == null)
                continue;

            int crewTypeId = slot.crewType.getId().intValue();

            String dateStart = (slot.startDate != null) ? DateUtils.formatIso8601(slot.startDate, tzInfo) : null;
            String dateEnd = (slot.endDate != null) ? DateUtils.formatIso8601(slot.endDate, tzInfo) : null;

            bundleStops.add(new BundleStop(crewTypeId, dateStart, dateEnd));
        }

        return bundleStops;
    }
}
