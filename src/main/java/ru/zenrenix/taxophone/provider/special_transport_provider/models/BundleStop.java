/*
 * A Gson request item whose public fields are set by the constructor. The SerializedName keys fix
 * the JSON the server receives: renaming a Java field leaves that JSON unchanged, while editing a
 * key changes it.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * One requested vehicle of a bundle: its crew type and optional time window (ISO-8601 strings).
 * Sent in the "vehicles" list of an availability check; VehicleAssignment adds the chosen car,
 * driver and crew.
 */
public class BundleStop {

    @SerializedName("crew_group_id")
    public int crewTypeId;

    @SerializedName("start_time_iso8601")
    public String startDate;

    @SerializedName("finish_time_iso8601")
    public String endDate;

    /**
     * @param crewTypeId identifier of the crew type
     * @param startDate  start date (can be null)
     * @param endDate    end date (can be null)
     */
    public BundleStop(int crewTypeId, String startDate, String endDate) {
        this.crewTypeId = crewTypeId;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
