/*
 * Gson model of the reply to an availability check for an order bundle. It holds a success flag,
 * the offered vehicles, the nearest free time, priority, duration, start time as ISO 8601 strings,
 * and whether manual selection is allowed. CheckOrderResult reads the vehicles and nearest time
 * through the package-private getters.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CheckOrderResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("vehicles")
    private List<VehicleInfo> vehicles = new ArrayList<>();

    @SerializedName("nearest_available_time_iso8601")
    private String nearestAvailableTime;

    @SerializedName("priority")
    private int priority;

    @SerializedName("duration")
    private int duration;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode = true;

    public boolean isSuccess() {
        return success;
    }

    List<VehicleInfo> getVehicles() {
        return vehicles;
    }

    String getNearestAvailableTime() {
        return nearestAvailableTime;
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
