/*
 * Carries the details of the crew assigned to an order: car, driver, position and rating. Gson
 * fills every field from the JSON keys named in the annotations. Only the crew and driver ids can
 * also be set in code. The platform crew id getter turns a missing value into an empty string.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.annotations.SerializedName;

public class CrewInfo {
    @SerializedName("crew_id")
    private long crewId;// индекс экипажа

    @SerializedName("car_mark")
    private String carMark;// марка автомобиля

    @SerializedName("car_model")
    private String carModel;// модель автомобиля

    @SerializedName("car_color")
    private String carColor;// цвет автомобиля

    @SerializedName("car_number")
    private String carNumber;// номер а/м

    @SerializedName("driver_name")
    private String driverName;// имя водителя

    @SerializedName("driver_phone")
    private String driverPhone;// телефон водителя

    @SerializedName("lat")
    private double lat;// координаты а/м

    @SerializedName("lon")
    private double lon;

    @SerializedName("favourite_kind")
    private String favouriteKind;

    @SerializedName("rating")
    private float rating;//рейтинг водителя

    /**
     * The annotation value is wrapped in extra parentheses, which Java accepts. It still maps to
     * the plain "platform_crew_id" key.
     */
    @SerializedName(("platform_crew_id"))
    private String platformCrewId;

    @SerializedName("driver_id")
    private int driverId;

    public String getFavouriteKind() {
        return favouriteKind;
    }

    /**
     * Only this id and the crew id have setters. Every other field can be filled only by Gson's
     * reflection.
     */
    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setCrewId(long crewId) {
        this.crewId = crewId;
    }

    public float getRating() {
        return rating;
    }

    public long getCrewId() {
        return crewId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Never returns null: when the key was absent from the JSON, callers get "" and can compare or
     * concatenate without a null check.
     */
    public String getPlatformCrewId() {
        return platformCrewId != null ? platformCrewId : "";
    }

    public int getDriverId() {
        return driverId;
    }


}
