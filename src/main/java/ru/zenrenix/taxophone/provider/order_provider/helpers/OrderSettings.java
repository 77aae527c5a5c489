/*
 * Gives read-only access to order-related settings held in the PreferenceStore singleton. Every
 * method reads the store again on each call, so nothing is cached here and results follow any
 * later change to stored values. Most methods return a stored flag as it is. A few invert a flag,
 * compare an int mode with a fixed value, or replace out-of-range numbers with a floor or a
 * default.
 */
package ru.zenrenix.taxophone.provider.order_provider.helpers;

import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

public class OrderSettings {
    public static boolean isDisplayTimeOnFeedMarker() {
        return PreferenceStore.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isOrderFriendDisabled() {
        return PreferenceStore.getInstance().getBoolean("disable_order_friend");
    }

    /**
     * The stored key disables the cost display, so this returns true unless that flag is set.
     */
    public static boolean isTripCostShownOnCompletion() {
        return !PreferenceStore.getInstance().getBoolean("disable_trip_cost_on_completion_screen");
    }

    public static boolean isChooseCrewOnMainScreen() {
        return PreferenceStore.getInstance().getBoolean("display_choose_crew_on_main_screen");
    }

    public static boolean isUpdateOrderEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_update_order");
    }

    /**
     * Modes 0 and 1 each match one of the two app-mode checks; any other stored value makes both
     * checks return false.
     */
    public static boolean isAppModeDefault() {
        return PreferenceStore.getInstance().getInt("app_mode") == 0;
    }

    public static boolean isAppModeAlternate() {
        return PreferenceStore.getInstance().getInt("app_mode") == 1;
    }

    public static boolean isPrevDisplayEnabled() {
        return PreferenceStore.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean isCalcOrderCostEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isEstimateFinal() {
        return PreferenceStore.getInstance().getBoolean("estimate_is_final");
    }

    /**
     * A stored 0 is treated as unset and becomes 30, while negative values pass through unchanged:
     * 0 gives 30, 14 gives 14 and -3 gives -3.
     */
    public static int getPriorOrderDaysBeforeLimit() {
        int result = PreferenceStore.getInstance().getInt("prior_order_days_before_limit");
        if (result == 0) {
            result = 30;
        }
        return result;
    }

    public static boolean isPriorOrdersEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isOrderCommentEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_order_comment");
    }

    public static boolean isStopsEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_stops");
    }

    public static boolean isDestinationEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_destination");
    }

    public static boolean isDestinationRequired() {
        return PreferenceStore.getInstance().getBoolean("destination_required");
    }

    /**
     * entrance_field is one int read by three methods: any nonzero value means the field exists,
     * and the two mode checks test for exactly 1 and 2. A value such as 3 makes this return true
     * while both mode checks return false.
     */
    public static boolean hasEntranceField() {
        return PreferenceStore.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isEntranceFieldMode() {
        return PreferenceStore.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isEmptyRequiredAddressAllowed() {
        return PreferenceStore.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isUnrecognizedRequiredAddressAllowed() {
        return PreferenceStore.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    public static boolean isUnrecognizedOptionalAddressAllowed() {
        return PreferenceStore.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isSourceAddressNotRecognizedNotified() {
        return PreferenceStore.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    /**
     * The string is returned exactly as the store gives it, with no default applied here.
     */
    public static String getDistanceFormat() {
        return PreferenceStore.getInstance().getString("distance_format");
    }

    public static boolean isMilesAndFeetUsed() {
        return PreferenceStore.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        return PreferenceStore.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean isConnectClientAndDriverEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_connect_client_and_driver");
    }

    /**
     * Values below 1 become 1, so callers always get a count of at least one: 0 or -2 give 1, and
     * 4 stays 4. This value is not gated by isSimultaneousOrdersEnabled, which reads a separate
     * key.
     */
    public static int getSimultaneousOrders() {
        int result = PreferenceStore.getInstance().getInt("simultaneous_orders");
        if (result < 1) {
            result = 1;
        }
        return result;
    }

    public static boolean isSimultaneousOrdersEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean isFlightNumberEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_flight_number");
    }

    public static boolean isNoCarsFoundNotificationEnabled() {
        return PreferenceStore.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    /**
     * Negative stored values become 0, so the limit is never negative; 15 stays 15.
     */
    public static int getMinTimeLimitForPriorOrder() {
        int minTimeLimit = PreferenceStore.getInstance().getInt("min_time_limit_for_prior_order");
        if (minTimeLimit < 0) {
            minTimeLimit = 0;
        }
        return minTimeLimit;
    }

    public static boolean isCoordinatesCheckEnabled() {
        return PreferenceStore.getInstance().getBoolean("check_address_coordinates");
    }

    public static boolean isCrewTrackingEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_crew_tracking");
    }

    public static boolean isRepeatOrderEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_repeat_order");
    }

    public static boolean isExtendedStatusesEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_extended_order_statuses");
    }

    /**
     * Returned raw, with no default or clamping, unlike the other numeric settings here.
     */
    public static int getRatingLimit() {
        return PreferenceStore.getInstance().getInt("rating_limit");
    }

    public static boolean isPendingStatusEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_pending_status");
    }

    public static boolean isCrewGroupsModeEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_crew_groups");
    }

    public static boolean isShortcutsEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_address_shortcuts");
    }

    public static boolean isEntranceCommentMode() {
        // entrance_field 2 is the entrance with a comment; see hasEntranceField above.
        return PreferenceStore.getInstance().getInt("entrance_field") == 2;
    }
}
