/*
 * Wraps the Yandex MapKit map in the app's map view: it starts MapKit, builds four map object
 * layers and turns touches, camera moves and marker data into map changes. Crew markers are
 * placemarks keyed in markerMap. Each walks its item's track queue through chained ValueAnimators,
 * and the first redraw of each new marker is staggered by track timestamps. Pin-offset helpers
 * convert between the camera target and the point under the on-screen pin, shifting latitude only.
 * Zoom fitting runs as a loop where each animated camera move's callback starts the next step.
 * initMapView must run first because it creates the map, the collections and tapListeners;
 * releaseMap sets mapView to null, which most methods treat as "do nothing".
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.map.ZoomFocusPointMode;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.util.MapUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews.CrewsProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.region.RegionProvider;
import ru.zenrenix.taxophone.provider.ripple.RippleProvider;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.models.MapItem;
import ru.zenrenix.taxophone.view.view.types.ScreenType;
import ru.zenrenix.taxophone.view.view.models.RouteModel;
import ru.zenrenix.taxophone.view.view.map.helpers.MarkerComparators;

public class YandexMapView extends MapViewBase {

    private MapView mapView;

    /**
     * Shared animations handed to MapKit as the move duration; getCurrentAnimation returns
     * slowAnimation for the crew, history and ripple screens and when no screen type is set, and
     * fastAnimation for every other screen.
     */
    private static final Animation fastAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);
    private static final Animation slowAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);

    /**
     * Maps each placemark on the map to the item it draws; it starts as a copy of the map from
     * CrewsProvider. findMarkerFor, removeStaleMarkers and animateMarkerMove all look items up
     * here, and findMarkerFor scans every entry rather than hashing.
     */
    private HashMap<PlacemarkMapObject, MapItem> markerMap = new HashMap<>(CrewsProvider.getInstance().getCrews());
    /**
     * Holds each marker's tap listener with its item, so removeStaleMarkers can find a listener by
     * item id; it is created in setMapListeners, so it is null before initMapView.
     */
    private HashMap<MapObjectTapListener, MapItem> tapListeners;

    /**
     * Copy-on-write, so clearCircles can remove entries while iterating it and the fade animator
     * can remove its circle without breaking that loop.
     */
    private final CopyOnWriteArrayList<CircleMapObject> pulseCircles = new CopyOnWriteArrayList<>();

    /**
     * Created in createMapLayers from named sublayers; they stay null until initMapView has run.
     */
    private MapObjectCollection routeCollection;
    private MapObjectCollection circleCollection;
    private MapObjectCollection markerCollection;
    private MapObjectCollection glassCollection;

    private CameraListener cameraListener;
    /**
     * Last camera target sent by animateToPointWithZoom or animateWithZoomRange; stopMapAnimation
     * jumps back to it while a zoom loop runs.
     */
    private Point cameraTarget;
    /**
     * Zoom that zoomToPoints starts from; applyZoomLimits seeds it from MapSettings,
     * adjustZoomStep moves it by 0.025 per step and resyncs it to the real camera zoom when a loop
     * ends.
     */
    private float targetZoom;

    public YandexMapView(Context context) {
        super(context);
    }

    public YandexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YandexMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initMapView() {
        // MapKit needs the key before initialize, and it must be initialized before the layout
        // creates its MapView, so these three lines keep this order.
        MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
        MapKitFactory.initialize(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        this.mapView = findViewById(R.id.yandex_map_view);
        // Rotation and tilt stay off so the map stays north-up and flat; adjustForPin and
        // applyVerticalOffset shift only latitude, which lines up with a vertical screen offset
        // only in that state.
        this.mapView.getMap().setRotateGesturesEnabled(false);
        this.mapView.getMap().setTiltGesturesEnabled(false);
        this.mapView.getMap().setZoomGesturesEnabled(true);
        // setMapListeners creates the layer collections, which addWorldMaskPolygon needs for
        // glassCollection on the next line.
        setMapListeners();
        addWorldMaskPolygon();
        // Moves the camera only when defaultPinPosition is already set. Otherwise the map keeps its
        // default camera.
        applyZoomLimits();

        initGestureDetector();

        // The base setup runs last, after mapView, the listeners and the gesture detector exist.
        super.initMapView();
    }

    private void initGestureDetector(){
        // Builds the detector for double taps. It zooms one level in around the order or saved
        // location, or around the middle of the touch when neither exists.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LatLng latLng;
                // The order or saved location wins, so a double tap near the pin zooms on the pin
                // and not on the finger.
                if (getOrderOrSavedLocation(true) != null) {
                    latLng = getOrderOrSavedLocation(true);
                } else {
                    latLng = getMapCurrentPoint();
                }
                if (latLng != null) {
                    Point targetLocation = new Point(latLng.latitude, latLng.longitude);
                    // Zooms in by one level, e.g. 12 becomes 13.
                    // Azimuth and tilt are kept.
                    CameraPosition newCameraPosition = new CameraPosition(targetLocation, mapView.getMap().getCameraPosition().getZoom() + 1,
                                                                          mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
                    // Marks a zoom animation as running until resetZoomFlag clears it;
                    // stopMapAnimation reads this flag.
                    isAnimatingZoom = true;
                    mapView.getMap().move(newCameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), this::resetZoomFlag);
                }
                return true;
            }

            // Runs whether or not the move finished, so an interrupted double-tap zoom also clears
            // the flag.
            private void resetZoomFlag(boolean finished) {
                isAnimatingZoom = false;
            }

        });
    }

    /**
     * Records every event for getClickPoint, then adjusts gestures by phase. Up or cancel restores
     * scroll and zoom, stops tracking and sets zoomLocked. A down schedules the 100 ms unlock only
     * while zoomLocked is false. A move recenters the zoom focus while scrolling or locked. A
     * second finger disables scroll so a pinch zooms in place.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchEvent = event;
        switch (lastTouchEvent.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mapView.getMap().setScrollGesturesEnabled(true);
                mapView.getMap().setZoomGesturesEnabled(true);
                stopTracking();
                scrollEnabled = true;
                zoomLocked = true;
                break;
            case MotionEvent.ACTION_DOWN:
                if (!zoomLocked) {
                    scheduleUnlock();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollEnabled || zoomLocked) {
                    setZoomFocusPoint();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                disableMapGestures();
                break;
        }
        // The event still goes to the children, so MapKit receives every touch after the flags are
        // set.
        return super.dispatchTouchEvent(event);
    }

    /**
     * After 100 ms of one finger, scroll is enabled and zoom gestures are disabled. The Handler
     * binds to the looper of the calling thread, which is the UI thread for touch dispatch.
     */
    private void scheduleUnlock() {
        unlockHandler = new Handler();
        unlockRunnable = this::unlockMapGestures;
        unlockHandler.postDelayed(unlockRunnable, 100);
    }
    /**
     * Removes a pending unlock, so a second finger within the 100 ms window keeps scrolling off;
     * zoom stays on so the pinch still works.
     */
    private void disableMapGestures() {
        if (unlockHandler != null && unlockRunnable != null) {
            unlockHandler.removeCallbacks(unlockRunnable);
            unlockHandler = null;
            unlockRunnable = null;
        }
        zoomLocked = true;
        mapView.getMap().setScrollGesturesEnabled(false);
        mapView.getMap().setZoomGesturesEnabled(true);
    }
    private void unlockMapGestures() {
        scrollEnabled = true;
        mapView.getMap().setScrollGesturesEnabled(true);
        mapView.getMap().setZoomGesturesEnabled(false);
    }
    /**
     * Fixes the zoom focus at the screen position of the order or saved location, falling back to
     * the touch point. AFFECTS_ALL_GESTURES makes MapKit zoom around it rather than around the
     * fingers.
     */
    private void setZoomFocusPoint() {
        LatLng latLng;
        if (getOrderOrSavedLocation(true) != null) {
            latLng = getOrderOrSavedLocation(true);
        } else {
            latLng = getClickPoint();
        }
        if (latLng != null && mapView != null) {
            Point targetLocation = new Point(latLng.latitude, latLng.longitude);
            ScreenPoint focusPoint = mapView.getMapWindow().worldToScreen(targetLocation);
            mapView.setZoomFocusPoint(focusPoint);
            mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
        }
    }

    /**
     * Converts the last recorded touch to a geographic point; it returns null before any touch,
     * after releaseMap, or when screenToWorld finds no map at that pixel.
     */
    private LatLng getClickPoint() {
        MotionEvent event = lastTouchEvent;
        LatLng latLng = null;
        if (event != null) {
            android.graphics.Point touchPoint = new android.graphics.Point();
            touchPoint.x = (int) lastTouchEvent.getX();
            touchPoint.y = (int) lastTouchEvent.getY();
            if (mapView != null) {
                ScreenPoint screenPoint = new ScreenPoint(touchPoint.x, touchPoint.y);
                Point worldPoint = mapView.getMapWindow().screenToWorld(screenPoint);
                if (worldPoint != null) {
                    latLng = new LatLng(worldPoint.getLatitude(), worldPoint.getLongitude());
                }
            }
        }
        return latLng;
    }

    /**
     * The camera listener is kept in a field so releaseMap can remove the same instance;
     * createMapLayers runs here, so the collections exist once this returns.
     */
    @Override
    protected void setMapListeners() {
        tapListeners = new HashMap<>();
        cameraListener = this::onCameraPositionChanged;
        mapView.getMap().addCameraListener(cameraListener);
        createMapLayers();
    }
    @Override
    protected boolean isMapReady() {
        return true;
    }

    @Override
    public void zoomToPosition(GpsLocation gpsLocation, boolean needZoom) {
        if (this.mapView != null) {
            float needZoomValue;
            if (needZoom) {
                needZoomValue = MapSettings.getInstance().getZoom();
            } else {
                needZoomValue = this.mapView.getMap().getCameraPosition().getZoom();
            }
            if (needZoomValue > 13) {
                isAnimatingZoom = true;
                animateToPointWithZoom(gpsLocation, needZoomValue);
            }
        }
    }

    @Override
    public void onStart() {
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
        super.onStart();
    }

    @Override
    public GpsLocation getCurrentPosition() {
        if (mapView != null) {
            CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
            GpsLocation gpsLocation = new GpsLocation();
            if (pinAdjustEnabled) {
                gpsLocation.setLatitude(cameraPosition.getTarget().getLatitude());
                gpsLocation.setLongitude(cameraPosition.getTarget().getLongitude());
                return adjustForPin(gpsLocation, cameraPosition.getZoom(), true);
            } else {
                gpsLocation.setLatitude(cameraPosition.getTarget().getLatitude());
                gpsLocation.setLongitude(cameraPosition.getTarget().getLongitude());
                return gpsLocation;
            }
        } else {
            return null;
        }
    }

    @Override
    public float getCurrentZoom() {
        if (this.mapView != null) {
            return mapView.getMap().getCameraPosition().getZoom();
        } else {
            return -1;
        }
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point center = getTouchEventMiddlePoint();
        if (mapView != null && center != null) {
            ScreenPoint screenPoint = new ScreenPoint(center.x, center.y);
            Point worldPoint = mapView.getMapWindow().screenToWorld(screenPoint);
            if (worldPoint != null) {
                return new LatLng(worldPoint.getLatitude(), worldPoint.getLongitude());
            }
        }
        return null;
    }
    @Override
    protected GpsLocation getPinPosition() {
        return adjustForPin(new GpsLocation(mapView.getMap().getCameraPosition().getTarget().getLatitude(),
                                         mapView.getMap().getCameraPosition().getTarget().getLongitude()), mapView.getMap().getCameraPosition().getZoom(), true);
    }
    @Override
    public GpsLocation screenToGeo(double x, double y) {
        double topPadding = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (this.mapView != null) {
            ScreenPoint screenPoint = new ScreenPoint((float) x, (float) Math.max(y - topPadding, 0.0));
            Point geoPoint = this.mapView.getMapWindow().screenToWorld(screenPoint);
            if (geoPoint != null) {
                return new GpsLocation(geoPoint.getLatitude(), geoPoint.getLongitude());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    @Override
    protected GpsLocation adjustForPin(GpsLocation gpsLocation, double zoom, boolean needFix) {
        int adjustedY = getPinViewTopMarginPx();
        int adjustedX = ScreenUtils.getScreenWidth() / 2;
        ScreenPoint screenPoint = new ScreenPoint((float) adjustedX, adjustedY);
        Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);
        if (geoPoint != null) {
            Point cameraPoint = mapView.getMap().getCameraPosition().getTarget();
            double difference = Math.abs(geoPoint.getLatitude() - cameraPoint.getLatitude());
            if (needFix) {
                difference = -difference;
            }
            GpsLocation adjustedLocation = new GpsLocation();
            adjustedLocation.setLongitude(gpsLocation.getLongitude());
            adjustedLocation.setLatitude(gpsLocation.getLatitude() - difference);
            return adjustedLocation;
        } else {
            return gpsLocation;
        }
    }

    @Override
    public void releaseMap() {
        clearCircles();
        this.mapView.getMap().removeCameraListener(cameraListener);
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
        clearMarkers();
        this.mapView = null;
        glassCollection.clear();
    }

    @Override
    public void clearMarkers() {
        for (PlacemarkMapObject placemarkMapObject : markerMap.keySet()) {
            if (placemarkMapObject != null && placemarkMapObject.isValid()) {
                markerCollection.remove(placemarkMapObject);
            }

        }
        markerCollection.clear();
        tapListeners.clear();
        markerMap.clear();
        routeCollection.clear();
        currentRoute = null;
    }
    @Override
    public void resetZoom() {
        if (this.mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(this.mapView.getMap().getCameraPosition().getTarget(),
                                                                    MapSettings.getInstance().getMaxZoom(),
                                                                    0.0f,
                                                                    0.0f);
            this.mapView.getMap().move(cameraPosition);
        }
    }
    @Override
    public void showPulseCircle() {
        if (mapView != null) {
            Order order = OrderProvider.getInstance().getCurrentOrder();
            if (order != null) {
                AddressAfterCreating address = order.getFirstRoutePoint();
                if (address != null && address.hasCoordinates()) {
                    int pulseCircleColor = getResources().getColor(R.color.black25);
                    Point circleCenter = new Point(address.getLatitude(), address.getLongitude());
                    Circle circle = new Circle(circleCenter, 0);
                    // The two zeros are stroke color and stroke width, so only the fill is drawn.
                    CircleMapObject circleMapObject = circleCollection.addCircle(circle, 0, 0, pulseCircleColor);
                    if (circleMapObject.isValid()) {
                        pulseCircles.add(circleMapObject);
                    }
                    animatePulse(circleCenter, circleMapObject, getScreenWidthInMeters(), 0.0);
                    fadeOutCircle(circleMapObject);
                }
            }
        }
    }
    @Override
    protected void clearCircles() {
        for (CircleMapObject circleMapObject : pulseCircles) {
            if (circleMapObject != null && circleMapObject.isValid()) {
                pulseCircles.remove(circleMapObject);
            }
            if (circleMapObject != null && circleMapObject.isValid()) {
                circleCollection.remove(circleMapObject);
            }
        }
    }
    @Override
    public void setZoom(float zoom) {
        if (mapView == null) {
            return;
        }
        float maxZoomLevel = mapView.getMap().getMaxZoom();
        float minZoomLevel = mapView.getMap().getMinZoom();
        if (zoom <= maxZoomLevel && zoom >= minZoomLevel) {
            CameraPosition initialCameraPosition = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(),
                                                                      zoom,
                                                                      mapView.getMap().getCameraPosition().getAzimuth(),
                                                                      mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(initialCameraPosition);
        }
    }

    @Override
    protected void updateMarkers(List<MapItem> items, boolean shouldClear) {

        if (items == null || shouldClear) {
            clearMarkers();
        }
        if (mapView != null && items != null) {

            removeStaleMarkers(items);
            long markerDuration = 0;
            Calendar lastTime = null;
            Calendar startTime;

            // Sorting before the loop sets the order that the stagger below follows, since each
            // new marker's delay is measured from the previous new marker.
            Collections.sort(items, MarkerComparators.markerComparator());

            PlacemarkMapObject marker;
            for (MapItem item : items) {
                if (item != null && item.isMarker()) {
                    LatLng latLng = item.getPosition();
                    Point geoPoint = new Point(latLng.latitude, latLng.longitude);
                    marker = findMarkerFor(item);
                    if (marker != null) {
                        if (item.getId() > 0) {
                            // Crew markers (positive id) fade to 0.35 when the crew is unavailable
                            // and not highlighted; the new-marker branch below uses the same rule
                            // written the other way round.
                            marker.setOpacity(!isCrewAvailable(item.getId()) && !item.isHighlighted() ? 0.35f : 1.0f);
                        }
                        transferMarkerQueue(marker, item);
                        animateMarkerMove(marker);
                    } else {
                        marker = addMarker(item, geoPoint);
                        if (item.getId() > 0) {
                            marker.setOpacity(isCrewAvailable(item.getId()) || item.isHighlighted() ? 1.0f : 0.35f);
                        }
                        // Staggers the first redraw of new markers by the gaps between their first
                        // track timestamps. For example, first points at 0, 1500 and 1000 ms give
                        // delays 0, 1500 and 0 (the negative gap is clamped). If a first marker
                        // has an empty queue, lastTime stays null and the next new marker is also
                        // scheduled at 0.
                        if (lastTime == null) {
                            markerDuration = 0;
                            scheduleMarkerRedraw(marker, markerDuration);
                            TrackPoint firstPoint = item.getTrackQueue().peek();
                            if (firstPoint != null) {
                                lastTime = firstPoint.getCalendar();
                            }
                        } else {
                            TrackPoint newPoint = item.getTrackQueue().peek();
                            if (newPoint != null) {
                                startTime = newPoint.getCalendar();
                                markerDuration = Math.max(startTime.getTimeInMillis() - lastTime.getTimeInMillis(), 0);
                                scheduleMarkerRedraw(marker, markerDuration);
                                lastTime = startTime;
                            }
                        }
                    }
                } else if (item != null && !item.isMarker()) {
                    // Every non-marker item must be a RouteModel, or this cast throws.
                    drawRoute((RouteModel) item);
                }
            }
        }
    }

    /**
     * Compares queue references, not contents. The old item stays as the value in markerMap, so
     * giving it the new queue lets the next animateMarkerMove read the fresh points through it.
     */
    private void transferMarkerQueue(PlacemarkMapObject marker, MapItem newItem) {
        MapItem oldItem = markerMap.get(marker);
        if (oldItem != null && (oldItem.getTrackQueue() != newItem.getTrackQueue())) {
            oldItem.setTrackQueue(newItem.getTrackQueue());
        }
    }

    /**
     * Declares Exception so it fits RxJava's Action, whose run method may throw.
     */
    private void runMarkerRedraw(PlacemarkMapObject marker) throws Exception {
        animateMarkerMove(marker);
    }
    /**
     * The redraw runs after the delay on the Android main thread. Errors go to Logger instead
     * of the subscriber.
     */
    private void scheduleMarkerRedraw(PlacemarkMapObject newMarker, long milliseconds) {
        // The timer waits on the io scheduler and delivers on the main thread, so the placemark
        // and the ValueAnimator are touched on the UI thread. The Disposable goes into disposables
        // so pending redraws can be disposed with the rest.
        Disposable disposable = Completable.timer(milliseconds, TimeUnit.MILLISECONDS)
                                           .subscribeOn(Schedulers.io())
                                           .observeOn(AndroidSchedulers.mainThread())
                                           .subscribe(() -> runMarkerRedraw(newMarker), Logger.getInstance()::logException);
        disposables.add(disposable);
    }

    private void updateMarkerPosition(PlacemarkMapObject marker, Point position) {
        // Skips placemarks that are no longer valid, for example ones removed by clearMarkers
        // while an animation frame was still pending.
        if (marker != null && marker.isValid() && position != null) {
            marker.setGeometry(position);
        }
    }

    /**
     * Collects placemarks to drop and removes them after the loop, because removing from markerMap
     * while iterating its keySet would throw ConcurrentModificationException. Positive ids are
     * dropped when isOverlapping finds no match in the new list. Negative ids follow the per-id
     * rules below, ids missing from the switch are kept, and id 0 is never dropped.
     */
    private void removeStaleMarkers(List<MapItem> newMarkers) {
        List<PlacemarkMapObject> removedMarkers = new ArrayList<>();
        for (PlacemarkMapObject marker : markerMap.keySet()) {
            if (marker != null) {
                MapItem currentItem = markerMap.get(marker);
                if (currentItem != null && currentItem.getId() != null) {
                    int currentIconId = currentItem.getId();
                    if (currentIconId > 0 && !isOverlapping(newMarkers, currentItem)) {
                        removedMarkers.add(marker);
                        MapObjectTapListener tapListener = findTapListener(currentItem);
                        if (tapListener != null) {
                            tapListeners.remove(tapListener);
                        }

                    } else if (currentIconId < 0) {
                        // Null when the new list has no item with this id; isSameGroup and the
                        // -102 position check receive it as is.
                        MapItem newItem = findItemById(currentItem.getId(), newMarkers);
                        switch (currentItem.getId()) {
                            // Id -103 is kept on MAIN_SCREEN_CREWS only while isSameGroup holds,
                            // and is dropped on every other screen.
                            case -103:
                                if (screenType == ScreenType.MAIN_SCREEN_CREWS) {
                                    if (!isSameGroup(currentItem, newItem)) {
                                        removedMarkers.add(marker);
                                        MapObjectTapListener tapListener = findTapListener(currentItem);
                                        if (tapListener != null) {
                                            tapListeners.remove(tapListener);
                                        }
                                    }
                                } else {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                }
                                break;
                            case -102:
                                // Id -102 is dropped when no new item overlaps it, or when the new
                                // item with the same id sits at a different position, so a moved
                                // marker is rebuilt rather than animated.
                                if (!isOverlapping(newMarkers, currentItem)) {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                } else if (newItem != null && !GeoUtils.isSameLatLng(newItem.getPosition(), currentItem.getPosition())) {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                }
                                break;
                            case -101:
                                // Id -101 keeps its marker only on MAIN_SCREEN_CREWS while
                                // isSameGroup holds; all other branches drop it.
                                if (screenType == ScreenType.MAIN_SCREEN_CREWS) {
                                    if (!isSameGroup(currentItem, newItem)) {
                                        removedMarkers.add(marker);
                                        MapObjectTapListener tapListener = findTapListener(currentItem);
                                        if (tapListener != null) {
                                            tapListeners.remove(tapListener);
                                        }
                                    }
                                } else if (screenType == ScreenType.PRE_SCREEN_CREWS) {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                } else if (screenType == ScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                        screenType == ScreenType.RIPPLE_ANIMATION ||
                                        screenType == ScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                } else {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                }
                                break;
                            case -105:
                                // Id -105 is dropped when the ripple was already shown or its
                                // start and end times are no longer current; the shown flag is
                                // reset to false here.
                                if (RippleProvider.getInstance().isShown() || !isRippleActual(currentItem.getRippleStart(), currentItem.getRippleEnd())) {
                                    RippleProvider.getInstance().setShown(false);
                                    removedMarkers.add(marker);
                                }
                                break;
                            case -100:
                                // Id -100 is dropped when the group changed. On MAIN_SCREEN_CREWS
                                // it is also dropped when either crew group id is null or the two
                                // differ. On the arrival and pre-screen crew screens it is always
                                // dropped, and on other screens it is kept.
                                if (!isSameGroup(currentItem, newItem)) {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                } else if (screenType == ScreenType.MAIN_SCREEN_CREWS) {
                                    Integer newGroupId = getCrewGroupId(newItem);
                                    Integer currentGroupId = getCrewGroupId(currentItem);
                                    if (newGroupId == null || currentGroupId == null || !newGroupId.equals(currentGroupId)) {
                                        removedMarkers.add(marker);
                                        MapObjectTapListener tapListener = findTapListener(currentItem);
                                        if (tapListener != null) {
                                            tapListeners.remove(tapListener);
                                        }
                                    }
                                } else if (screenType == ScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                                        screenType == ScreenType.PRE_SCREEN_CREWS) {
                                    removedMarkers.add(marker);
                                    MapObjectTapListener tapListener = findTapListener(currentItem);
                                    if (tapListener != null) {
                                        tapListeners.remove(tapListener);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Removing from markerMap before the layer means the second isValid check still sees the
        // placemark valid, so both removals happen.
        for (PlacemarkMapObject marker : removedMarkers) {
            if (marker != null && marker.isValid()) {
                markerMap.remove(marker);
            }
            if (marker != null && marker.isValid()) {
                markerCollection.remove(marker);
            }
        }
    }

    /**
     * Returns the first listener whose item has an equal id, comparing boxed Integers with equals;
     * null when the item is null or nothing matches.
     */
    private MapObjectTapListener findTapListener(MapItem item) {
        if (item != null) {
            for (MapObjectTapListener tapListener : tapListeners.keySet()) {
                if (tapListener == null) {
                    continue;
                }
                MapItem tapViewItem = tapListeners.get(tapListener);
                if (tapViewItem != null && tapViewItem.getId() != null && tapViewItem.getId().equals(item.getId())) {
                    return tapListener;
                }
            }
        }
        return null;
    }
    /**
     * Positive ids match by id. Negative ids match by id when the item is selected, otherwise by
     * equal position, so a new item at the same spot reuses the placemark even with another
     * negative id. The loop does not stop early, so the last match wins. An entry with id 0 never
     * matches.
     */
    private PlacemarkMapObject findMarkerFor(MapItem item) {
        PlacemarkMapObject result = null;

        if (item != null && item.isMarker()) {

            for (PlacemarkMapObject m : markerMap.keySet()) {
                MapItem itx = markerMap.get(m);
                if (itx != null) {
                    Integer iconId = itx.getId();
                    if (iconId > 0) {
                        if (item.getId() != null && item.getId().equals(iconId)) {
                            result = m;
                        }
                    } else if (iconId < 0) {
                        if (isSelected(item)) {
                            if (item.getId() != null && item.getId().equals(iconId)) {
                                result = m;
                            }
                        } else if (iconId == -102) {
                            if (GeoUtils.isSameLatLng(item.getPosition(), itx.getPosition())) {
                                result = m;
                            }
                        } else {
                            if (GeoUtils.isSameLatLng(item.getPosition(), itx.getPosition())) {
                                result = m;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private MapObjectTapListener createTapListener(MapItem item) {
        // The lambda captures the item, so a tap reports the item the marker was built for;
        // returning true marks the tap as handled.
        return (mapObject, point) -> handleMarkerTap(item, mapObject, point);
    }
    private boolean handleMarkerTap(MapItem item, MapObject mapObject, Point point) {
        markerTapHandler.handleTap(item);
        return true;
    }

    /**
     * Selected markers anchor at three quarters of the icon height, others at the center. Markers
     * with id -102 or a null id get no tap listener. The listener is also stored in tapListeners
     * so removeStaleMarkers can find and drop it.
     */
    private PlacemarkMapObject addMarker(MapItem item, Point position) {
        CustomMapMarkerView markerView = createMarkerView(item, needsZoomAdjust(item));
        PlacemarkMapObject newMarker = markerCollection.addPlacemark(position, toImageProvider(markerView));
        if (!isSelected(item)) {
            newMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        } else {
            newMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
        }
        if (item.getId() != null && item.getId() != -102) {
            MapObjectTapListener tapListener = createTapListener(item);
            tapListeners.put(tapListener, item);
            newMarker.addTapListener(tapListener);
        }
        putMarker(newMarker, item);
        return newMarker;
    }
    private ImageProvider toImageProvider(CustomMapMarkerView markerView) {
        // The marker view is rendered to a new bitmap on each call, so each placemark gets its own
        // image.
        return ImageProvider.fromBitmap(DrawableUtils.toBitmap(markerView));
    }

    /**
     * Moves a crew marker one step along its track. The start is the current point or the polled
     * head of the queue, and the end is the peeked next point. The icon is rotated to the bearing,
     * and the move lasts the remaining time left by a canceled run or the point's full duration. A
     * step with no movement polls the end point and schedules the next redraw after that duration.
     * A moving step animates and lets the end listener chain the next step.
     */
    private void animateMarkerMove(PlacemarkMapObject marker) {
        TrackPoint startPoint = getCurrentTrackPoint(marker);
        if (startPoint == null) {
            return;
        }
        MapItem item = markerMap.get(marker);
        if (item == null) {
            return;
        }
        Queue<TrackPoint> queue = item.getTrackQueue();
        // getCurrentTrackPoint may have polled the last entry, so the queue is checked again
        // before peeking.
        if (queue.isEmpty()) {
            return;
        }
        TrackPoint endPoint = queue.peek();
        if (endPoint == null || !endPoint.isValid()) {
            return;
        }
        float connectionAngle = startPoint.getBearingTo(endPoint);
        // fall back to the bearing between the points when no course angle is set
        if (connectionAngle == -1.0f) {
            GeoUtils geoUtils = new GeoUtils();
            connectionAngle = geoUtils.bearingBetween(startPoint.getLatLng(), endPoint.getLatLng());
        }
        Bitmap originalBitmap = MapUtils.getRotatedBitmap(CrewType.getIcon(item.getIconType(MarkerComparators.crewTypeComparator())), connectionAngle);
        if (hasSelection(item)) {
            Bitmap overlayBitmap = getSelectionBitmap();
            if (overlayBitmap != null) {
                originalBitmap = DrawableUtils.applyOverlay(originalBitmap, overlayBitmap);
            }
        }
        // Caching is off and each bitmap gets a fresh random id, so MapKit takes every rotated
        // icon as a new image.
        marker.setIcon(ImageProvider.fromBitmap(originalBitmap, false, UUID.randomUUID().toString()));
        long duration;
        if (startPoint.getRemainingTime() != 0) {
            duration = startPoint.getRemainingTime();
        } else {
            duration = startPoint.getDuration();
        }
        ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), startPoint.getLatLng(), endPoint.getLatLng());
        // Polling here consumes the point the marker is already standing on; the scheduled redraw
        // then starts from the next entry after the wait.
        if (startPoint.hasSamePosition(endPoint)) {
            queue.poll();
            scheduleMarkerRedraw(marker, duration);

            // Diagnostic logging runs only for the item with id 1.
            if (item.getId() == 1)
                Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", startPoint.getLatLng()
                                                                                                                                                                  .toString(),
                                                                                                                                                duration));

            return;
        } else {
            if (item.getId() == 1)
                Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", startPoint.getLatLng()
                                                                                                                                                                                                     .toString(), endPoint
                                                                                                                                                                                                             .getLatLng()
                                                                                                                                                                                                             .toString(), duration, queue
                                                                                                                                                                                                                                                     .size()));
        }
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(createMarkerUpdateListener(marker, startPoint, item));
        animator.addListener(createMarkerAnimatorListener(marker, startPoint, endPoint, duration, animator, item, queue));
        // Kept in runningAnimators until onAnimationEnd removes it.
        runningAnimators.add(animator);
        animator.start();
    }

    /**
     * Writes each interpolated position into startPoint itself and marks it as the item's current
     * point. After a cancel the start point therefore holds the last drawn position, and the next
     * run resumes from there rather than jumping back.
     */
    private void onMarkerAnimationUpdate(TrackPoint startPoint, MapItem item, PlacemarkMapObject marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedValue = (LatLng) animation.getAnimatedValue();
            if (animatedValue != null) {
                if (startPoint != null) {
                    startPoint.setLatLng(animatedValue);
                }
                if (item != null) {
                    item.setCurrentPoint(startPoint);
                }
                updateTrackedPosition(animatedValue.latitude, animatedValue.longitude);
                updateMarkerPosition(marker, new Point(animatedValue.latitude, animatedValue.longitude));
            }
        }
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject marker, TrackPoint startPoint, MapItem item) {
        return animation -> onMarkerAnimationUpdate(startPoint, item, marker, animation);
    }

    /**
     * Cancel only sets a flag, because Android calls onAnimationEnd after onAnimationCancel, and
     * the end handler does the actual bookkeeping for both cases.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject marker, TrackPoint startPoint,
                                                                   TrackPoint endPoint, long duration,
                                                                   ValueAnimator animator, MapItem item, Queue<TrackPoint> queue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                item.setAnimationCanceled(false);

                if (item.getId() == 1)
                    Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", "animation start");

                // The start time and a zero remaining time are stored on the start point so the
                // end handler can compute how much of the run was left.
                startPoint.setAnimationStartTime(System.currentTimeMillis());
                startPoint.setRemainingTime(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (item.isAnimationCanceled()) {
                    if (item.getId() == 1)
                        Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");

                    // Saves the unplayed time for the next run. For example, 3000 ms canceled
                    // after 1800 ms leaves 1200 ms, which animateMarkerMove then uses instead of
                    // the full duration.
                    long timeTaken = System.currentTimeMillis() - startPoint.getAnimationStartTime();
                    startPoint.setRemainingTime(Math.max(duration - timeTaken, 0));

                    item.setCurrentPoint(startPoint);
                } else {
                    if (item.getId() == 1)
                        Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", "animation finished");

                    // Clearing the current point makes getCurrentTrackPoint poll the queue head,
                    // which is the point just reached, so it becomes the start of the next leg.
                    if (!queue.isEmpty()) {
                        item.setCurrentPoint(null);
                        animateMarkerMove(marker);
                    } else {
                        item.setCurrentPoint(endPoint);
                    }
                }
                runningAnimators.remove(animator);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                item.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    /**
     * A null placemark is ignored, and the map is recreated if it was set to null, so callers
     * never see a missing map.
     */
    private void putMarker(PlacemarkMapObject marker, MapItem item) {
        if (marker == null) {
            return;
        }
        if (this.markerMap == null) {
            this.markerMap = new HashMap<>();
        }
        this.markerMap.put(marker, item);
    }

    /**
     * Returns null for invalid placemarks, unknown items, null or negative ids (non-crew markers
     * never animate) and queues with fewer than two points. Otherwise it returns the saved current
     * point or polls the head, e.g. [A,B,C] with no current point returns A and leaves [B,C].
     */
    private TrackPoint getCurrentTrackPoint(PlacemarkMapObject marker) {
        if (marker == null || !marker.isValid()) {
            return null;
        }
        MapItem mapItem = markerMap.get(marker);
        if (mapItem == null) {
            return null;
        }
        if (mapItem.getId() == null || mapItem.getId() < 0) {
            return null;
        }

        Queue<TrackPoint> trackQueue = mapItem.getTrackQueue();
        if (trackQueue.size() <= 1) {
            return null;
        }
        TrackPoint currentPosition = mapItem.getCurrentPoint();
        if (currentPosition == null || !currentPosition.isValid()) {
            currentPosition = trackQueue.poll();
        }
        return currentPosition;
    }

    /**
     * The sublayer names tie each collection to its sublayer; the strings in appendSublayer and
     * addMapObjectLayer must match. The three ground layers are added before the placemark layer.
     */
    private void createMapLayers() {
        this.mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("glassLayer", SublayerFeatureType.GROUND);
        this.mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("circleLayer", SublayerFeatureType.GROUND);
        this.mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("routeLayer", SublayerFeatureType.GROUND);
        this.mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);
        routeCollection = this.mapView.getMapWindow().getMap().addMapObjectLayer("routeLayer");
        circleCollection = this.mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");
        markerCollection = this.mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
        glassCollection = this.mapView.getMapWindow().getMap().addMapObjectLayer("glassLayer");
    }

    @Override
    protected void addWorldMaskPolygon() {
        List<Point> loopPoints = new ArrayList<>();
        loopPoints.add(new Point(-89.3, 179.9999));
        loopPoints.add(new Point(89.3, 179.9999));
        loopPoints.add(new Point(89.3, -179.9999));
        loopPoints.add(new Point(-89.3, -179.9999));
        LinearRing linearRing = new LinearRing(loopPoints);
        List<LinearRing> interiorRings = new ArrayList<>();
        Polygon polygon = new Polygon(linearRing, interiorRings);
        PolygonMapObject polygonMapObject = glassCollection.addPolygon(polygon);
        polygonMapObject.setStrokeWidth(0);
        polygonMapObject.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
    }
    @Override
    protected void applyZoomLimits() {
        if (this.defaultPinPosition != null && this.mapView != null) {
            this.targetZoom = MapSettings.getInstance().getZoom();
            CameraPosition initialCameraPosition = new CameraPosition(new Point(defaultPinPosition.getLatitude(), defaultPinPosition.getLongitude()),
                                                                           MapSettings.getInstance().getZoom(),
                                                                           0.0f,
                                                                           0.0f);
            this.mapView.getMap().move(initialCameraPosition);
        }
    }

    /**
     * Ignores frames of a move that has not finished and moments when shouldReportPosition is
     * false. The region check tests the unadjusted camera target even when the pin-shifted
     * position is reported. A report carries the time it was made, also stored in
     * lastCameraUpdateTime.
     */
    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource, boolean finished) {
        if (!finished || !shouldReportPosition()) {
            return;
        }
        GpsLocation newPosition = new GpsLocation();
        newPosition.setLatitude(cameraPosition.getTarget().getLatitude());
        newPosition.setLongitude(cameraPosition.getTarget().getLongitude());
        if (pinAdjustEnabled) {
            GpsLocation adjustedPosition = adjustForPin(newPosition, cameraPosition.getZoom(), true);
            LatLng testLatLng = new LatLng(newPosition.getLatitude(), newPosition.getLongitude());
            if (RegionProvider.getInstance().isLocationValid(testLatLng)) {
                lastCameraUpdateTime = System.currentTimeMillis();
                adjustedPosition.setTime(lastCameraUpdateTime);
                cameraPositionListener.onPositionChanged(adjustedPosition);
            }
        } else {
            LatLng testLatLng = new LatLng(newPosition.getLatitude(), newPosition.getLongitude());
            if (RegionProvider.getInstance().isLocationValid(testLatLng)) {
                lastCameraUpdateTime = System.currentTimeMillis();
                newPosition.setTime(lastCameraUpdateTime);
                cameraPositionListener.onPositionChanged(newPosition);
            }
        }
    }

    /**
     * Moves north-up with a 2 long linear animation; continueZoomAdjust starts the next step from
     * the callback.
     */
    private void animateToPointWithZoom(GpsLocation gpsLocation, float zoom) {
        cameraTarget = new Point(gpsLocation.getLatitude(), gpsLocation.getLongitude());

        final CameraPosition cameraPosition = new CameraPosition(cameraTarget, zoom, 0, 0);

        if (mapView != null) {
            mapView.getMap().move(cameraPosition, new Animation(Animation.Type.LINEAR, 2), finished -> continueZoomAdjust(zoom, gpsLocation, finished));
        }
    }
    /**
     * Each finished step zooms out by 0.025 while the zoom is above 13 and canContinueZoom allows
     * it. For example, 13.05 goes to 13.025 and then 13.0, where the loop stops and clears
     * isAnimatingZoom. An interrupted move (finished false) ends the loop without touching the
     * flag.
     */
    private void continueZoomAdjust(float zoom, GpsLocation gpsLocation, boolean finished) {
        if (finished) {
            if (zoom > 13 && canContinueZoom()) {
                animateToPointWithZoom(gpsLocation, zoom - 0.025f);
            } else {
                isAnimatingZoom = false;
            }
        }
    }

    /**
     * animateWithZoomRange passes the zoom just applied, then the map's max zoom, then its min
     * zoom, in parameter order. With state -1 the zoom rises by 0.025 while targetZoom is below
     * the second value. With state 1 it falls by 0.025 while targetZoom is above the third. Each
     * step recomputes the state and moves again, which calls back here, so the loop runs until the
     * state no longer asks for that direction.
     */
    private void adjustZoomStep(float minimumZoom, float currentZoom, float requestedZoom, LatLng northWestCoords,
                                LatLng southEastCoords, LatLng northEastCoords, LatLng southWestCoords, boolean finished) {
        if (!finished) {
            return;
        }
        if (isPinAdjustActive()) {
            float iterationZoom;

            if (pinAdjustState == -1 && targetZoom < currentZoom) {
                iterationZoom = minimumZoom + 0.025f;
            } else if (pinAdjustState == 1 && targetZoom > requestedZoom) {
                iterationZoom = minimumZoom - 0.025f;
            } else {
                isAnimatingZoom = false;
                return;
            }
            if ((pinAdjustState == -1 && targetZoom != currentZoom)
                    || (pinAdjustState == 1 && targetZoom != requestedZoom)) {
                targetZoom = iterationZoom;
                // Each step recenters on lastKnownPoint shifted by applyVerticalOffset; without a
                // known point the loop stops.
                if (lastKnownPoint != null) {
                    GpsLocation centerPoint = new GpsLocation(lastKnownPoint.latitude, lastKnownPoint.longitude);
                    applyVerticalOffset(centerPoint);

                    pinAdjustState = computePinAdjustState(northWestCoords, southEastCoords, northEastCoords, southWestCoords);
                    animateWithZoomRange(centerPoint, northWestCoords, southEastCoords, northEastCoords, southWestCoords, iterationZoom);

                    // On the ripple screen, onZoomedOut fires once when the whole-number zoom
                    // drops from above 14 to 14 or below, e.g. saved 15 then 14.
                    if (screenType == ScreenType.RIPPLE_ANIMATION && mapView != null) {
                        int newZoom = (int) mapView.getMap().getCameraPosition().getZoom();
                        if (newZoom <= 14 && savedZoom > 14) {
                            onZoomedOut();
                        }
                        savedZoom = newZoom;
                    }
                } else {
                    isAnimatingZoom = false;
                }
            } else {
                isAnimatingZoom = false;
                // The loop ended, so targetZoom is synced to the real camera zoom for the next
                // zoomToPoints.
                targetZoom = mapView.getMap().getCameraPosition().getZoom();
            }
        } else {
            isAnimatingZoom = false;
            targetZoom = mapView.getMap().getCameraPosition().getZoom();
        }
    }

    @Override
    protected void applyVerticalOffset(GpsLocation location) {
        if (mapView != null) {
            int halfHeight = getHeight() / 2;
            int halfWidth = getWidth() / 2;
            int visibleHeight = getHeight() - topPadding;
            // screen row whose distance to the camera target gives the latitude shift
            int offsetY = halfHeight + (halfHeight - visibleHeight) + visibleHeight / 2;
            ScreenPoint screenPoint = new ScreenPoint(halfWidth, offsetY);
            Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);
            if (geoPoint != null) {
                Point cameraPoint = mapView.getMap().getCameraPosition().getTarget();
                double difference = Math.abs(geoPoint.getLatitude() - cameraPoint.getLatitude());
                location.setLatitude(location.getLatitude() - difference);
            }
        }
    }

    @Override
    protected void zoomToBounds(GpsLocation centerPoint, List<GpsLocation> points) {
        PolylineBuilder builder = new PolylineBuilder();
        for (GpsLocation location : points) {
            builder.append(new Point(location.getLatitude(), location.getLongitude()));
        }
        BoundingBox bounds = BoundingBoxHelper.getBounds(builder.build());
        CameraPosition boundsPosition = mapView.getMap().cameraPosition(bounds);
        CameraPosition cameraPosition = new CameraPosition(boundsPosition.getTarget(), boundsPosition.getZoom() - 0.8f,
                                                           boundsPosition.getAzimuth(), boundsPosition.getTilt());
        mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    @Override
    protected void zoomToPoints(GpsLocation centerPoint, GpsLocation[] routePoints) {
        LatLng northWestCoords = GeoUtils.getExtremePoint(routePoints, GeoUtils.Direction.NORTH);
        LatLng southEastCoords = GeoUtils.getExtremePoint(routePoints, GeoUtils.Direction.SOUTH);
        LatLng northEastCoords = GeoUtils.getExtremePoint(routePoints, GeoUtils.Direction.EAST);
        LatLng southWestCoords = GeoUtils.getExtremePoint(routePoints, GeoUtils.Direction.WEST);
        if (centerPoint != null) {
            Point targetPoint = new Point(centerPoint.getLatitude(), centerPoint.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(targetPoint, targetZoom, mapView.getMap().getCameraPosition().getAzimuth(),
                                                               mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(cameraPosition, getCurrentAnimation(), finished ->
                    startPinAdjust(northWestCoords, southEastCoords, northEastCoords, southWestCoords, centerPoint, finished));
        }
    }

    /**
     * Runs whether or not the first move finished. State 0 means no zoom change is needed, so the
     * loop starts only for a nonzero state.
     */
    private void startPinAdjust(LatLng northWestCoords, LatLng southEastCoords, LatLng northEastCoords, LatLng southWestCoords, GpsLocation targetPoint, boolean finished) {
        pinAdjustState = computePinAdjustState(northWestCoords, southEastCoords, northEastCoords, southWestCoords);
        lastPinAdjustState = pinAdjustState;
        if (pinAdjustState != 0) {
            isAnimatingZoom = true;
            animateWithZoomRange(targetPoint, northWestCoords, southEastCoords, northEastCoords, southWestCoords, targetZoom);
        }
    }

    /**
     * Projects the extremes to the screen. Their vertical and horizontal pixel spans (clamped at
     * 0) are compared with the padded view size in calculateZoomDirection. The horizontal span is
     * taken from the west extreme (leftPoint) to the east extreme (rightPoint), which is positive
     * on a north-up map. It returns 0 when the map is released or any point or projection is
     * missing.
     */
    private int computePinAdjustState(LatLng northWestCoords, LatLng southEastCoords, LatLng northEastCoords, LatLng southWestCoords) {
        if (mapView != null && northWestCoords != null
                && southEastCoords != null && northEastCoords != null && southWestCoords != null) {
            Point topPoint = new Point(northWestCoords.latitude, northWestCoords.longitude);
            Point bottomPoint = new Point(southEastCoords.latitude, southEastCoords.longitude);
            Point rightPoint = new Point(northEastCoords.latitude, northEastCoords.longitude);
            Point leftPoint = new Point(southWestCoords.latitude, southWestCoords.longitude);

            ScreenPoint screenNorth = mapView.getMapWindow().worldToScreen(topPoint);
            ScreenPoint screenSouth = mapView.getMapWindow().worldToScreen(bottomPoint);
            ScreenPoint screenEast = mapView.getMapWindow().worldToScreen(leftPoint);
            ScreenPoint screenWest = mapView.getMapWindow().worldToScreen(rightPoint);

            if (screenNorth != null && screenSouth != null && screenEast != null && screenWest != null) {
                double topDistance;
                double bottomDistance;
                double rightDistance;
                double leftDistance;

                // On DRIVER_LOCATION, topPadding is set to 0 in the field itself, so the change
                // remains after this call.
                if (screenType == ScreenType.DRIVER_LOCATION) {
                    topPadding = 0;
                }

                // For example, height 1600, topPadding 300, verticalPadding 100 and
                // horizontalPadding 50 give bottom 1100 and top 1150. A width of 1000 gives left
                // 900 and right 950.
                bottomDistance = Math.max((getHeight() - (topPadding + verticalPadding * 2)), 0);
                leftDistance = Math.max((getWidth() - horizontalPadding * 2), 0);
                topDistance = Math.max(getHeight() - (topPadding + verticalPadding + horizontalPadding), 0);
                rightDistance = Math.max(getWidth() - horizontalPadding, 0);

                return calculateZoomDirection(topDistance, bottomDistance,
                                    rightDistance, leftDistance,
                                    Math.max(screenSouth.getY() - screenNorth.getY(), 0),
                                    Math.max(screenWest.getX() - screenEast.getX(), 0));
            }
        }
        return 0;
    }

    /**
     * Moves to the position at the given zoom, keeping azimuth and tilt; adjustZoomStep runs from
     * the callback, which keeps the fit loop going.
     */
    public void animateWithZoomRange(GpsLocation position, LatLng northWestCoords, LatLng southEastCoords,
                                      LatLng northEastCoords, LatLng southWestCoords, float zoom) {
        if (this.mapView != null) {
            float maximumZoom = mapView.getMap().getMaxZoom();
            float minimumZoom = mapView.getMap().getMinZoom();
            cameraTarget = new Point(position.getLatitude(), position.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(cameraTarget, zoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(cameraPosition, getCurrentAnimation(), finished ->
                    adjustZoomStep(zoom, maximumZoom, minimumZoom, northWestCoords, southEastCoords, northEastCoords, southWestCoords, finished));
        }
    }
    @Override
    public void moveToPoint(GpsLocation position, boolean withAnimation) {
        if (canMoveToPoint && this.mapView != null) {
            if (position != null && position.isValid()) {
                if (mode == MapMode.CREATE_ORDER) {
                    withAnimation &= zoomAllowed;
                }
                canMoveToPoint = false;
                Point geoPoint;
                if (pinAdjustEnabled) {
                    GpsLocation adjustedPoint = adjustForPin(position, mapView.getMap().getCameraPosition().getZoom(), false);
                    geoPoint = new Point(adjustedPoint.getLatitude(), adjustedPoint.getLongitude());
                } else {
                    geoPoint = new Point(position.getLatitude(), position.getLongitude());
                }
                CameraPosition cameraPosition = new CameraPosition(geoPoint,
                                                                   mapView.getMap().getCameraPosition().getZoom(),
                                                                   0.0f,
                                                                   0.0f);
                if (withAnimation) {
                    mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), this::onMoveFinished);
                } else {
                    mapView.getMap().move(cameraPosition);
                    canMoveToPoint = true;
                }
            }
        }
    }

    /**
     * Runs even for an interrupted move, so the lock never stays set after an animated move.
     */
    private void onMoveFinished(boolean finished) {
        canMoveToPoint = true;
    }
    @Override
    public void stopMapAnimation() {
        if (cameraTarget != null) {
            if (isAnimatingZoom) {
                CameraPosition cameraPosition = new CameraPosition(cameraTarget, 13.0f, 0, 0);
                mapView.getMap().move(cameraPosition);
            }
        }
        isAnimatingZoom = false;
    }

    /**
     * Measures the distance in meters along the top edge, between the geo points at x 0 and at the
     * screen width; 0 when the map is released or either corner maps to no point.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint screenPointLeft = new ScreenPoint(0, 0);
            ScreenPoint screenPointRight = new ScreenPoint(ScreenUtils.getScreenWidth(), 0);
            Point worldPointLeft = mapView.getMapWindow().screenToWorld(screenPointLeft);
            Point worldPointRight = mapView.getMapWindow().screenToWorld(screenPointRight);
            float[] result = new float[1];
            if (worldPointLeft != null && worldPointRight != null) {
                Location.distanceBetween(worldPointLeft.getLatitude(), worldPointLeft.getLongitude(),
                        worldPointRight.getLatitude(), worldPointRight.getLongitude(), result);

                return result[0];
            }
        }
        return 0;
    }

    @Override
    protected boolean needsZoomAdjust(MapItem item) {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        return item != null
                && order != null
                && order.getMarkers() != null
                && order.getMarkers().length > 1
                && screenType != null
                && screenType == ScreenType.RIPPLE_ANIMATION
                && mapView != null
                && (int) mapView.getMap().getCameraPosition().getZoom() <= 14
                && item.getId() > 0;
    }

    /**
     * Only one route is shown: any previous one is cleared first, even when the new one is empty
     * or the map is released. Null points are skipped, and the model is stored as currentRoute
     * whenever it has at least one entry, even if no line could be drawn.
     */
    public void drawRoute(RouteModel routePath) {
        if (currentRoute != null) {
            routeCollection.clear();
            currentRoute = null;
        }
        GpsLocation[] coordinates = routePath.getPoints();
        if (coordinates != null && coordinates.length > 0) {
            if (this.mapView == null) {
                return;
            }
            List<Point> routePoly = new ArrayList<>(coordinates.length);
            for (GpsLocation location : coordinates) {
                if (location != null)
                    routePoly.add(new Point(location.getLatitude(), location.getLongitude()));
            }
            if (!routePoly.isEmpty()) {
                PolylineMapObject route = routeCollection.addPolyline(new Polyline(routePoly));
                route.setStrokeColor(routePath.getStrokeColor());
                route.setStrokeWidth(routePath.getStrokeWidth());
            }
            currentRoute = routePath;
        }
    }

    /**
     * Animates from minRadius up to initialRadius, so the circle grows; each frame replaces the
     * geometry with a new Circle of the current radius.
     */
    public void animatePulse(Point circleCenter, CircleMapObject circleMapObject, double initialRadius, double minRadius) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) minRadius, (float) initialRadius);
        valueAnimator.addUpdateListener(animation -> updateCircleRadius(circleMapObject, circleCenter, animation));
        valueAnimator.setDuration(5000);
        valueAnimator.start();
    }
    /**
     * The end color is the same color with alpha 0, and ArgbEvaluator blends the channels
     * separately; without it the two color ints would be interpolated as plain numbers. Both end
     * and cancel remove the circle from the list and the layer.
     */
    public void fadeOutCircle(CircleMapObject circleMapObject) {
        int circleColor = getResources().getColor(R.color.black25);
        ValueAnimator session = new ValueAnimator();
        session.setIntValues(circleColor, ColorUtils.setAlphaComponent(circleColor, 0));
        session.setEvaluator(new ArgbEvaluator());
        session.addUpdateListener(animation -> updateCircleColor(circleMapObject, animation));
        session.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (circleMapObject != null && circleMapObject.isValid()) {
                    pulseCircles.remove(circleMapObject);
                }
                if (circleMapObject != null && circleMapObject.isValid()) {
                    circleCollection.remove(circleMapObject);
                }
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (circleMapObject != null && circleMapObject.isValid()) {
                    pulseCircles.remove(circleMapObject);
                }
                if (circleMapObject != null && circleMapObject.isValid()) {
                    circleCollection.remove(circleMapObject);
                }
                super.onAnimationCancel(animation);
            }
        });
        session.setDuration(5000);
        session.start();
    }
    /**
     * Skips circles that are no longer valid, such as ones removed by clearCircles during the
     * animation.
     */
    private static void updateCircleColor(CircleMapObject circleMapObject, ValueAnimator valueAnimator) {
        if (circleMapObject != null && circleMapObject.isValid()) {
            circleMapObject.setFillColor((int) valueAnimator.getAnimatedValue());
        }
    }
    /**
     * Same isValid guard as updateCircleColor, since the radius animator keeps running after the
     * circle is removed.
     */
    private static void updateCircleRadius(CircleMapObject circleMapObject, Point circleCenter, ValueAnimator valueAnimator) {
        float value = (float) valueAnimator.getAnimatedValue();
        if (circleMapObject != null && circleMapObject.isValid()) {
            circleMapObject.setGeometry(new Circle(circleCenter, value));
        }
    }

    private Animation getCurrentAnimation() {
        if (screenType != null) {
            switch (screenType) {
                case MAIN_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case PRE_SCREEN_CREWS:
                case RIPPLE_ANIMATION:
                    return slowAnimation;
                default:
                    return fastAnimation;
            }
        } else {
            return slowAnimation;
        }
    }
}
