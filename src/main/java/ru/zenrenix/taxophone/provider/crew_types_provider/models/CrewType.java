/*
 * Holds one crew type as mapped by Gson from the server's JSON, along with static bitmap caches
 * for the map icons of all types. The static initializer decodes every icon once, through the
 * application context's resources, on the first use of the class, and the static getters then read
 * those arrays by map icon code. The type checks (partner, delivery, super group and so on) all
 * derive from crewGroupProperties, and the cost and editing rules are built on those checks.
 * Equality and hashing rest on id alone. The geo object id is kept as raw JSON and parsed on each
 * call.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.util.DrawableUtils;

public class CrewType {
    /**
     * Slot n holds the plain decoded bitmap for map icon code n + 1, so codes 1..11 fill slots
     * 0..10.
     */
    private static final Bitmap[] mapIcons = new Bitmap[11];
    /**
     * These are the 3D variants, passed through DrawableUtils.transform and filled for slots 0..10
     * by load3dIcons. A slot stays null when its resource fails to decode.
     */
    private static final Bitmap[] icons3d = new Bitmap[12];

    @SerializedName("index")
    private int index;
    @SerializedName("id")
    Integer id;
    @SerializedName("name")
    private String name = "";
    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties;
    @SerializedName("crew_map_icon")
    private int crewMapIcon;
    @SerializedName("special_transport")
    private boolean specialTransport;
    @SerializedName("min_cost_for_km_text_format")
    private String minCostForKmTextFormat = "";
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("cars")
    private String cars = "";
    @SerializedName("crew_group_type")
    private String crewGroupType = "";
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    @SerializedName("geo_object_id")
    private JsonElement geoObjectId;
    @SerializedName("img_path")
    private String imgPath = "";
    @SerializedName("super_group_name")
    private String superGroupName;
    @SerializedName("partner_info")
    private String partnerInfo;
    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;
    @SerializedName("link_to_partner_frame")
    private String linkToPartnerFrame;
    /**
     * For a sub group of a super group: the id the super group is shown under.
     */
    @SerializedName("parent_group_id")
    private Integer parentGroupId;
    /**
     * Set only on entries built by the app (special transport, super group); otherwise the crew
     * group id is the id.
     */
    private Integer crewGroupId;
    /**
     * Position in the server's list, set when a result is stored; the sort order of NORMAL types.
     */
    private int order;

    /**
     * Keeps the constants from being removed or renamed by code shrinking, so that Gson can still
     * match them to their SerializedName values.
     */
    @Keep
    public enum CrewGroupProperties {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("delivery")
        DELIVERY,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER,
        @SerializedName("super_group")
        SUPER_GROUP,
        /**
         * Has no SerializedName, so Gson matches it only by its constant name; app code can set it
         * through setCrewGroupProperties.
         */
        SPECIAL_TRANSPORT,
        @SerializedName("hide")
        HIDE
    }

    public CrewType() {
    }

    static {
        // Runs once at class initialization, so every getter below sees arrays that are already
        // filled, and all instances share the same bitmaps.
        loadMapIcons();
        load3dIcons();
    }

    public static Bitmap getIcon(int crewMapIcon) {
        // Has no bounds check: code 1 reads slot 0, and a code outside 1..11 throws
        // ArrayIndexOutOfBoundsException. getDrawable clamps the code before calling.
        return mapIcons[crewMapIcon - 1];
    }

    public static Bitmap get3dIcon(int crewMapIcon) {
        // Shifts the code to a zero-based slot; codes outside 1..12 fall back to slot 0. For
        // example, 0 becomes -1 and 15 becomes 14, and both return icons3d[0].
        crewMapIcon -= 1;
        if (crewMapIcon >= 0 && crewMapIcon < 12) {
            return icons3d[crewMapIcon];
        }

        return icons3d[0];
    }

    /**
     * The drawable resource of a map icon code (1..11); any other code gives the first icon.
     */
    public static int getMarkerIconRes(int crewMapIcon) {
        switch (crewMapIcon) {
            case 2: return R.drawable.ic_comfort_crew;
            case 3: return R.drawable.ic_business_crew;
            case 4: return R.drawable.ic_cargo_crew;
            case 5: return R.drawable.ic_minivan_crew;
            case 6: return R.drawable.ic_evacuator_crew;
            case 7: return R.drawable.ic_special_1;
            case 8: return R.drawable.ic_special_2;
            case 9: return R.drawable.ic_special_3;
            case 10: return R.drawable.ic_special_4;
            case 11: return R.drawable.ic_special_5;
            default: return R.drawable.ic_economy_crew;
        }
    }

    public static Drawable getDrawable(int crewMapIcon) {
        // Any code outside 1..11 becomes 1, which keeps getIcon inside the array; for example, 0
        // and 20 both give the first icon.
        if (crewMapIcon < 1 || crewMapIcon > 11) {
            crewMapIcon = 1;
        }
        // Builds a new BitmapDrawable on each call from a transformed copy of the cached bitmap.
        return new BitmapDrawable(TaxophoneApplication.getAppContext().getResources(), DrawableUtils.transform(getIcon(crewMapIcon)));
    }

    private static void loadMapIcons() {
        Resources resources = TaxophoneApplication.getAppContext().getResources();

        // The slot order must match the code order of getMarkerIconRes: code 2 maps to
        // ic_comfort_crew there and to slot 1 here.
        mapIcons[0] = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew);
        mapIcons[1] = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew);
        mapIcons[2] = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew);
        mapIcons[3] = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew);
        mapIcons[4] = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew);
        mapIcons[5] = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew);
        mapIcons[6] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_1);
        mapIcons[7] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_2);
        mapIcons[8] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_3);
        mapIcons[9] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_4);
        mapIcons[10] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_5);
    }

    private static void load3dIcons() {
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        Bitmap icon;

        // BitmapFactory.decodeResource returns null when it cannot decode, so the check leaves the
        // slot null instead of passing null to transform.
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew_3d)) != null) {
            icons3d[0] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew_3d)) != null) {
            icons3d[1] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew_3d)) != null) {
            icons3d[2] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew_3d)) != null) {
            icons3d[3] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew_3d)) != null) {
            icons3d[4] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew_3d)) != null) {
            icons3d[5] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_1_3d)) != null) {
            icons3d[6] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_2_3d)) != null) {
            icons3d[7] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_3_3d)) != null) {
            icons3d[8] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_4_3d)) != null) {
            icons3d[9] = DrawableUtils.transform(icon);
        }
        if ((icon = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_5_3d)) != null) {
            icons3d[10] = DrawableUtils.transform(icon);
        }
    }

    public Integer getId() {
        return id;
    }

    public void setCrewMapIcon(int crewMapIcon) {
        // Codes 1..7 are stored as given and any other value as 1, so 0 or 8 become 1. Gson fills
        // the field directly, so this range applies only to values set through this method.
        if (crewMapIcon < 1 || crewMapIcon > 7) {
            this.crewMapIcon = 1;
        } else {
            this.crewMapIcon = crewMapIcon;
        }
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public String getName() {
        return name;
    }

    /**
     * The crew group id: the id, unless the app set another one for its own entries.
     */
    public Integer getCrewGroupId() {
        return crewGroupId != null ? crewGroupId : id;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * Null unless the type is a sub group of a super group.
     */
    public Integer getParentGroupId() {
        return parentGroupId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSpecialTransport(boolean specialTransport) {
        this.specialTransport = specialTransport;
    }

    public double getMinCost() {
        return minCost;
    }

    /**
     * A partner's price is the partner's, so the app shows none.
     */
    public boolean isCostHidden() {
        return isPartner();
    }

    /**
     * A super group has no price of its own; it depends on the type picked inside it.
     */
    public boolean isCostUnknown() {
        return isSuperGroup();
    }

    /**
     * The cost can be estimated before ordering unless it is hidden.
     */
    public boolean isPreliminaryCostEnabled() {
        return !isCostHidden();
    }

    /**
     * Hired by the hour ("crew_group_type": "hourly"), so no destination is needed.
     */
    public boolean isHourly() {
        return "hourly".equals(crewGroupType);
    }

    /**
     * The stops of a created order may be changed: not for partners, deliveries or special
     * transport.
     */
    public boolean isRouteEditable() {
        return !isPartnerOrDelivery() && !isSpecialTransport();
    }

    /**
     * The destination of a created order may be changed: not for partners or special transport.
     */
    public boolean isDestinationEditable() {
        return !isPartner() && !isSpecialTransport();
    }

    public String getMinCostForKmTextFormat() {
        return minCostForKmTextFormat;
    }

    public String getCars() {
        return cars;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        CrewType crewType = (CrewType) obj;
        // Only id is compared, so two types with the same id but different names are equal.
        return id.equals(crewType.id);
    }

    public String getImgPath() {
        return imgPath;
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public List<Integer> getGeoObjectIds() {
        // When the id is absent, returns a new, modifiable empty list.
        if (geoObjectId == null)
            return new ArrayList<>();
        try {
            Gson gson = new Gson();

            // Parses a JSON array, so [5,7] gives [5, 7]. Arrays.asList returns a fixed-size list,
            // so callers cannot add to it or remove from it.
            return Arrays.asList(gson.fromJson(geoObjectId,Integer[].class));
        } catch (JsonSyntaxException e) {
            // A parse failure reported as JsonSyntaxException is logged, and the method then
            // returns an empty list instead of throwing.
            Logger.getInstance().logException(e);
            return new ArrayList<>();
        }
    }

    @Override
    public int hashCode() {
        // Unboxes id, which matches equals: equal types share a hash.
        return id;
    }

    public int getGeoObjectId() {
        // An absent id reads as 0, the same value returned after a parse failure.
        if (geoObjectId == null)
            return 0;
        try {
            Gson gson = new Gson();
            // Reads a single number, so 42 gives 42.
            return gson.fromJson(geoObjectId, Integer.class);

        } catch (JsonSyntaxException e) {
            Logger.getInstance().logException(e);
            return 0;
        }
    }

    public int getCrewMapIcon() {
        // A JSON object without crew_map_icon leaves the int at 0, which reads as 1 here; any
        // other stored value is returned unchanged.
        return crewMapIcon == 0 ? 1 : crewMapIcon;
    }

    public boolean isSpecialTransport() {
        // Either the flag or an id of -100 marks special transport; id is unboxed for the
        // comparison.
        return specialTransport || id == -100;
    }

    public CrewGroupProperties getCrewGroupProperties() {
        // A missing value reads as NORMAL here, but isNormal checks the raw field, so a type with
        // no properties gets NORMAL from this getter and false from isNormal.
        return crewGroupProperties != null ? crewGroupProperties : CrewGroupProperties.NORMAL;
    }

    public String getSuperGroupName() {
        return superGroupName;
    }

    public boolean isSuperGroup() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public boolean isDelivery() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.DELIVERY;
    }

    public boolean isPartner() {
        return crewGroupProperties != null &&
                (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER || crewGroupProperties == CrewGroupProperties.PARTNER);
    }

    public boolean isHidden() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.HIDE;
    }

    @Override
    public String toString() {
        // Prints the raw field, which can be 0, unlike getCrewMapIcon.
        return id + " " + name + " " + crewMapIcon;
    }

    public boolean isNormal() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.NORMAL;
    }

    public boolean isPartnerOrDelivery() {
        // Equals isPartner() || isDelivery(); isRouteEditable relies on this wider set.
        return crewGroupProperties != null &&
                (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER
                        || crewGroupProperties == CrewGroupProperties.PARTNER
                        || crewGroupProperties == CrewGroupProperties.DELIVERY);
    }

    public int getIndex() {
        return index;
    }
}
