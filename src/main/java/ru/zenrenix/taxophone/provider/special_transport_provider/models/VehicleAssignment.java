package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Adds the car, driver and crew ids to the crew type and time window inherited from BundleStop.
 */
public class VehicleAssignment extends BundleStop {

    @SerializedName("car_id")
    public long carId;

    @SerializedName("driver_id")
    public int driverId;

    @SerializedName("crew_id")
    public int crewId;

    /**
     * @param crewTypeId identifier of the crew type
     * @param startDate  start date (can be null)
     * @param endDate    end date (can be null)
     * @param carId      identifier of the car
     * @param driverId   identifier of the driver
     * @param crewId     identifier of the crew
     */
    public VehicleAssignment(int crewTypeId, String startDate, String endDate, long carId, int driverId, int crewId) {
        super(crewTypeId, startDate, endDate);
        this.carId = carId;
        this.driverId = driverId;
        this.crewId = crewId;
    }
}
