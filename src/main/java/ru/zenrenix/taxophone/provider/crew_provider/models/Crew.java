/*
 * Plain data holder that Gson fills from the server's crew fields. The transient photo fields are
 * set later by the loaders, and the track list is read and worked through as a queue by the map
 * code. Identity is the crew id alone, so lists and sets treat two snapshots of the same crew as
 * one, whatever their positions, statuses or tracks. The copy constructor gives the copy its own
 * track queue; the requirement and attribute lists stay shared.
 */
package ru.zenrenix.taxophone.provider.crew_provider.models;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.VehicleInfo;
import ru.zenrenix.taxophone.util.DrawableUtils;

/**
 * A crew: car and driver, with its position and track. Parsed from the server's crew objects
 * ("crew_info" of an order, the crews near the pickup). Two crews are equal when their ids are.
 */
public class Crew {

    /**
     * Returned by getFavouriteKind when the kind is absent or empty.
     */
    public static final String FAVOURITE_KIND_USUAL = "usual";

    /**
     * 0 when the answer lacks crew_id, since Gson leaves an absent int at its default.
     */
    @SerializedName("crew_id")
    private int id;

    /**
     * The crew's call sign; may be null.
     */
    @SerializedName("code")
    private String code;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("car_id")
    private int carId;

    /**
     * The server's crew group is stored here as the crew type; setCrewGroup writes the same field.
     */
    @SerializedName("crew_group_id")
    private int crewTypeId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_phone")
    private String driverPhone;

    @SerializedName("photo_url")
    private String photoUrl;

    @SerializedName("status")
    private String status;

    /**
     * A 0 in either coordinate makes isTrackingEnabled false.
     */
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /**
     * Metres to the pickup point.
     */
    @SerializedName("distance")
    private double distance;

    /**
     * Gson leaves 0 when the field is absent, which getRating documents as no rating.
     */
    @SerializedName("rating")
    private double rating;

    /**
     * "usual", "favourite" or "black": how the client marked the driver.
     */
    @SerializedName("favourite_kind")
    private String favouriteKind;

    /**
     * The crew's recent positions, oldest first.
     */
    @SerializedName("track")
    private LinkedList<TrackPoint> trackPoints;

    @SerializedName("requirements_id")
    private long requirementsId;

    @SerializedName("requirements")
    private List<Requirement> requirements;

    @SerializedName("attributes_id")
    private long attributesId;

    @SerializedName("attributes")
    private List<OrderAttribute> attributes;

    /**
     * The driver's photo as Base64, or "No photo" once it is known that there is none; null until
     * loaded.
     */
    private transient String photo;

    /**
     * The car's photo as Base64; null until loaded.
     */
    private transient String carPhoto;

    /**
     * Used by Gson; every field keeps its Java default until the parser sets it.
     */
    public Crew() {
    }

    /**
     * A copy with its own track queue.
     */
    public Crew(Crew other) {
        this.id = other.id;
        this.code = other.code;
        this.driverId = other.driverId;
        this.carId = other.carId;
        this.crewTypeId = other.crewTypeId;
        this.carMark = other.carMark;
        this.carModel = other.carModel;
        this.carColor = other.carColor;
        this.carNumber = other.carNumber;
        this.driverName = other.driverName;
        this.driverPhone = other.driverPhone;
        this.photoUrl = other.photoUrl;
        this.status = other.status;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.distance = other.distance;
        this.rating = other.rating;
        this.favouriteKind = other.favouriteKind;
        // Only the track gets a new list, so taking points from one crew's queue leaves the
        // other's intact; requirements and attributes below stay shared with the source.
        this.trackPoints = other.trackPoints != null ? new LinkedList<>(other.trackPoints) : null;
        this.requirementsId = other.requirementsId;
        this.requirements = other.requirements;
        this.attributesId = other.attributesId;
        this.attributes = other.attributes;
        this.photo = other.photo;
        this.carPhoto = other.carPhoto;
    }

    /**
     * A crew offered for a special transport bundle.
     */
    public Crew(VehicleInfo vehicle) {
        // Only the ids, car fields and driver name are taken. The rest keep their defaults, so
        // status is null, isActive is false and the position reads as unknown.
        this.id = vehicle.getCrewId();
        this.carId = vehicle.getCarId();
        this.driverId = vehicle.getDriverId();
        this.crewTypeId = vehicle.getCrewTypeId();
        this.carMark = vehicle.getCarMark();
        this.carModel = vehicle.getCarModel();
        this.carNumber = vehicle.getCarNumber();
        this.driverName = vehicle.getDriverName();
    }

    /**
     * The driver placeholder shown when photos are off or not loaded.
     */
    public static Drawable getDefaultPhoto() {
        return DrawableUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color);
    }

    /**
     * The crew type's map icon, shown when the type has no picture of its own.
     */
    public static Drawable getDefaultIcon(CrewType crewType) {
        // A null type falls back to passing 1 to CrewType.getDrawable.
        return CrewType.getDrawable(crewType != null ? crewType.getCrewMapIcon() : 1);
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getCarId() {
        return carId;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * Sets the crew type (crew group) id.
     */
    public void setCrewGroup(int crewGroupId) {
        this.crewTypeId = crewGroupId;
    }

    public long getRequirementsId() {
        return requirementsId;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public long getAttributesId() {
        return attributesId;
    }

    public List<OrderAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<OrderAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * "free", "on_order", "on_break"...; may be null.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * At work: free or on an order.
     */
    public boolean isActive() {
        // The constants are compared first, so a null status is simply not active.
        return "free".equals(status) || "on_order".equals(status);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * 0 when the driver has no rating.
     */
    public double getRating() {
        return rating;
    }

    /**
     * The track can be followed only when the crew's position is known.
     */
    public boolean isTrackingEnabled() {
        return latitude != 0 && longitude != 0;
    }

    /**
     * The crew's track; never null. The same list serves as a queue for the map animation.
     */
    public LinkedList<TrackPoint> getTrackPoints() {
        if (trackPoints == null) {
            // Created lazily and kept, so callers can add to the returned list and the change
            // stays on the crew.
            trackPoints = new LinkedList<>();
        }
        return trackPoints;
    }

    /**
     * A LinkedList is kept as given; any other queue is copied into one.
     */
    public void setTrackPoints(Queue<TrackPoint> trackPoints) {
        if (trackPoints == null || trackPoints instanceof LinkedList) {
            // A given LinkedList is kept by reference, so later changes by the caller show up in
            // this crew's track. Null is stored too, and getTrackPoints later replaces it with an
            // empty list.
            this.trackPoints = (LinkedList<TrackPoint>) trackPoints;
        } else {
            this.trackPoints = new LinkedList<>(trackPoints);
        }
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * The driver's name split at spaces (e.g. surname, name, patronymic); null when there is no
     * name.
     */
    public String[] getNameParts() {
        // The trim check catches names made only of spaces, which TextUtils.isEmpty lets through.
        if (TextUtils.isEmpty(driverName) || driverName.trim().isEmpty()) {
            return null;
        }
        // Splitting on runs of whitespace after trimming gives no empty parts: "  A  B " becomes
        // ["A", "B"].
        return driverName.trim().split("\\s+");
    }

    /**
     * Mark and model, colour, number, e.g. "Kia Rio, white, A101AA77"; the parts that are known.
     */
    public String getCarDescription() {
        List<String> parts = new ArrayList<>();
        // join leaves out a missing half without a stray space; mark "Kia" with no model gives
        // "Kia".
        String car = join(" ", carMark, carModel);
        if (!car.isEmpty()) {
            parts.add(car);
        }
        if (!TextUtils.isEmpty(carColor)) {
            parts.add(carColor);
        }
        if (!TextUtils.isEmpty(carNumber)) {
            parts.add(carNumber);
        }
        // With nothing known the result is the empty string, never null.
        return TextUtils.join(", ", parts);
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    /**
     * "usual" when the client has not marked the driver.
     */
    public String getFavouriteKind() {
        // Both null and "" read as usual, so filters comparing kinds never meet null.
        return TextUtils.isEmpty(favouriteKind) ? FAVOURITE_KIND_USUAL : favouriteKind;
    }

    /**
     * Sets the favourite kind: "usual", "favourite" or "black".
     */
    public void setCrewType(String favouriteKind) {
        // The value is stored as given; an empty one still reads as usual through
        // getFavouriteKind.
        this.favouriteKind = favouriteKind;
    }

    private static String join(String separator, String first, String second) {
        if (TextUtils.isEmpty(first)) {
            // Returns "" rather than null when both halves are empty, which getCarDescription
            // relies on when it calls isEmpty.
            return TextUtils.isEmpty(second) ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so an OrderCrew compares equal to a plain Crew with the same
        // id.
        return obj instanceof Crew && ((Crew) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes.
        return id;
    }
}
