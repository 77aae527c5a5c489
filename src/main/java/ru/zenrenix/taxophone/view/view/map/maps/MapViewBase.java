/*
 * Holds the state the Yandex and Google map views share and builds, for each screen type, the
 * crews, address pins and route they draw. A subclass draws through the abstract methods and feeds
 * its SDK's events back through cameraPositionListener, markerTapHandler and the protected
 * helpers. This class turns those events into MapListener calls and, when enabled, looks up the
 * address of the point under the pin. refresh is the central entry point: it waits for initMapView
 * and a ready map, builds the items, hands them to updateMarkers and zooms to the route unless the
 * user moved the map. pauseMap, resumeUpdates and destroy follow the screen's lifecycle so that
 * animations, lookups and callbacks stop with it.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.yandex.geocode.YandexReverseGeocoder;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.models.AddressSuggestion;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.models.MapItem;
import ru.zenrenix.taxophone.view.view.models.RoadEventInfo;
import ru.zenrenix.taxophone.view.view.models.RouteModel;
import ru.zenrenix.taxophone.view.view.types.ScreenType;

/**
 * The map of a screen, drawn by one map SDK in a subclass (YandexMapView, GoogleMapView). This
 * class keeps the state both share: the screen type, paddings, gesture flags, the markers and
 * route built for the screen, and the report of the point under the pin, which it can look up as
 * an address.
 */
public abstract class MapViewBase extends FrameLayout {

    /**
     * What the map is used for. While an order is created, moves are animated only when zooming
     * is allowed.
     */
    public enum MapMode {
        NORMAL,
        CREATE_ORDER
    }

    /**
     * Events of the map for the screen that shows it. Every method has an empty default, so a
     * screen overrides only what it needs.
     */
    public interface MapListener {

        /**
         * The user started moving the map.
         */
        default void onMapMoveStarted() {
        }

        /**
         * The camera stopped.
         */
        default void onMapIdle() {
        }

        /**
         * The point under the pin after the camera stopped.
         */
        default void onMapPointPicked(GpsLocation point) {
        }

        /**
         * The address of the point under the pin is being looked up.
         */
        default void clearPreliminaryOrder() {
        }

        /**
         * An address was found for the point under the pin; it went to the favourite address
         * listener.
         */
        default void onSuggestionsReady() {
        }

        /**
         * No address was found for the point under the pin.
         */
        default void createDialogs() {
        }

        /**
         * The map was reset.
         */
        default void resetFlags() {
        }

        /**
         * An address pin with a label was tapped.
         */
        default void onSuggestionClicked(AddressSuggestion address) {
        }

        /**
         * A marker was tapped; the code is the marker id (-105 for a road event).
         */
        default void onRoadEventViewResult(RoadEventInfo info) {
        }
    }

    /**
     * Receives each position the camera stopped at.
     */
    protected interface PositionListener {
        void onPositionChanged(GpsLocation position);
    }

    /**
     * Receives the marker items the user taps.
     */
    protected interface MarkerTapHandler {
        void handleTap(MapItem item);
    }

    /**
     * Id of the address pins (departure, stops, arrival).
     */
    private static final int ADDRESS_PIN_ID = -102;

    /**
     * The camera follows the tracked crew at most this often.
     */
    private static final long TRACKING_INTERVAL_MS = 1000;

    //region State shared with the subclasses

    protected ScreenType screenType;
    /**
     * Read by the subclasses; stays NORMAL until setMode changes it.
     */
    protected MapMode mode = MapMode.NORMAL;

    protected MotionEvent lastTouchEvent;
    protected int pointerCount;
    protected GestureDetector gestureDetector;
    protected final PublishSubject<MotionEvent> touchSubject = PublishSubject.create();

    /**
     * A pending unlock of the map gestures after a touch.
     */
    protected Handler unlockHandler;
    protected Runnable unlockRunnable;
    protected boolean zoomLocked;
    protected boolean scrollEnabled = true;

    protected boolean isAnimatingZoom;
    protected boolean cameraReady = true;
    protected boolean canMoveToPoint = true;
    /**
     * While an order is created, animated moves are allowed only with this set.
     */
    protected boolean zoomAllowed = true;
    /**
     * Reported positions are shifted to the point under the pin.
     */
    protected boolean pinAdjustEnabled;
    /**
     * -1 zoom in, 1 zoom out, 0 the route fits (see calculateZoomDirection).
     */
    protected int pinAdjustState;
    protected int lastPinAdjustState;
    protected int savedZoom;
    protected float lastScale = -1;
    protected long lastUpdateTime;
    protected long lastCameraUpdateTime;

    protected int topPadding;
    protected int verticalPadding;
    protected int horizontalPadding;
    protected int edgePaddingPx;
    protected int bottomPaddingPx;
    protected int defaultBoundsPaddingPx;

    protected GpsLocation defaultPinPosition;
    /**
     * Last position of an animated crew marker.
     */
    protected LatLng lastKnownPoint;
    protected RouteModel currentRoute;

    /**
     * pauseMap clears this set and destroy disposes it; after destroy, anything added is disposed
     * at once.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * pauseMap iterates over a snapshot of this list, so an animator whose cancel callback removes
     * itself does not break the loop.
     */
    protected final List<Animator> runningAnimators = new CopyOnWriteArrayList<>();
    protected final TimeInterpolator interpolator = new LinearInterpolator();

    /**
     * Method references let the subclasses reach the private handlers; each is created once per
     * view.
     */
    protected final PositionListener cameraPositionListener = this::onCameraPositionChanged;
    protected final MarkerTapHandler markerTapHandler = this::onMarkerTapped;

    //endregion

    private MapListener listener;
    private SuggestedAddressesView.FavoriteAddressEditListener favoriteAddressEditListener;
    /**
     * Off until a screen enables it, so stopping the camera looks up no address by default.
     */
    private boolean canGeocodeFromMapPosition;
    private boolean coordinatesCorrection;
    private boolean userInteracted;
    /**
     * Starts true, so on the driver location screen the camera follows the crew until the user
     * moves the map.
     */
    private boolean tracking = true;
    private long lastTrackingMoveTime;
    private boolean paused;
    private boolean initialized;
    /**
     * Set when refresh runs before the map is usable; initMapView then replays one refresh.
     */
    private boolean refreshPending;
    /**
     * The items of the last refresh, kept so onZoomedOut can redraw them without asking the
     * providers again; clear sets it to null.
     */
    private List<MapItem> lastItems;
    private Bitmap selectionBitmap;
    /**
     * Holds only the newest lookup; geocode disposes the previous one before it starts another.
     */
    private Disposable geocodeDisposable;

    /**
     * Final, so it is assigned in each constructor from init's return value.
     */
    private final int touchSlop;
    private float touchDownX;
    private float touchDownY;
    /**
     * Ensures onMapMoveStarted fires at most once per gesture; each ACTION_DOWN resets it.
     */
    private boolean moveReported;

    public MapViewBase(Context context) {
        super(context);
        touchSlop = init();
    }

    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = init();
    }

    public MapViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = init();
    }

    private int init() {
        defaultPinPosition = MapSettings.getInstance().toMapView();
        edgePaddingPx = (int) getResources().getDimension(R.dimen.map_edge_padding);
        // Both side paddings start at the edge padding; the bottom padding stays 0 until
        // setBottomPadding.
        horizontalPadding = edgePaddingPx;
        verticalPadding = edgePaddingPx;
        defaultBoundsPaddingPx = (int) getResources().getDimension(R.dimen.map_bounds_padding);
        return ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    //region Drawing, implemented by each map

    /**
     * Creates the map. Subclasses call this last, once their map is usable.
     */
    public void initMapView() {
        // Must be set before the replay; otherwise refresh would see the map as not initialized
        // and only mark itself pending again.
        initialized = true;
        // However many refreshes were asked for early, only one is replayed.
        if (refreshPending) {
            refreshPending = false;
            refresh();
        }
    }

    protected abstract void setMapListeners();

    protected abstract boolean isMapReady();

    public abstract GpsLocation getCurrentPosition();

    public abstract float getCurrentZoom();

    /**
     * The map point under the middle of the current touch gesture, or null.
     */
    protected abstract LatLng getMapCurrentPoint();

    /**
     * The map point under the tip of the pin.
     */
    protected abstract GpsLocation getPinPosition();

    public abstract GpsLocation screenToGeo(double x, double y);

    /**
     * With toPin, turns a camera target into the point under the pin; otherwise turns a point
     * that should be under the pin into a camera target.
     */
    protected abstract GpsLocation adjustForPin(GpsLocation location, double zoom, boolean toPin);

    public abstract void moveToPoint(GpsLocation point, boolean animate);

    /**
     * Moves to the point and zooms out step by step (from the default zoom when useDefaultZoom).
     */
    public abstract void zoomToPosition(GpsLocation point, boolean useDefaultZoom);

    public abstract void clearMarkers();

    public abstract void resetZoom();

    public abstract void showPulseCircle();

    protected abstract void clearCircles();

    public abstract void setZoom(float zoom);

    public abstract void stopMapAnimation();

    public abstract void drawRoute(RouteModel route);

    /**
     * Shows the items: markers are added, moved along their tracks or removed; a RouteModel is
     * drawn as the route. With clear, every marker is removed first.
     */
    protected abstract void updateMarkers(List<MapItem> items, boolean clear);

    /**
     * The crew marker is drawn smaller because the map is zoomed out.
     */
    protected abstract boolean needsZoomAdjust(MapItem item);

    protected abstract void addWorldMaskPolygon();

    protected abstract void applyZoomLimits();

    protected abstract void zoomToBounds(GpsLocation center, List<GpsLocation> points);

    protected abstract void zoomToPoints(GpsLocation center, GpsLocation[] points);

    /**
     * Moves the location down by half the top padding, so a route centred on it is centred in
     * the part of the map below the top panels. Does nothing by default.
     */
    protected void applyVerticalOffset(GpsLocation location) {
    }

    /**
     * Called with every position the camera stopped at. Does nothing by default.
     */
    protected void onPinMoved(GpsLocation position) {
    }

    /**
     * The map object is attached and usable.
     */
    protected void onMapAttached() {
        // shouldReportPosition needs cameraReady, so positions are reported again from here on.
        cameraReady = true;
    }

    //endregion

    //region Public API for the screens

    public void setMapListener(MapListener listener) {
        this.listener = listener;
    }

    public void setFavoriteAddressEditListener(SuggestedAddressesView.FavoriteAddressEditListener listener) {
        this.favoriteAddressEditListener = listener;
    }

    /**
     * Shows the map for the screen type: it follows the crew again and is refreshed.
     */
    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
        // Following is restored but userInteracted is not, so refresh still skips the route zoom
        // until reset or setUserInteracted(false).
        tracking = true;
        refresh();
    }

    public void setMode(MapMode mode) {
        this.mode = mode;
    }

    /**
     * While set, each point the camera stops at is looked up as an address.
     */
    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        this.canGeocodeFromMapPosition = canGeocode;
        // Disposing the pending lookup keeps the answer for the old point from reaching the
        // listeners after geocoding was turned off.
        if (!canGeocode && geocodeDisposable != null) {
            geocodeDisposable.dispose();
        }
    }

    /**
     * Route zooms are centred below the top panels.
     */
    public void setShouldUseCoordinatesCorrection(boolean correction) {
        this.coordinatesCorrection = correction;
    }

    /**
     * Height of the panel over the bottom of the map, in px.
     */
    public void setBottomPadding(int bottomPadding) {
        // Negative values are clamped, so -20 becomes 0.
        this.bottomPaddingPx = Math.max(bottomPadding, 0);
    }

    /**
     * Once the user moved the map, it no longer follows the crew or zooms by itself.
     */
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
        if (userInteracted) {
            stopTracking();
        } else {
            tracking = true;
        }
    }

    public void setMapVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the view laid out, so getHeight, which
        // getPinViewTopMarginPx reads, keeps its value.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Rebuilds the markers and the route for the screen type from the current crews and order,
     * and zooms to the route unless the user moved the map. The orders history screen draws its
     * route itself (drawRoute). Before the map is ready the refresh waits for initMapView.
     */
    public void refresh() {
        // Before the map is usable, the request is only remembered and initMapView runs it later.
        if (!initialized || !isMapReady()) {
            refreshPending = true;
            return;
        }
        // A paused map does not mark a pending refresh; resumeUpdates calls refresh itself.
        if (paused) {
            return;
        }
        List<MapItem> items = new ArrayList<>();
        GpsLocation[] routePoints = null;

        // Without a screen type, the list stays empty and updateMarkers receives no markers and no
        // route.
        if (screenType != null) {
            switch (screenType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    addCrewItems(items);
                    break;
                case RIPPLE_ANIMATION:
                    addCrewItems(items);
                    addAddressItems(items);
                    routePoints = OrderProvider.getInstance().getRoutePoints();
                    // The pulse circle is requested on every refresh of this screen.
                    showPulseCircle();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                case DRIVER_LOCATION:
                case CHAT:
                    addOrderCrewItem(items);
                    addAddressItems(items);
                    routePoints = OrderProvider.getInstance().getRoutePoints();
                    break;
                default:
                    break;
            }
        }
        // A route needs at least two points; with a single point only its pin is drawn.
        if (routePoints != null && routePoints.length > 1) {
            items.add(new RouteModel(Arrays.asList(routePoints)));
        }

        // Saved before drawing, so a later onZoomedOut redraws exactly this set.
        lastItems = items;
        // clear false lets the subclass keep and move the markers still in the list instead of
        // rebuilding them all.
        updateMarkers(items, false);

        // Once the user moved the map, the markers still update but the camera stays where the
        // user left it.
        if (routePoints != null && routePoints.length > 1 && !userInteracted) {
            LatLng center = GeoUtils.getCenter(routePoints);
            GpsLocation centerPoint = center != null ? new GpsLocation(center.latitude, center.longitude) : null;
            // applyVerticalOffset shifts centerPoint itself, so the zoom below is centred below
            // the top panels.
            if (centerPoint != null && coordinatesCorrection) {
                applyVerticalOffset(centerPoint);
            }
            zoomToPoints(centerPoint, routePoints);
        }
    }

    /**
     * Removes every marker, circle and route.
     */
    public void clear() {
        // With lastItems null, onZoomedOut does nothing until the next refresh.
        lastItems = null;
        currentRoute = null;
        // Without a ready map, only the stored items and route are dropped.
        if (isMapReady()) {
            clearMarkers();
            clearCircles();
        }
    }

    /**
     * Starts the screen over: the map is cleared, follows the crew again and is refreshed.
     */
    public void reset() {
        // clear runs before refresh so the redraw starts from an empty map, and the flags are
        // reset first so the refresh zooms to the route again.
        clear();
        userInteracted = false;
        tracking = true;
        if (listener != null) {
            listener.resetFlags();
        }
        refresh();
    }

    /**
     * Reports the point under the pin again, as if the camera had just stopped there.
     */
    public void refreshPosition() {
        if (isMapReady()) {
            GpsLocation position = getPinPosition();
            if (position != null) {
                // Runs the whole camera-stop path again: the subclass hook, both listener calls
                // and, if enabled, the address lookup.
                onCameraPositionChanged(position);
            }
        }
    }

    public void onStart() {
        // Clears the pause without refreshing, unlike resumeUpdates; markers catch up on the next
        // refresh.
        paused = false;
    }

    /**
     * Stops marker animations, scheduled redraws, camera animations and address lookups until
     * resumeUpdates.
     */
    public void pauseMap() {
        paused = true;
        for (Animator animator : runningAnimators) {
            // Every running animator is cancelled before the list is emptied, so none keeps moving
            // a marker while the map is paused.
            animator.cancel();
        }
        runningAnimators.clear();
        // clear rather than dispose, so the same set can take new work after resumeUpdates.
        disposables.clear();
        if (geocodeDisposable != null) {
            geocodeDisposable.dispose();
        }
        if (isMapReady()) {
            // Guarded because stopping the camera needs the SDK map.
            stopMapAnimation();
        }
    }

    public void resumeUpdates() {
        paused = false;
        refresh();
    }

    /**
     * Frees what the map holds. Subclasses free their map first and then call this.
     */
    public void releaseMap() {
        pauseMap();
    }

    /**
     * For the screen's onDestroy: the map is released and no event reaches the screen any more.
     */
    public void destroy() {
        pauseMap();
        // Subclasses free their SDK map in releaseMap, which runs pauseMap again from this class.
        releaseMap();
        disposables.dispose();
        // The listeners are dropped last, so no callback from work still finishing reaches the
        // destroyed screen.
        listener = null;
        favoriteAddressEditListener = null;
    }

    //endregion

    //region Items

    private void addCrewItems(List<MapItem> items) {
        List<Crew> crews = CrewProvider.getInstance().getCrews();
        // A null crew list gives no crew markers, and the other items are still drawn.
        if (crews == null) {
            return;
        }
        Crew selected = OrderProvider.getInstance().getSelectedCrew();
        for (Crew crew : crews) {
            // Crews with tracking off get no marker at all.
            if (crew.isTrackingEnabled()) {
                MapItem item = createCrewItem(crew);
                // The crew whose id matches the selected crew is highlighted, and hasSelection
                // then draws it with the selection ring.
                item.setHighlighted(selected != null && selected.getId() == crew.getId());
                items.add(item);
            }
        }
    }

    private void addOrderCrewItem(List<MapItem> items) {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        Crew driver = order != null ? order.getDriver() : null;
        if (driver != null && driver.isTrackingEnabled()) {
            MapItem item = createCrewItem(driver);
            // On these screens the ordered crew is always drawn highlighted.
            item.setHighlighted(true);
            items.add(item);
        }
    }

    private MapItem createCrewItem(Crew crew) {
        MapItem item = new MapItem(crew.getId(), new LatLng(crew.getLatitude(), crew.getLongitude()));
        item.setTrackQueue(crew.getTrackPoints());
        CrewType crewType = CrewTypesProvider.getInstance().getCrewTypeById(crew.getCrewTypeId());
        if (crewType != null) {
            // An unknown crew type id leaves the item without crew types.
            item.setCrewTypes(Collections.singletonList(crewType));
        }
        return item;
    }

    /**
     * A pin for each point of the current order: departure, stops, arrival.
     */
    private void addAddressItems(List<MapItem> items) {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        List<AddressAfterCreating> points = order != null ? order.getRoutePoints() : null;
        if (points == null) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            AddressAfterCreating point = points.get(i);
            // Skipped points still use up their index: in [A, B, C] where C has no coordinates, A
            // gets the departure icon, B the stop icon, and no arrival pin is drawn.
            if (point == null || !point.hasCoordinates()) {
                continue;
            }
            // All address pins share one id, so isSameGroup also compares positions to keep each
            // pin on its own marker.
            MapItem item = new MapItem(ADDRESS_PIN_ID, new LatLng(point.getLatitude(), point.getLongitude()));
            item.setPin(true);
            // The first index is checked first, so a single-point order gets a departure icon;
            // with four points the icons are departure, stop, stop, arrival.
            item.setIconRes(i == 0 ? R.drawable.ic_departure : i == points.size() - 1 ? R.drawable.ic_arrival : R.drawable.ic_stop);
            items.add(item);
        }
    }

    //endregion

    //region Helpers for the subclasses

    /**
     * The departure of the current order, or (unless orderOnly) the saved map location.
     */
    protected LatLng getOrderOrSavedLocation(boolean orderOnly) {
        Location location = GeoUtils.getOrderOrSavedLocation(orderOnly);
        // Null when GeoUtils has no location to give.
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Whether the crew is among the crews on offer; others are drawn faded.
     */
    protected boolean isCrewAvailable(Integer crewId) {
        // A null id never counts as available, so that crew is drawn faded.
        if (crewId == null) {
            return false;
        }
        List<Crew> crews = CrewProvider.getInstance().getNearestCrews();
        if (crews != null) {
            for (Crew crew : crews) {
                if (crew.getId() == crewId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Vertical position of the pin's tip in the map, in px: the middle of the part of the map
     * above the bottom panel.
     */
    protected int getPinViewTopMarginPx() {
        // Before layout getHeight is 0 and the screen height is used instead. A height of 1800
        // with a 600 panel gives 600; a panel taller than the map gives 0.
        int height = getHeight() > 0 ? getHeight() : ScreenUtils.getScreenHeight();
        return Math.max(height - bottomPaddingPx, 0) / 2;
    }

    /**
     * The middle of the current touch: between the first two fingers, or under the only one.
     */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent event = lastTouchEvent;
        if (event == null || event.getPointerCount() == 0) {
            return null;
        }
        if (event.getPointerCount() > 1) {
            // Fingers at (100, 400) and (300, 600) give (200, 500); any fingers after the first
            // two are ignored.
            return new Point((int) ((event.getX(0) + event.getX(1)) / 2), (int) ((event.getY(0) + event.getY(1)) / 2));
        }
        return new Point((int) event.getX(), (int) event.getY());
    }

    /**
     * The new list still has a marker with this id at the same place, so the existing marker
     * can stay.
     */
    protected boolean isSameGroup(MapItem current, MapItem newItem) {
        // A crew that moved fails the position check, so its marker is not kept as it is.
        return current != null && newItem != null
                && current.getId() != null && current.getId().equals(newItem.getId())
                && GeoUtils.isSameLatLng(current.getPosition(), newItem.getPosition());
    }

    protected Integer getCrewGroupId(MapItem item) {
        return item != null ? item.getCrewGroupId() : null;
    }

    /**
     * The list has an item with the same id.
     */
    protected boolean isOverlapping(List<MapItem> items, MapItem item) {
        // Compares ids only; the position is not considered.
        return item != null && findItemById(item.getId(), items) != null;
    }

    protected MapItem findItemById(Integer id, List<MapItem> items) {
        if (id == null || items == null) {
            return null;
        }
        for (MapItem item : items) {
            if (item != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Pins are anchored near their bottom instead of their centre.
     */
    protected boolean isSelected(MapItem item) {
        return item != null && item.isPin();
    }

    /**
     * The item is drawn with the selection ring.
     */
    protected boolean hasSelection(MapItem item) {
        return item != null && item.isHighlighted();
    }

    /**
     * An accent ring the size of a crew icon, drawn over the selected crew.
     */
    protected Bitmap getSelectionBitmap() {
        // Built on the first call and reused afterwards, so every selected crew shares one bitmap.
        if (selectionBitmap == null) {
            int size = (int) getResources().getDimension(R.dimen.medium_icon_size);
            float stroke = getResources().getDimension(R.dimen.micro_margin);
            selectionBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.accent));
            // The radius subtracts the stroke so the ring stays inside the bitmap: with size 48
            // and stroke 4 the radius is 22, and the stroke spans 20 to 24 px from the centre.
            new Canvas(selectionBitmap).drawCircle(size / 2f, size / 2f, (size - stroke) / 2f, paint);
        }
        return selectionBitmap;
    }

    protected CustomMapMarkerView createMarkerView(MapItem item, boolean zoomAdjust) {
        CustomMapMarkerView markerView = new CustomMapMarkerView(getContext());
        markerView.bind(item, zoomAdjust);
        return markerView;
    }

    /**
     * A ripple marker is kept while the time (ms) is within its window.
     */
    protected boolean isRippleActual(long start, long end) {
        long now = System.currentTimeMillis();
        // Both ends are inclusive; when start is after end, the marker is never kept.
        return now >= start && now <= end;
    }

    /**
     * A road event marker is kept while the zoom is within its range; no range (0, 0) keeps it.
     */
    protected boolean isInZoomRange(float startZoom, float endZoom) {
        if (startZoom == 0 && endZoom == 0) {
            return true;
        }
        float zoom = getCurrentZoom();
        // Both ends are inclusive: with a range of 12 to 16 the marker stays at zoom 16 and goes
        // at 16.5.
        return zoom >= startZoom && zoom <= endZoom;
    }

    /**
     * A pinch ended: the next one starts from a fresh scale.
     */
    protected void finishPinch() {
        // -1 marks that there is no previous scale, so the next pinch does not compare itself with
        // the last one.
        lastScale = -1;
        lastUpdateTime = 0;
    }

    /**
     * Positions are reported while the map is not paused and no zoom animation of its own runs.
     */
    protected boolean shouldReportPosition() {
        // Also false before the map object is attached, since onMapAttached is what sets
        // cameraReady.
        return !paused && cameraReady && !isAnimatingZoom;
    }

    /**
     * The user moved the map: it stops following the crew.
     */
    protected void stopTracking() {
        tracking = false;
    }

    /**
     * An animated crew marker moved. On the driver location screen the camera follows it until
     * the user moves the map.
     */
    protected void updateTrackedPosition(double latitude, double longitude) {
        // Recorded on every call, even when the throttle below skips the camera move.
        lastKnownPoint = new LatLng(latitude, longitude);
        long now = System.currentTimeMillis();
        // With moves reported at 0, 400 and 1100 ms, the camera moves at 0 and 1100 only.
        if (tracking && screenType == ScreenType.DRIVER_LOCATION && now - lastTrackingMoveTime >= TRACKING_INTERVAL_MS) {
            lastTrackingMoveTime = now;
            moveToPoint(new GpsLocation(latitude, longitude), true);
        }
    }

    /**
     * A stepped zoom animation goes on until it is stopped or the user touches the map.
     */
    protected boolean canContinueZoom() {
        // A touch by the user or a pause ends the stepped zoom at its next step.
        return isAnimatingZoom && !userInteracted && !paused;
    }

    protected boolean isPinAdjustActive() {
        // A state of 0 means the route already fits, so there is nothing to adjust.
        return pinAdjustState != 0 && !userInteracted && !paused;
    }

    /**
     * The zoom dropped to 14 or below: crew markers are redrawn smaller (needsZoomAdjust).
     */
    protected void onZoomedOut() {
        if (lastItems != null) {
            // clear true forces every marker to be rebuilt; a kept marker would keep its old size.
            updateMarkers(lastItems, true);
        }
    }

    /**
     * Compares the route's size on screen with the room for it: 1 when it does not fit (zoom
     * out), -1 when it fills less than half of the room (zoom in), 0 otherwise.
     */
    protected int calculateZoomDirection(double topDistance, double bottomDistance, double rightDistance,
                                         double leftDistance, double routeHeight, double routeWidth) {
        // For example, a route 500 px high with 400 px below it does not fit, so the result is 1.
        if (routeHeight > bottomDistance || routeWidth > leftDistance) {
            return 1;
        }
        // A route 100 by 100 px with topDistance 400 and rightDistance 300 is under both halves
        // (200 and 150), so the result is -1.
        if (routeHeight < topDistance / 2 && routeWidth < rightDistance / 2) {
            return -1;
        }
        return 0;
    }

    //endregion

    //region Events

    /**
     * Reports the start of a move by the user; the subclasses handle the gestures themselves.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_MOVE are examined; other actions just pass through.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                moveReported = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 24 px, a 10 px drift reports nothing and a 30 px drift reports
                // the move once.
                if (!moveReported && (Math.abs(event.getX() - touchDownX) > touchSlop
                        || Math.abs(event.getY() - touchDownY) > touchSlop)) {
                    moveReported = true;
                    if (listener != null) {
                        listener.onMapMoveStarted();
                    }
                }
                break;
            default:
                break;
        }
        // Every event still reaches the children, so the SDK map handles all gestures; this method
        // only watches them.
        return super.dispatchTouchEvent(event);
    }

    private void onCameraPositionChanged(GpsLocation position) {
        // The subclass hook runs first, then the listener calls, then the address lookup.
        onPinMoved(position);
        if (listener != null) {
            listener.onMapIdle();
            listener.onMapPointPicked(position);
        }
        if (canGeocodeFromMapPosition) {
            geocode(position);
        }
    }

    /**
     * Looks up the address of the point and hands it to the favourite address listener and the
     * address manager.
     */
    private void geocode(GpsLocation position) {
        if (geocodeDisposable != null) {
            // Only the newest camera stop gets an answer; a lookup still running for an earlier
            // point is dropped.
            geocodeDisposable.dispose();
        }
        if (listener != null) {
            // Tells the screen that a lookup has started, before any answer can arrive.
            listener.clearPreliminaryOrder();
        }
        GeoObject.GeoPoint point = new GeoObject.GeoPoint(position.getLatitude(), position.getLongitude(), 0);
        // The lookup runs on the io scheduler and its result on the main thread, since the
        // listeners update views.
        geocodeDisposable = Single.fromCallable(() -> YandexReverseGeocoder.reverseGeocode(point))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGeocoded, this::onGeocodeError);
    }

    private void onGeocoded(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            if (listener != null) {
                listener.createDialogs();
            }
            return;
        }
        // Only the first address found is used.
        AddressBeforeCreating address = new AddressBeforeCreating(addresses.get(0), "map");
        // AddressManager is set before the listeners are told, so they read the new address.
        AddressManager.getInstance().setCurrentOrder(address);
        if (favoriteAddressEditListener != null) {
            favoriteAddressEditListener.onFavoriteSelected(address);
        }
        if (listener != null) {
            listener.onSuggestionsReady();
        }
    }

    private void onGeocodeError(Throwable throwable) {
        // A failed lookup reaches the screen the same way as an empty result.
        Logger.getInstance().logException(throwable);
        if (listener != null) {
            listener.createDialogs();
        }
    }

    /**
     * Every tapped marker is reported with its id; a tapped address pin with a label is also
     * reported as an address.
     */
    private void onMarkerTapped(MapItem item) {
        if (item == null || listener == null) {
            return;
        }
        // Every tapped marker, address pins included, is reported here first.
        listener.onRoadEventViewResult(new RoadEventInfo(item.getObjectId(), item.getId()));
        // A pin without a label or position is reported only through the call above.
        if (item.isPin() && item.getLabel() != null && item.getPosition() != null) {
            listener.onSuggestionClicked(new AddressSuggestion(item.getLabel(),
                    new GpsLocation(item.getPosition().latitude, item.getPosition().longitude)));
        }
    }

    //endregion
}
