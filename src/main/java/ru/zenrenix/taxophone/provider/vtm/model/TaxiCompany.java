/*
 * Gson model of one taxi company: its names, tm_key, icon base path, four update timestamps and
 * the geo objects it serves, plus a selected flag set on the client. equals identifies companies
 * by tm_key, and getIconUrl builds the icon address from the base path.
 */
package ru.zenrenix.taxophone.provider.vtm.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Тип: публичный
 * Описание: класс, содержащий в себе данные о таксопарке
 */
@SuppressWarnings("FieldCanBeLocal")
public class TaxiCompany {

    @SerializedName("company_name")
    String companyName;

    @SerializedName("title")
    String title;

    @SerializedName("icons_path")
    String iconsPath;

    @SerializedName("tm_key")
    String tmKey;

    /**
     * Like the other timestamps, this stays 0 when its key is absent from the JSON.
     */
    @SerializedName("options_timestamp")
    long optionsTimestamp;

    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;

    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;

    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName("geo_objects")
    ArrayList<GeoObject> geoObjects;

    boolean selected;


    public TaxiCompany() {
        // empty constructor
    }

    @SuppressWarnings("unused")
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTitle() {
        return title;
    }

    public String getTmKey() {
        return tmKey;
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    @Override
    public boolean equals(Object obj) {
        // Two companies are equal when their tm_key strings match. Any other argument falls back
        // to Object.equals, which is identity.
        return obj instanceof TaxiCompany ? getTmKey().equals(((TaxiCompany) obj).getTmKey()) :
                super.equals(obj);
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public ArrayList<GeoObject> getGeoObjects() {
        return geoObjects;
    }

    public String getIconUrl() {
        // Appends the file name directly to iconsPath with no separator, so iconsPath must end
        // with a slash. For example, "icons/" gives "icons/192x192.png".
        return iconsPath + "192x192.png";
    }
}
