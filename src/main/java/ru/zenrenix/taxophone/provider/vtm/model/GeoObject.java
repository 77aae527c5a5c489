/*
 * Holds one geo object read from the server's JSON by Gson, together with state kept on the
 * client: its source, the company that owns it, and enabled and favorite flags. Identity is split
 * in two. isSameAs compares the numeric id, while equals compares names, so two objects with
 * different ids but the same name count as equal. The nested GeoPoint stores a coordinate pair
 * with an accuracy and can turn it into an Android Location.
 */
package ru.zenrenix.taxophone.provider.vtm.model;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.util.location.source.ProviderSource;

/**
 * Тип: публичный
 * Описание: класс, содержащий в себе данные о геообъекте
 */
@SuppressWarnings("WeakerAccess")
public class GeoObject {

    /**
     * Only id has an explicit JSON key here; the other fields carry no annotation.
     */
    @SerializedName("id")
    private int id;

    private String name;

    private ProviderSource source;

    private GeoPoint geoPoint;

    private TaxiCompany company;

    private Credentials credentials;

    private boolean enabled;

    private boolean favorite;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(ProviderSource source) {
        this.source = source;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Compares ids only, unlike equals, and gives false for a null argument.
     */
    public boolean isSameAs(GeoObject object) {
        return object != null && this.id == object.id;
    }

    public String getName() {
        return name;
    }

    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public ProviderSource getSource() {
        return source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two null names as equal, so two objects whose names are both
        // null are equal here.
        return obj instanceof GeoObject && TextUtils.equals(this.name, ((GeoObject) obj).getName());
    }

    public TaxiCompany getCompany() {
        return company;
    }

    /**
     * Set by CityProvider to the company whose geo_objects list holds this object.
     */
    public void setCompany(TaxiCompany company) {
        this.company = company;
    }

    /**
     * Null when the server sent none.
     */
    public Credentials getCredentials() {
        return credentials;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public String toString() {
        // The text form is the name alone, so it is null when no name was set.
        return name;
    }

    /**
     * Тип: публичный
     * Описание: класс, содержащий в себе данные о координатах,
     * а также о точности этих данных
     */
    public static class GeoPoint {

        private double latitude;
        private double longitude;

        private int accuracy;

        public GeoPoint(double latitude, double longitude, int accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        /**
         * A point without accuracy (0), as search results give it.
         */
        public GeoPoint(double latitude, double longitude) {
            this(latitude, longitude, 0);
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Location toLocation() {
            // The provider label is a fixed string. Only latitude and longitude are copied, so
            // accuracy does not reach the Location.
            Location location = new Location("dumb provider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            return location;
        }


        public int getAccuracy() {
            return accuracy;
        }

        public boolean isValid() {
            // The point counts as invalid when either coordinate is exactly 0. For example,
            // (55.75, 0.0) gives false. Credentials.isValid relies on this check.
            return latitude != 0 && longitude != 0;
        }

    }

}
