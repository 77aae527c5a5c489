/*
 * Holds everything needed to draw and move one map object: its position, how it looks, and the
 * state of its track animation. Crews get their icon from their crew types through getIconType,
 * while special markers use iconRes. The setters keep the collections non-null, so drawing code
 * can read them without checks. The track queue is handed out and stored by reference, so whoever
 * animates the marker changes the item's own queue.
 */
package ru.zenrenix.taxophone.view.view.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One object drawn on the map. A positive id is a crew (the crew id); a negative id is a special
 * marker (-102 gets no tap listener, -105 is a road event). A RouteModel is a MapItem that is
 * not a marker.
 */
public class MapItem {

    private final Integer id;

    private LatLng position;

    /**
     * Id of the object behind a special marker, e.g. the road event id; -1 when there is none.
     */
    private long objectId = -1;

    private Integer crewGroupId;

    /**
     * Never null: it starts empty and the setter turns null into an empty list, so getIconType can
     * call isEmpty without a check.
     */
    private List<CrewType> crewTypes = Collections.emptyList();

    /**
     * Drawable of a special marker; crews use the icon of their crew type.
     */
    private int iconRes;

    /**
     * Text shown on the marker (ETA, cost); null for a plain icon.
     */
    private String label;

    /**
     * The selected crew: fully opaque and drawn with the selection ring.
     */
    private boolean highlighted;

    /**
     * Drawn as a pin, anchored three quarters down the icon instead of at its centre.
     */
    private boolean pin;

    /**
     * Starts empty and stays non-null through the setter, which stores the given queue itself, not
     * a copy.
     */
    private Queue<TrackPoint> trackQueue = new LinkedList<>();

    /**
     * Together with trackQueue and animationCanceled, this is animation state the item only
     * stores; the code that moves the marker reads and writes it.
     */
    private TrackPoint currentPoint;

    private boolean animationCanceled;

    /**
     * Time window (ms) in which a ripple marker is shown.
     */
    private long rippleStart;

    /**
     * Set only together with rippleStart through setRippleTime; both are 0 until then.
     */
    private long rippleEnd;

    /**
     * Zoom range in which a road event marker is shown.
     */
    private float startZoom;

    /**
     * Set only together with startZoom through setZoomRange; both are 0 until then.
     */
    private float endZoom;

    /**
     * The id is fixed for the item's life, while the position can be changed later with
     * setPosition.
     */
    public MapItem(Integer id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    public Integer getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * False only for items that are drawn as something else, such as a route.
     */
    public boolean isMarker() {
        return true;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public Integer getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes != null ? crewTypes : Collections.<CrewType>emptyList();
    }

    /**
     * Map icon code of the crew type that sorts first with the given comparator; 1 (the first
     * icon) when the item has no crew type.
     */
    public int getIconType(Comparator<CrewType> comparator) {
        // For types with map icons 3 and 5 and a comparator that orders the icon-5 type first, the
        // result is 5. When the comparator ties two types, Collections.min keeps the one earlier
        // in the list.
        if (crewTypes.isEmpty()) {
            return 1;
        }
        return Collections.min(crewTypes, comparator).getCrewMapIcon();
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isPin() {
        return pin;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public Queue<TrackPoint> getTrackQueue() {
        return trackQueue;
    }

    public void setTrackQueue(Queue<TrackPoint> trackQueue) {
        this.trackQueue = trackQueue != null ? trackQueue : new LinkedList<>();
    }

    public TrackPoint getCurrentPoint() {
        return currentPoint;
    }

    public void setCurrentPoint(TrackPoint currentPoint) {
        this.currentPoint = currentPoint;
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    public long getRippleStart() {
        return rippleStart;
    }

    public long getRippleEnd() {
        return rippleEnd;
    }

    public void setRippleTime(long rippleStart, long rippleEnd) {
        this.rippleStart = rippleStart;
        this.rippleEnd = rippleEnd;
    }

    public float getStartZoom() {
        return startZoom;
    }

    public float getEndZoom() {
        return endZoom;
    }

    public void setZoomRange(float startZoom, float endZoom) {
        this.startZoom = startZoom;
        this.endZoom = endZoom;
    }
}
