/*
 * Turns a CheckOrderResponse into working state for ordering: availability, nearest available
 * time, priority, duration, start time and a list of VehicleSlot built from the offered vehicles.
 * Building the slots asks ClientTypeManager for the current client and OrderBundleUtils for each
 * crew type, and parses the slot times with DateUtils. OrderBundleDraft later reads the priority
 * and the slots to assemble the bundle body. Setters let callers replace the slots and the
 * availability. Once the nearest time is cleared, both parsing getters for it throw.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.requests.OrderBundleUtils;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class CheckOrderResult {

    private List<VehicleSlot> slots = new ArrayList<>();

    private boolean available;

    private int priority;

    private int duration;

    private String startTime;

    private String nearestAvailableTime;

    private boolean canUseManualSelectMode;

    /**
     * With a null response every field keeps its default: not available, no slots, zero priority
     * and duration, and manual selection off, unlike the response's own default of true.
     */
    public CheckOrderResult(CheckOrderResponse response) {
        if (response != null) {
            this.available = response.isSuccess();
            this.nearestAvailableTime = response.getNearestAvailableTime();
            this.priority = response.getPriority();
            this.duration = response.getDuration();
            this.startTime = response.getStartTime();
            this.canUseManualSelectMode = response.isManualSelectModeAllowed();
            List<VehicleInfo> vehicles = response.getVehicles();
            if (vehicles != null && vehicles.size() > 0) {
                // Passing false means the crew-type filter inside collectSlots never skips a
                // vehicle.
                collectSlots(vehicles, false);
            }
        }
    }

    /**
     * Appends one slot per non-null vehicle whose crew type is known locally. Vehicles whose crew
     * type lookup returns null are dropped. With no current client it returns before adding
     * anything.
     */
    private void collectSlots(List<VehicleInfo> vehicles, boolean ignoreSelected) {
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return;
        }

        boolean canCrewSendOrder = clientInfo.canCrewSendOrder();
        List<Integer> clientCrewTypes = null;
        boolean hasAvailableOrderTypes = false;

        if (canCrewSendOrder) {
            // Wraps the client's allowed crew type ids read-only. The list is consulted for
            // filtering only when the client may send orders and the list is non-empty.
            clientCrewTypes = Collections.unmodifiableList(clientInfo.getAllowedCrewTypeIds());
            hasAvailableOrderTypes = clientCrewTypes != null && !clientCrewTypes.isEmpty();
        }

        for (VehicleInfo vehicleInfo : vehicles) {
            if (vehicleInfo == null) continue;

            final int crewTypeId = vehicleInfo.getCrewTypeId();
            // A vehicle is skipped only when the client has allowed crew types, this type is not
            // among them, and ignoreSelected is true.
            if (hasAvailableOrderTypes && !clientCrewTypes.contains(crewTypeId) && ignoreSelected) {
                continue;
            }

            final boolean selected = vehicleInfo.isSelected();
            CrewType crewType = OrderBundleUtils.findCrewType(crewTypeId);
            Crew crewInfo = new Crew(vehicleInfo);

            Date startTime = null;
            // Start and end stay null when the vehicle gives no time; VehicleSlot equality treats
            // two null dates as equal.
            if (vehicleInfo.getStartTime() != null) {
                startTime = DateUtils.parseIsoToCalendar(vehicleInfo.getStartTime()).getTime();
            }

            Date endTime = null;
            if (vehicleInfo.getEndTime() != null) {
                endTime = DateUtils.parseIsoToCalendar(vehicleInfo.getEndTime()).getTime();
            }

            // Checked last, so a vehicle with an unknown crew type is still parsed but never
            // becomes a slot.
            if (crewType != null) {
                slots.add(new VehicleSlot(crewType, crewInfo, startTime, endTime, selected));
            }
        }
    }

    /**
     * Gets the nearest available {@link Calendar}
     *
     * @throws IllegalArgumentException if nearest available time is null or empty
     */
    public Calendar getNearestAvailableCalendar() throws IllegalArgumentException {
        // The emptiness check covers both null and "", so this also throws after
        // clearNearestAvailableTime.
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils.parseIsoToCalendar(nearestAvailableTime);
    }

    public void setSlots(List<VehicleSlot> slots) {
        this.slots = slots;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Reads only the UTC offset of the nearest available time string, with the same emptiness
     * check as getNearestAvailableCalendar.
     */
    public TimeZoneInfo getNearestAvailableTimeZone() throws IllegalArgumentException {
        if (TextUtils.isEmpty(this.nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils.parseIsoOffset(this.nearestAvailableTime);
    }

    public boolean isAvailable() {
        return available;
    }

    public String getNearestAvailableTimeString() {
        return nearestAvailableTime;
    }

    /**
     * True when the bundle is not available for the requested time, so the user has to change the
     * request (e.g. take the nearest available time) before the order can be created.
     */
    public boolean isRequestRequired() {
        return !available;
    }

    public List<VehicleSlot> getSlots() {
        // Replaces a null list passed to setSlots with an empty one, so callers such as
        // OrderBundleDraft can call isEmpty without a null check.
        if (slots == null) {
            slots = new ArrayList<>();
        }
        return slots;
    }

    public void clearNearestAvailableTime() {
        // Sets an empty string rather than null. After this, getNearestAvailableTimeString returns
        // "" while the parsing getters throw.
        this.nearestAvailableTime = "";
    }

    public int getPriority() {
        return priority;
    }

    public int getDuration() {
        return duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isManualSelectModeAllowed() {
        return canUseManualSelectMode;
    }
}
