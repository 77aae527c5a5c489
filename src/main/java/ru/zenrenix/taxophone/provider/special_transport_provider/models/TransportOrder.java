/*
 * Gson model of one special-transport order: its id, source time, crew, duration and the state
 * string from the server. Static helpers map a state string to display text from string resources.
 * They also group states into completed, aborted and finished sets, which isCompleted, isAborted
 * and isFinished test against. The finished set is the union of the completed and aborted sets.
 * Orders are identified by id alone in equals and hashCode.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class TransportOrder {

    /**
     * These constants are the exact state strings that getStatusText and the state sets compare
     * against, case included.
     */
    private static final String STATE_CREW_ASSIGNED = "crew_assigned";
    private static final String STATE_CREW_AT_PLACE = "crew_at_place";
    private static final String STATE_CLIENT_INSIDE = "client_inside";
    private static final String STATE_CALC_COMPLETED = "calc_completed";
    private static final String STATE_PAY_TYPE_DEFINED = "pay_type_defined";
    private static final String STATE_ABORTED = "aborted";
    private static final String STATE_FINISHED = "finished";
    private static final String STATE_NEW = "new";
    private static final String STATE_DRIVER_REFUSED = "driver_refused";

    /**
     * The Expose annotations take effect only when Gson is set to require them; views carries none
     * and would then be left out.
     */
    @Expose
    @SerializedName("order_id")
    private long orderId;

    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTime;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("crew_info")
    private Crew crewInfo;

    @Expose
    @SerializedName("duration_minutes")
    private int durationMinutes = -1;

    private List<GpsLocation> views;

    /**
     * Maps a state string to localized status text. A null state gets its own message, separate
     * from the one shown for new or unrecognised states.
     */
    public static String getStatusText(String state) {
        int messageId;
        Resources resources = TaxophoneApplication.getAppContext().getResources();
        if (state != null) {
            switch (state) {
                case STATE_CREW_ASSIGNED:
                    messageId = R.string.special_transport_work_status_assigned;
                    break;

                case STATE_CREW_AT_PLACE:
                    messageId = R.string.special_transport_work_status_at_place;
                    break;

                case STATE_CLIENT_INSIDE:
                    messageId = R.string.special_transport_work_status_client_inside;
                    break;

                case STATE_CALC_COMPLETED:
                // A completed calculation, a defined pay type and a finished order all show the
                // same finished text.
                case STATE_PAY_TYPE_DEFINED:
                case STATE_FINISHED:
                    messageId = R.string.special_transport_work_status_client_finished;
                    break;

                case STATE_ABORTED:
                case STATE_DRIVER_REFUSED:
                    messageId = R.string.special_transport_work_status_client_aborted;
                    break;

                // New, waiting-confirm and in-queue share the default branch, so any unrecognised
                // state string also reads as new.
                case STATE_NEW:
                case "waiting_confirm":
                case "in_queue":
                default:
                    messageId = R.string.special_transport_work_status_new;
                    break;
            }
        } else {
            // A null state uses a different string resource from the one used for new orders.
            messageId = R.string.sp_trans_new_order_status_msg;
        }

        return resources.getString(messageId);
    }

    private static List<String> getFinishedStates() {
        // Each call builds a fresh read-only list through an anonymous ArrayList subclass. Its
        // entries are the completed states plus the aborted ones.
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add(STATE_CALC_COMPLETED);
                add(STATE_PAY_TYPE_DEFINED);
                add(STATE_FINISHED);
                add(STATE_ABORTED);
                add(STATE_DRIVER_REFUSED);
            }
        });
    }

    private static List<String> getAbortedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add(STATE_ABORTED);
                add(STATE_DRIVER_REFUSED);
            }
        });
    }

    private static List<String> getCompletedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add(STATE_CALC_COMPLETED);
                add(STATE_PAY_TYPE_DEFINED);
                add(STATE_FINISHED);
            }
        });
    }

    public long getOrderId() {
        return orderId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setViews(List<GpsLocation> views) {
        this.views = views;
    }

    public void setCrewInfo(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    public Crew getCrewInfo() {
        return crewInfo;
    }

    public boolean isAborted() {
        // A null or empty state is never aborted; only aborted and driver-refused count.
        return !TextUtils.isEmpty(state) && getAbortedStates().contains(state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TransportOrder order = (TransportOrder) o;

        // Two orders are equal whenever their order ids match, whatever their state or crew.
        return orderId == order.orderId;
    }

    /**
     * Returns true if {@link #state} is one of the following
     * <ul>
     * <li>{@link #STATE_CALC_COMPLETED}</li>
     * <li>{@link #STATE_PAY_TYPE_DEFINED}</li>
     * <li>{@link #STATE_FINISHED}</li>
     * </ul>
     */
    public boolean isCompleted() {
        boolean isCompleted = false;
        // A null or empty state yields false.
        if (!TextUtils.isEmpty(state) && getCompletedStates().contains(state)) {
            isCompleted = true;
        }
        return isCompleted;
    }

    /**
     * Returns true if {@link #state} is one of the following
     * <ul>
     * <li>{@link #STATE_CALC_COMPLETED}</li>
     * <li>{@link #STATE_PAY_TYPE_DEFINED}</li>
     * <li>{@link #STATE_FINISHED}</li>
     * <li>{@link #STATE_ABORTED}</li>
     * <li>{@link #STATE_DRIVER_REFUSED}</li>
     * </ul>
     */
    public boolean isFinished() {
        boolean isFinished = false;
        // A null or empty state yields false, so an order whose state never arrived counts as
        // still running.
        if (!TextUtils.isEmpty(state) && getFinishedStates().contains(state)) {
            isFinished = true;
        }
        return isFinished;
    }

    public GpsLocation[] getViews() {
        // Returns a new array on each call, or null when no views were set, so callers need a null
        // check.
        return views == null ? null : views.toArray(new GpsLocation[0]);
    }

    @Override
    public int hashCode() {
        // Hashes by id the same way OrderBundle does: Long.hashCode on API 24 and above, otherwise
        // the low 32 bits. On one device, equal ids always give equal hashes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(orderId);
        } else {
            return (int) orderId;
        }
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public boolean hasDuration() {
        // Only exactly -1 counts as absent; any other value, 0 included, counts as a known
        // duration.
        return durationMinutes != -1;
    }
}
