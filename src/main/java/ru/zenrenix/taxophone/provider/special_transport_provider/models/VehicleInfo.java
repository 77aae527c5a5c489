/*
 * A read-only Gson model: fields are filled from JSON by their SerializedName keys and exposed
 * only through getters, with no setters. Keys the server leaves out keep the field defaults: ids
 * are 0, selected is false and text is null. Callers therefore read 0 and null as "not given".
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * One vehicle offered by an availability check ("vehicles" of CheckOrderResponse): its crew type,
 * whether the server pre-selected it, its time window (ISO-8601, may be absent) and the car, driver
 * and crew behind it.
 */
public class VehicleInfo {

    /**
     * Same crew_group_id key as BundleStop.crewTypeId.
     */
    @SerializedName("crew_group_id")
    private int crewTypeId;

    /**
     * False both when the server sends false and when the key is missing.
     */
    @SerializedName("selected")
    private boolean selected;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("finish_time_iso8601")
    private String endTime;

    @SerializedName("car_id")
    private int carId;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("driver_name")
    private String driverName;

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Null when the server sends no start time; getEndTime follows the same rule.
     */
    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getCarId() {
        return carId;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getCrewId() {
        return crewId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getDriverName() {
        return driverName;
    }
}
