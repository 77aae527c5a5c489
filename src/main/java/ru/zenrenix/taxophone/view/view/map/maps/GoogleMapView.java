/*
 * Shows a Google map inside a custom view and keeps markers, a route line, pulse circles and the
 * camera in step with app data. initMapView hosts a SupportMapFragment; once the map arrives,
 * onMapLoaded stores it, configures it and creates the gesture detectors. dispatchTouchEvent turns
 * raw touches into scroll locks, pinch zoom, one-finger zoom and double-tap zoom, using flags
 * shared with the base class (cameraReady, scrollEnabled, zoomLocked, lastScale, lastUpdateTime).
 * updateMarkers reconciles a list of MapItem models with the markers on the map. Each crew marker
 * then moves along its queued TrackPoints through a chain of ValueAnimators and timers. googleMap
 * is null before onMapLoaded and after releaseMap, and most entry points check it before acting.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map_events.MapEventsProvider;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.region.RegionProvider;
import ru.zenrenix.taxophone.provider.tracking.TrackingProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.util.MapUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.view.base.LongPressPinchDetector;
import ru.zenrenix.taxophone.view.view.base.PinchGestureDetector;
import ru.zenrenix.taxophone.view.view.map.helpers.MarkerComparators;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.types.ScreenType;
import ru.zenrenix.taxophone.view.view.models.MapItem;
import ru.zenrenix.taxophone.view.view.models.RouteModel;

public class GoogleMapView extends MapViewBase {

    /**
     * Links each Google marker to the MapItem it draws, keyed by the marker object. Sized from the
     * tracking provider's maximum marker count. Once a marker is removed here, animation code that
     * looks it up gets null, and its move chain stops at the next step.
     */
    private final HashMap<com.google.android.gms.maps.model.Marker, MapItem> markerModels = new HashMap<>(TrackingProvider.getInstance().getMaxMarkersCount());
    /**
     * Pulse circles still on the map. A copy-on-write list lets clearCircles iterate over a
     * snapshot while fadeOutCircle's end callback removes entries.
     */
    private final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();
    /**
     * Assigned in onMapLoaded and set back to null by releaseMap. Protected so subclasses can
     * reach the map after their onMapReady hook.
     */
    protected GoogleMap googleMap;
    /**
     * Created during onMapLoaded; dispatchTouchEvent feeds it only while more than one pointer is
     * counted.
     */
    private PinchGestureDetector zoomDetector;
    /**
     * The polyline last added by drawRoute. It is removed before a new route is drawn, and by
     * clearMarkers and releaseMap.
     */
    private Polyline routePolyline;
    /**
     * Subscription of the stepwise double-tap zoom. It is disposed when a new zoom starts, when
     * the zoom limit is reached, and in pauseMap.
     */
    private Disposable moveDisposable;
    /**
     * Camera zoom at the moment the double-tap zoom began; onZoomInStep stops once the zoom
     * reaches 1.125 times this value.
     */
    private float lastZoom;

    //region Constructor
    public GoogleMapView(Context context) {
        super(context);
    }

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    //region Protected methods
    protected void onMapReady(GoogleMap googleMap) {
        // Hook for subclasses
    }
    //endregion

    //region Private methods
    private void initZoomDetector() {
        // Turns successive pinch scale values into zoom steps. A lastScale of -1 marks the first
        // event of a gesture, which only records its scale and moves nothing.
        zoomDetector = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {

            @Override
            public void onPinchEnd() {
                // Resetting to -1 makes the next gesture start from its own first scale instead of
                // measuring against the end of this one.
                lastScale = -1;
                finishPinch();
            }

            @Override
            public void onPinch(PinchGestureDetector.PinchEvent pinch) {
                if (lastScale != -1) {
                    // Events arriving less than 75 ms after the last applied one are dropped
                    // before lastScale is updated. The next applied step therefore covers the
                    // whole scale change since the last applied event, and no zoom is lost.
                    if (pinch.getTime() - lastUpdateTime < 75) return;

                    lastUpdateTime = pinch.getTime();

                    LatLng moveTarget;

                    // The zoom is anchored on the order or saved location when one exists. This
                    // listener passes true, while the one-finger path passes false. Otherwise the
                    // anchor is the midpoint of the current touches.
                    if (getOrderOrSavedLocation(true) != null) {
                        moveTarget = getOrderOrSavedLocation(true);
                    } else {
                        moveTarget = getMapCurrentPoint();
                    }

                    CameraUpdate cu;
                    if (moveTarget != null) {
                        if (googleMap != null) {
                            // zoomBy with a focus point keeps that screen pixel fixed, so the
                            // anchor is converted to screen coordinates first.
                            Point p = googleMap.getProjection().toScreenLocation(moveTarget);
                            float f = calcZoomDelta(pinch.getScale(), lastScale);
                            if (isZoomAllowed(f)) {
                                // Steps within ±0.01 zoom levels are skipped. lastScale is still
                                // updated below, so such tiny changes are discarded, not
                                // accumulated.
                                if (f > 0.01f || f < -0.01f) {
                                    cu = CameraUpdateFactory.zoomBy(f, p);
                                    googleMap.moveCamera(cu);
                                }
                            }

                        }
                    } else {
                        if (googleMap != null) {
                            float f = calcZoomDelta(pinch.getScale(), lastScale);
                            if (isZoomAllowed(f)) {
                                if (f > 0.01f || f < -0.01f) {
                                    // Without an anchor, zoomBy keeps the current camera centre.
                                    cu = CameraUpdateFactory.zoomBy(f);
                                    googleMap.moveCamera(cu);
                                }
                            }
                        }
                    }
                }

                // Runs for the first event and for every event that passes the throttle, whether
                // or not a camera step was applied.
                lastScale = pinch.getScale();

            }

        });
    }

    private void initGestureDetector() {
        // Handles double taps, which zoom in toward the pin or the tapped point. Only the
        // double-tap callback is overridden, so single taps and flings do nothing here.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Read on each double tap, so a change to the map settings applies to the next
                // zoom.
                int maxZoom = MapSettings.getInstance().getMaxZoom();

                if (googleMap != null) {
                    if (cameraReady) {
                        // The order or saved location is preferred. Without one, the point under
                        // the last touch is used and centeredPin becomes false.
                        LatLng pin = getOrderOrSavedLocation(false);
                        boolean centeredPin = true;

                        if (pin == null) {
                            pin = getClickPoint();
                            centeredPin = false;
                        }

                        if (pin != null) {
                            cameraReady = false;
                            disableMapGestures();
                            // Map padding moves the point that newLatLngZoom centres on into the
                            // middle of the unpadded area. Using the available map height as
                            // bottom padding lifts that point toward the pin's place on screen,
                            // while the tap-point case keeps the normal bottom padding.
                            googleMap.setPadding(0, 0, 0, centeredPin ? getAvailableMapHeightPx() : bottomPaddingPx);
                            zoomInToPoint(pin, maxZoom);
                        }
                    }
                }

                // Returns true for every double-tap event, even when the map or camera is not
                // ready and nothing moves.
                return true;
            }


        });
    }

    private void zoomInToPoint(LatLng target, int maxZoom) {
        // Disposing an earlier loop first keeps two zoom loops from moving the camera at the same
        // time.
        if (moveDisposable != null && !moveDisposable.isDisposed()) {
            moveDisposable.dispose();
        }

        if (googleMap != null) {
            // The start zoom caps how far this zoom may go. Scrolling stays off until the delayed
            // unlock after the loop ends.
            lastZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        // Zooms in by a small step every 5 ms until the limit is reached
        moveDisposable = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onZoomInStep(target, maxZoom));
    }

    /**
     * Called on the main thread for each tick of the zoom loop. It either applies one 0.05 step or
     * ends the loop.
     */
    private void onZoomInStep(LatLng target, int maxZoom) {
        if (target != null && googleMap != null) {
            // Both limits must hold. From zoom 16 with maxZoom 19, the cap is 16 × 1.125 = 18, so
            // about 40 steps run. From 17.5 the cap is 19.6875, so the second test stops it near
            // 18.95, just under 19.
            if (googleMap.getCameraPosition().zoom < lastZoom * 1.125f && googleMap.getCameraPosition().zoom + 0.05f < maxZoom) {
                // Each step recentres on the target, so the target stays in the padded centre
                // while the zoom grows.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(target, (float) Math.min(googleMap.getCameraPosition().zoom + 0.05f, maxZoom));
                googleMap.moveCamera(cu);
                return;
            }
        }

        // Also reached at once when target is null. Ending restores the normal bottom padding,
        // schedules the gesture unlock 100 ms later, and lets the next double tap through.
        if (googleMap != null) {
            moveDisposable.dispose();
            googleMap.setPadding(0, 0, 0, bottomPaddingPx);
            startDelayedUnlock();
            cameraReady = true;
        }
    }

    /**
     * One-finger zoom: the touches published to touchSubject go through a LongPressPinchDetector,
     * whose scale events zoom the map like a pinch.
     */
    private void subscribeToZoomEvents() {
        // Subscribed once from onMapLoaded, after super.initMapView. Each touch that
        // dispatchTouchEvent publishes reaches this detector, and its scale events go to
        // handleZoomGesture.
        LongPressPinchDetector longPressPinchDetector = new LongPressPinchDetector();
        longPressPinchDetector.setScaleListener(this::handleZoomGesture);
        touchSubject.subscribe(longPressPinchDetector::handleTouch);
    }

    /**
     * Height used as bottom padding when double-tap zoom targets the pin.
     */
    private int getAvailableMapHeightPx() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int topPaddingPx = getPinViewTopMarginPx();
        // The pin's top margin is counted here and subtracted again below. The navigation bar
        // height is only included above API level 23.
        int bottomPanelHeight = ((Build.VERSION.SDK_INT > 23) ? ScreenUtils.getNavigationBarHeight() : 0) + topPaddingPx;

        // For example, screen 1920, navigation bar 96 and pin margin 600 give 1920 − 696 − 600 =
        // 624 px.
        return screenHeight - bottomPanelHeight - topPaddingPx;
    }

    private void startDelayedUnlock() {
        // Each call replaces unlockHandler and unlockRunnable. Only the latest pending unlock can be
        // cancelled by disableMapGestures.
        unlockHandler = new Handler();
        unlockRunnable = () -> enableMapGestures();
        // new Handler() binds to the calling thread's Looper. The callers here run on the main
        // thread (touch dispatch and the main-thread zoom loop), so the unlock runs there 100 ms
        // later.
        unlockHandler.postDelayed(unlockRunnable, 100);
    }

    /**
     * Locks scrolling and the base class's zoom flag while a second finger is down or a double-tap
     * zoom runs.
     */
    private void disableMapGestures() {

        scrollEnabled = false;
        zoomLocked = true;

        // Cancelling the pending unlock keeps a delayed enableMapGestures from turning scrolling
        // back on in the middle of a multi-finger gesture.
        if (unlockHandler != null && unlockRunnable != null) {
            unlockHandler.removeCallbacks(unlockRunnable);
            unlockHandler = null;
            unlockRunnable = null;
        }

        // The map's settings are changed only when scrolling is currently on; both scroll and
        // built-in zoom gestures are switched off together.
        if (googleMap != null) {
            if (googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
        }
    }

    /**
     * Hides the view tagged "GoogleWatermark" if one exists among this view's descendants.
     * Otherwise nothing happens.
     */
    private void hideGoogleWatermark() {
        // HIDE GOOGLE MAPS WATERMARK
        View gswm = findViewWithTag("GoogleWatermark");
        if (gswm != null) {
            gswm.setVisibility(View.GONE);
        }
    }

    /**
     * Camera-move listener. It acts only on the ripple-animation screen, where it fires
     * onZoomedOut when the whole-number zoom drops from above 14 to 14 or below.
     */
    private void onCameraMoveZoomCheck() {
        if (googleMap != null) {
            if (screenType == ScreenType.RIPPLE_ANIMATION) {
                int mapZoom = (int) googleMap.getCameraPosition().zoom;
                // Zoom 15 then 14.7 (whole number 14) fires once. A later move to 13 does not
                // fire, because savedZoom is then 14.
                if (mapZoom <= 14) {
                    if (savedZoom > 14) {
                        onZoomedOut();
                    }
                }
                savedZoom = mapZoom;
            }
        }
    }

    /**
     * Camera-idle listener. It reports the camera target, or the pin-adjusted point when pin
     * adjustment is on, to cameraPositionListener. It is registered only in setMapListeners, after
     * googleMap is set.
     */
    private void onCameraIdleUpdate() {
        GpsLocation loc = new GpsLocation();
        loc.setLatitude(googleMap.getCameraPosition().target.latitude);
        loc.setLongitude(googleMap.getCameraPosition().target.longitude);

        // With pin adjustment on, the region check below still uses the unadjusted camera target,
        // while the listener receives the adjusted point.
        if (pinAdjustEnabled) {
            GpsLocation pin = adjustForPin(loc, googleMap.getCameraPosition().zoom, true);
            if (shouldReportPosition()) {
                LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());

                // Points rejected by the region provider are not reported, and
                // lastCameraUpdateTime keeps its old value.
                if (RegionProvider.getInstance().isLocationValid(position)) {
                    lastCameraUpdateTime = System.currentTimeMillis();
                    pin.setTime(lastCameraUpdateTime);
                    cameraPositionListener.onPositionChanged(pin);
                }
            }
        } else {
            if (shouldReportPosition()) {
                LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());

                if (RegionProvider.getInstance().isLocationValid(position)) {
                    lastCameraUpdateTime = System.currentTimeMillis();
                    loc.setTime(lastCameraUpdateTime);
                    cameraPositionListener.onPositionChanged(loc);
                }
            }
        }
    }

    /**
     * Counterpart of disableMapGestures, run by the delayed unlock.
     */
    private void enableMapGestures() {

        scrollEnabled = true;
        zoomLocked = false;

        // Only scrolling comes back on. Built-in zoom gestures stay off, as set in onMapLoaded,
        // because pinch and one-finger zoom go through this view's own detectors.
        if (googleMap != null) {
            if (!googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }

        }

    }

    /**
     * Log base 1.55 of the scale ratio. A ratio of 1.55 gives +1 zoom level, 1/1.55 gives −1, and
     * 1.1 gives ln 1.1 / ln 1.55 ≈ 0.0953 / 0.4383 ≈ 0.22. Using logarithms makes successive steps
     * add up to the log of the total scale change.
     */
    private float calcZoomDelta(float scaleFactor, float lastScale) {
        return (float) (Math.log(scaleFactor / lastScale) / Math.log(1.55f));
    }

    /**
     * Drives the chain of segment animations for one marker. startPoint is the TrackPoint the
     * update listener keeps moving, endPoint is still at the head of markerQueue, and timeLength
     * is this segment's duration.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final com.google.android.gms.maps.model.Marker marker, final TrackPoint startPoint, final TrackPoint endPoint,
                                                                   final long timeLength, final ValueAnimator valueAnimator, final MapItem markerModel, final Queue<TrackPoint> markerQueue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // On Android, a cancelled animator calls onAnimationCancel before onAnimationEnd.
                // This flag is cleared at start and set on cancel so that onAnimationEnd can tell
                // the two endings apart.
                markerModel.setAnimationCanceled(false);
                if (markerModel.getId() == 1) {
                    Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                // The start time and a zero remaining time are what a later cancel uses to work
                // out how much of the segment is left.
                startPoint.setAnimationStartTime(System.currentTimeMillis());
                startPoint.setRemainingTime(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A cancelled segment keeps its unused time. A 3000 ms segment cancelled after
                // 1200 ms stores 1800 ms. startPoint already holds the last interpolated position,
                // and it becomes the current point, so the next animateMarkerMove resumes from
                // there for 1800 ms.
                if (markerModel.isAnimationCanceled()) {
                    long elapsedTime = System.currentTimeMillis() - startPoint.getAnimationStartTime();
                    if (markerModel.getId() == 1) {
                        Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    // Clamped at zero when the elapsed time overruns the planned duration.
                    startPoint.setRemainingTime(Math.max(timeLength - elapsedTime, 0));
                    markerModel.setCurrentPoint(startPoint);
                } else {
                    if (markerModel.getId() == 1) {
                        Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // The end point was only peeked, so a non-empty queue normally still holds it.
                    // Clearing the current point makes getNextMarkerPoint poll it as the next
                    // start. If it is the only point left, getNextMarkerPoint returns null and the
                    // marker waits for a scheduled redraw.
                    if (!markerQueue.isEmpty()) {
                        markerModel.setCurrentPoint(null);
                        animateMarkerMove(marker);

                    } else {
                        markerModel.setCurrentPoint(endPoint);
                    }

                }
                // Runs after both kinds of ending, so runningAnimators holds only animators that
                // have not yet ended.
                runningAnimators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Only records the cancel; the position and remaining time are saved in
                // onAnimationEnd.
                markerModel.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final com.google.android.gms.maps.model.Marker marker, final TrackPoint point, final MapItem markerModel) {
        return valueAnimator -> onMarkerAnimationUpdate(point, markerModel, marker, valueAnimator);
    }

    /**
     * Picks the start point of the next segment. It returns null for an unknown marker, a missing
     * or negative id, or fewer than two queued points, because a segment needs both a start and an
     * end.
     */
    private TrackPoint getNextMarkerPoint(com.google.android.gms.maps.model.Marker marker) {
        TrackPoint result;
        if (marker == null) {
            return null;
        }

        MapItem markerModel = markerModels.get(marker);
        if (markerModel == null) {
            return null;
        }

        // Only positive ids are animated; markers with negative ids never move through this chain.
        if (markerModel.getId() == null || markerModel.getId() < 0) {
            return null;
        }

        Queue<TrackPoint> markerQueue = markerModel.getTrackQueue();
        // A marker with one queued point has no end point to move toward.
        if (markerQueue.size() <= 1) {
            return null;
        }

        // A valid current point (a resumed or finished segment) is used without touching the
        // queue. Otherwise the head is removed: with queue [A, B, C] and no current point, A
        // becomes the start and B, left at the head, becomes the end.
        TrackPoint currentPoint = markerModel.getCurrentPoint();
        if (currentPoint != null && currentPoint.isValid()) {
            result = currentPoint;
        } else {
            result = markerQueue.poll();
        }
        return result;
    }

    /**
     * 250 ms camera animation used by zoomToPoints. Either ending clears the isAnimatingZoom flag
     * that zoomToPoints set.
     */
    private void animateCameraWithCallback(CameraUpdate cameraUpdate) {
        googleMap.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                isAnimatingZoom = false;
            }

            @Override
            public void onCancel() {
                isAnimatingZoom = false;
            }
        });
    }

    /**
     * The animator's value is an ARGB int produced by ArgbEvaluator, applied directly as the fill
     * colour.
     */
    private static void updateCircleColor(Circle circle, ValueAnimator it) {
        circle.setFillColor((int) it.getAnimatedValue());
    }

    /**
     * Redraws the crew icon rotated by the value passed as distance, which animateMarkerMove
     * computes as the bearing toward the next point.
     */
    private void updateMarkerIcon(com.google.android.gms.maps.model.Marker marker, float distance) {
        MapItem markerModel = markerModels.get(marker);
        if (markerModel != null) {
            Bitmap bitmap = MapUtils.getRotatedBitmap(CrewType.getIcon(markerModel.getIconType(MarkerComparators.crewTypeComparator())), distance);

            // The selection ring is overlaid only for positive ids and only when a ring bitmap is
            // available; otherwise the plain rotated icon is used.
            if (hasSelection(markerModel)) {
                if (markerModel.getId() > 0) {
                    Bitmap selectionRing = getSelectionBitmap();
                    if (selectionRing != null) {
                        bitmap = MapUtils.overlay(bitmap, selectionRing);
                    }
                }
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    /**
     * Delays animateMarkerMove for one marker. The timer runs on the io scheduler and the call is
     * made on the main thread, where Google Maps objects must be used. Errors go to the logger,
     * and the subscription joins the shared disposables.
     */
    private void scheduleMarkerRedraw(com.google.android.gms.maps.model.Marker marker, long delay) {
        Disposable disposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> runMarkerRedraw(marker), Logger.getInstance()::logException);

        disposables.add(disposable);
    }

    private void updateMarkerPosition(com.google.android.gms.maps.model.Marker marker, LatLng currentPosition) {
        if (marker != null && currentPosition != null) {
            marker.setPosition(currentPosition);
        }
    }

    /**
     * When an update matches a marker already on the map, the old model keeps its current point
     * and animation flags but takes the new model's track queue. The map entry still points at the
     * old model.
     */
    private void transferMarkerQueue(com.google.android.gms.maps.model.Marker currentMarker, MapItem newModel) {
        MapItem currentModel = markerModels.get(currentMarker);
        if (currentModel != null && currentModel != newModel) {
            currentModel.setTrackQueue(newModel.getTrackQueue());
        }
    }

    /**
     * Decides which existing markers no longer fit the latest models. Markers are collected first
     * and removed after the loop, since removing from the HashMap while iterating its key set
     * would throw ConcurrentModificationException.
     */
    private void removeStaleMarkers(List<MapItem> modelsFromServer) {
        List<com.google.android.gms.maps.model.Marker> markers = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker currentMarker : markerModels.keySet()) {
            if (currentMarker == null) {
                continue;
            }

            MapItem currentModel = markerModels.get(currentMarker);
            if (currentModel == null || currentModel.getId() == null) {
                continue;
            }

            // Any marker whose model isOverlapping does not find in the new list is removed,
            // whatever its id. The branch below therefore only sees matched models with negative
            // ids, and matched positive ids are kept.
            if (!isOverlapping(modelsFromServer, currentModel) ||
                    currentModel.getId() > 0 && !isOverlapping(modelsFromServer, currentModel)) {
                markers.add(currentMarker);
            } else if (currentModel.getId() < 0) {
                // Defaults to stale, so each case below either clears the flag, skips the marker
                // with continue, or lets it be removed.
                boolean isStale = true;

                MapItem newModel = findItemById(currentModel.getId(), modelsFromServer);

                // The cases by negative id: -101 is kept on the main crews screen while its group
                // matches and removed elsewhere. -102 is removed when its model position changed.
                // -100 is covered below. -105 is kept while no map event is pending and the zoom
                // is in its range. -103 is kept only on the main crews screen with a matching
                // group. Any other negative id is kept.
                switch (currentModel.getId()) {
                    case -101:

                        if (screenType == ScreenType.MAIN_SCREEN_CREWS) {
                            isStale = !isSameGroup(currentModel, newModel);
                        }

                        break;
                    case -102:
                        isStale = !isOverlapping(modelsFromServer, currentModel) || (newModel != null && !GeoUtils.isSameLatLng(newModel.getPosition(), currentModel.getPosition()));
                        break;
                    // With a matching group, -100 is kept on the main crews screen only when both
                    // crew group ids exist and are equal. It is removed on the ordered-crew and
                    // pre-crews screens and kept on the rest. Without a matching group it is
                    // removed.
                    case -100:
                        if (isSameGroup(currentModel, newModel)) {
                            if (screenType == ScreenType.MAIN_SCREEN_CREWS) {
                                Integer newType = getCrewGroupId(newModel);
                                Integer currentType = getCrewGroupId(currentModel);
                                isStale = newType == null || currentType == null || !newType.equals(currentType);
                            } else if (!(screenType == ScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                                    screenType == ScreenType.PRE_SCREEN_CREWS)) {
                                continue;
                            }
                        }

                        break;
                    case -105:
                        if (!MapEventsProvider.getInstance().isEventPending() && isInZoomRange(currentModel.getStartZoom(), currentModel.getEndZoom())) {
                            continue;
                        }

                        // Clears the pending flag each time a -105 marker is removed, so a pending
                        // event forces removal at most until the first such marker is handled.
                        MapEventsProvider.getInstance().setEventPending(false);

                        break;
                    case -103:
                        if (screenType == ScreenType.MAIN_SCREEN_CREWS && isSameGroup(currentModel, newModel)) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }

                if (isStale) {
                    markers.add(currentMarker);
                }
            }
        }

        // Removed from both the lookup map and the Google map. The map entry is removed first, so
        // any animation step that runs later for this marker finds no model and stops.
        for (com.google.android.gms.maps.model.Marker marker : markers) {
            markerModels.remove(marker);
            marker.remove();
        }
    }

    /**
     * Applies one animation frame. The interpolated position is written into the segment's start
     * TrackPoint, so a cancel leaves that point where the marker is. The point is then set as the
     * model's current point, and the base class's tracked position and the marker are moved.
     */
    private void onMarkerAnimationUpdate(TrackPoint currentTrackPoint, MapItem currentMarkerModel, com.google.android.gms.maps.model.Marker currentMarker, ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() instanceof LatLng) {
            LatLng currentValue = (LatLng) valueAnimator.getAnimatedValue();
            if (currentValue != null) {
                if (currentTrackPoint != null) {
                    currentTrackPoint.setLatLng(currentValue);
                }

                if (currentMarkerModel != null) {
                    currentMarkerModel.setCurrentPoint(currentTrackPoint);
                }

                updateTrackedPosition(currentValue.latitude, currentValue.longitude);
                updateMarkerPosition(currentMarker, currentValue);
            }
        }
    }

    /**
     * Animates to the point at initZoom over 2000 ms. Each finish zooms out by 0.025 and repeats
     * while initZoom is above 13 and canContinueZoom allows. From 16 that is about 120 steps,
     * roughly four minutes. A cancel clears isAnimatingZoom and ends the chain.
     */
    private void animateToPointWithZoom(GpsLocation point, float initZoom) {
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point.toLatLng(), initZoom);
        if (googleMap != null) {
            googleMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (initZoom > 13 && canContinueZoom()) {
                        animateToPointWithZoom(point, initZoom - 0.025f);
                    }
                }

                @Override
                public void onCancel() {
                    isAnimatingZoom = false;

                }
            });
        }
    }

    /**
     * One-finger zoom from LongPressPinchDetector. It uses the same throttle, delta and limits as
     * the pinch listener, but anchors on getOrderOrSavedLocation(false) and animates each step
     * over 50 ms instead of moving at once.
     */
    private void handleZoomGesture(PinchGestureDetector.PinchEvent pinch) {
        if (lastScale != -1) {
            if (pinch.getTime() - lastUpdateTime < 75) return;

            lastUpdateTime = pinch.getTime();

            LatLng moveTarget;

            if (getOrderOrSavedLocation(false) != null) {
                moveTarget = getOrderOrSavedLocation(false);
            } else {
                moveTarget = getMapCurrentPoint();
            }

            CameraUpdate cu;
            if (moveTarget != null) {
                if (googleMap != null) {
                    Point p = googleMap.getProjection().toScreenLocation(moveTarget);
                    float f = calcZoomDelta(pinch.getScale(), lastScale);
                    if (isZoomAllowed(f)) {
                        if (f > 0.01f || f < -0.01f) {
                            // Clearing cameraReady blocks double-tap zoom and moveToPoint until
                            // 500 ms after this step finishes or is cancelled.
                            cameraReady = false;
                            cu = CameraUpdateFactory.zoomBy(f, p);
                            googleMap.animateCamera(cu, 50, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    // Handler() binds to the main thread's Looper, because Google
                                    // Maps runs animation callbacks there.
                                    new Handler().postDelayed(() -> unlockCameraAfterFinish(), 500);
                                }

                                @Override
                                public void onCancel() {
                                    new Handler().postDelayed(() -> unlockCamera(), 500);
                                }

                                private void unlockCamera() {
                                    cameraReady = true;
                                }

                                private void unlockCameraAfterFinish() {
                                    cameraReady = true;
                                }
                            });
                        }
                    }

                }
            } else {
                if (googleMap != null) {
                    float f = calcZoomDelta(pinch.getScale(), lastScale);
                    if (isZoomAllowed(f)) {
                        if (f > 0.01f || f < -0.01f) {

                            cameraReady = false;
                            cu = CameraUpdateFactory.zoomBy(f);

                            googleMap.animateCamera(cu, 50, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    new Handler().postDelayed(() -> unlockCameraAfterFinish(), 500);
                                }

                                @Override
                                public void onCancel() {
                                    new Handler().postDelayed(() -> unlockCamera(), 500);
                                }

                                private void unlockCamera() {
                                    cameraReady = true;
                                }

                                private void unlockCameraAfterFinish() {
                                    cameraReady = true;
                                }
                            });
                        }
                    }
                }
            }
        }

        lastScale = pinch.getScale();
    }

    /**
     * Checks that the current zoom plus the delta stays within the configured limits when they are
     * in use, or within the map's own minimum and maximum otherwise. A step that would pass a
     * limit is dropped, not clamped. With limits 10 to 19, zoom 18.8 and delta 0.3 give 19.1,
     * which is rejected. Returns false when there is no map.
     */
    private boolean isZoomAllowed(float zoomDelta) {
        boolean res = false;

        float zoom;
        float maxZoom;

        if (googleMap != null) {
            if (MapSettings.getInstance().isUseZoomLimits()) {
                zoom = MapSettings.getInstance().getMinZoom();
                maxZoom = MapSettings.getInstance().getMaxZoom();

                float nextZoom = googleMap.getCameraPosition().zoom + zoomDelta;

                if (nextZoom >= zoom && nextZoom <= maxZoom) {
                    res = true;
                }
            } else {
                zoom = googleMap.getMinZoomLevel();
                maxZoom = googleMap.getMaxZoomLevel();
                float nextZoom = googleMap.getCameraPosition().zoom + zoomDelta;

                if (nextZoom >= zoom && nextZoom <= maxZoom) {
                    res = true;
                }
            }
        }

        return res;
    }

    private CircleOptions createCircleOptions(LatLng latLng, int color) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        // A tenth of the ground width across the top of the screen. It is 0 when the map is
        // missing.
        circleOptions.radius(getScreenWidthInMeters() / 10);
        circleOptions.fillColor(color);
        circleOptions.strokeColor(Color.TRANSPARENT);
        // Z-index 3 puts circles above the route polyline (2) and below markers with negative ids
        // (4).
        circleOptions.zIndex(3f);
        return circleOptions;
    }

    /**
     * No null check here; zoomToBounds checks googleMap before posting this call.
     */
    private void animateCameraSimple(CameraUpdate cameraUpdate) {
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Map-ready callback from getMapAsync. A null map is ignored, leaving the view without a map.
     */
    private void onMapLoaded(GoogleMap googleMap) {
        if(googleMap == null) return;

        this.googleMap = googleMap;

        // The satellite setting uses the hybrid map type, which is satellite imagery with roads
        // and labels.
        if (MapSettings.MapType.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapType())) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapReady(googleMap);
        // Runs after the subclass hook, so these settings override anything onMapReady changed.
        // Rotation, tilt and built-in zoom are all off; zoom comes only from this view's
        // detectors.
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // The steps below all need googleMap, which is why it is assigned first.
        addWorldMaskPolygon();

        onMapAttached();

        setMapListeners();

        applyZoomLimits();

        // Moves without animation to the default pin position. Like any moveToPoint call, it is
        // skipped unless cameraReady is true and both coordinates are non-zero.
        moveToPoint(defaultPinPosition, false);

        hideGoogleWatermark();

        initZoomDetector();

        initGestureDetector();

        // The base initialisation runs after both detectors exist. The one-finger zoom
        // subscription comes last.
        super.initMapView();

        subscribeToZoomEvents();
    }

    /**
     * The animated value is a Float from ValueAnimator.ofFloat, widened to the circle's double
     * radius.
     */
    private static void updateCircleRadius(Circle circle, ValueAnimator valueAnimator) {
        circle.setRadius((float) valueAnimator.getAnimatedValue());
    }

    /**
     * Starts the next segment of a marker's track, or plans a retry when no segment is possible.
     */
    private void animateMarkerMove(final com.google.android.gms.maps.model.Marker marker) {
        TrackPoint startPoint = getNextMarkerPoint(marker);

        // With no start point, positive-id markers on the main or pre-crews screens poll again
        // after the redraw delay, so they resume once enough points are queued. Other markers stop
        // until updateMarkers calls again.
        if (startPoint == null) {
            MapItem markerModel = markerModels.get(marker);

            if (markerModel != null) {
                if (markerModel.getId() > 0 && (screenType == ScreenType.MAIN_SCREEN_CREWS || screenType == ScreenType.PRE_SCREEN_CREWS)) {
                    scheduleMarkerRedraw(marker, MapUtils.getRedrawDelay());
                }
            }

            return;
        }

        MapItem markerModel = markerModels.get(marker);
        if (markerModel == null) return;

        final Queue<TrackPoint> markerQueue = markerModel.getTrackQueue();
        if (markerQueue.isEmpty()) {
            return;
        }

        // The end point is only peeked; it stays queued and becomes the next start after this
        // segment ends.
        final TrackPoint endPoint = markerQueue.peek();
        if (endPoint == null || !endPoint.isValid()) {
            return;
        }

        // A stored bearing of -1 means none is known, so it is computed from the two coordinates.
        float distance = startPoint.getBearingTo(endPoint);
        if (distance == -1f) {
            distance = new GeoUtils().bearingBetween(startPoint.getLatLng(), endPoint.getLatLng());
        }

        if (markerModel.getId() > 0) {
            updateMarkerIcon(marker, distance);
        }

        long timeLength;
        // A remaining time left by a cancelled segment takes priority over the point's full
        // duration.
        if (startPoint.getRemainingTime() != 0) {
            timeLength = startPoint.getRemainingTime();
        } else {
            timeLength = startPoint.getDuration();
        }

        final ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), startPoint.getLatLng(), endPoint.getLatLng());

        // When start and end are at the same spot, the end point is dropped from the queue. The
        // marker then stays still for the segment's duration before the next redraw, and no
        // animator starts.
        if (startPoint.hasSamePosition(endPoint)) {
            markerQueue.poll();
            scheduleMarkerRedraw(marker, timeLength);
            if (markerModel.getId() == 1) {
                Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", startPoint.getLatLng().toString(), timeLength));
            }
            return;
        } else {
            if (markerModel.getId() == 1) {
                Logger.getInstance().logTagged(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", startPoint.getLatLng().toString(), endPoint.getLatLng().toString(), timeLength, markerQueue.size()));
            }
        }

        // interpolator comes from the base class and shapes motion along the segment.
        valueAnimator.setDuration(timeLength);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(createMarkerUpdateListener(marker, startPoint, markerModel));
        valueAnimator.addListener(createMarkerAnimatorListener(marker, startPoint, endPoint, timeLength, valueAnimator, markerModel, markerQueue));

        // Tracked in runningAnimators until the end listener removes it.
        runningAnimators.add(valueAnimator);
        valueAnimator.start();
    }

    /**
     * Entry point for timers set by scheduleMarkerRedraw.
     */
    private void runMarkerRedraw(com.google.android.gms.maps.model.Marker marker) {
        animateMarkerMove(marker);
    }

    /**
     * Marker-click listener. It finds the entry whose marker id equals the clicked one and passes
     * its model to markerTapHandler.
     */
    private boolean refreshMarkerState(com.google.android.gms.maps.model.Marker selectedMarker) {
        for (com.google.android.gms.maps.model.Marker marker : markerModels.keySet()) {
            if (marker.getId().equals(selectedMarker.getId())) {
                MapItem markerModel = markerModels.get(marker);
                if (markerModel == null || markerModel.getId() == null) {
                    continue;
                }

                markerTapHandler.handleTap(markerModel);
                break;
            }
        }
        // Returning true tells Google Maps the click is handled, so its default marker-click
        // behaviour does not run.
        return true;
    }

    /**
     * Match rules: positive ids match by id. Selected (pin) negative ids match by id. -102
     * matches by model position. Other negative types match by the marker's actual position. The
     * first match in HashMap iteration order wins.
     */
    private com.google.android.gms.maps.model.Marker findMarkerFor(MapItem markerModel) {
        if (markerModel != null) {
            for (com.google.android.gms.maps.model.Marker marker : markerModels.keySet()) {
                MapItem existingMarkerModel = markerModels.get(marker);
                if (existingMarkerModel == null || existingMarkerModel.getId() == null) {
                    continue;
                }

                Integer existingMarkerType = existingMarkerModel.getId();
                if (existingMarkerType > 0) {
                    if (markerModel.getId() != null && markerModel.getId().equals(existingMarkerType)) {
                        return marker;
                    }
                } else if (existingMarkerType < 0) {
                    if (isSelected(markerModel)) {
                        if (markerModel.getId() != null && markerModel.getId().equals(existingMarkerType)) {
                            return marker;
                        }
                    } else if (existingMarkerType == -102) {
                        if (GeoUtils.isSameLatLng(markerModel.getPosition(), existingMarkerModel.getPosition())) {
                            return marker;
                        }
                    } else {
                        if (GeoUtils.isSameLatLng(markerModel.getPosition(), marker.getPosition())) {
                            return marker;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The icon is a view built by createMarkerView, rendered to a bitmap, with the zoom-adjust
     * flag from needsZoomAdjust.
     */
    private MarkerOptions createMarkerOptions(MapItem markerModel) {
        LatLng position = markerModel.getPosition();
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(createMarkerView(markerModel, needsZoomAdjust(markerModel)))));
        return markerOptions;
    }

    /**
     * Converts the last recorded touch to a map coordinate; null without a touch or a map.
     */
    private LatLng getClickPoint() {
        if (lastTouchEvent != null) {
            Point p = new Point();
            p.x = (int) lastTouchEvent.getX();
            p.y = (int) lastTouchEvent.getY();
            if (googleMap != null) {
                return googleMap.getProjection().fromScreenLocation(p);
            }
        }
        return null;
    }

    /**
     * Ground distance in metres between the top-left and top-right screen corners.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            Point widthStart = new Point(0, 0);
            Point widthEnd = new Point(ScreenUtils.getScreenWidth(), 0);

            LatLng north = googleMap.getProjection().fromScreenLocation(widthStart);
            LatLng south = googleMap.getProjection().fromScreenLocation(widthEnd);

            float[] results = new float[1];

            // distanceBetween writes the distance in metres into results[0]. As an example, a top
            // edge spanning 0.01° of longitude at the equator gives about 1113 m.
            Location.distanceBetween(north.latitude, north.longitude, south.latitude, south.longitude, results);

            return results[0];
        }

        return 0;
    }
    //endregion

    //region Public methods
    public void fadeOutCircle(Circle circle) {
        // Fades the circle from the black25 colour to the same colour with zero alpha over 5
        // seconds.
        int fillColor = getResources().getColor(R.color.black25);

        ValueAnimator valueAnimator = new ValueAnimator();
        // ArgbEvaluator interpolates each colour channel separately; plain int interpolation would
        // blend the packed bytes into wrong colours.
        valueAnimator.setIntValues(fillColor, ColorUtils.setAlphaComponent(fillColor, 0));
        valueAnimator.setEvaluator(new ArgbEvaluator());

        valueAnimator.addUpdateListener(valueAnimator1 -> updateCircleColor(circle, valueAnimator1));

        // Whether the fade ends or is cancelled, the circle leaves both the tracking list and the
        // map.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                circles.remove(circle);
                circle.remove();

                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                circles.remove(circle);
                circle.remove();

                super.onAnimationCancel(animation);
            }
        });

        valueAnimator.setDuration(5000);
        valueAnimator.start();
    }

    public void animateCircleRadius(Circle circle, double from, double to) {
        // ofFloat receives to first, so the radius runs from the to value toward the from value.
        // showPulseCircle passes the screen width in metres as from and 0 as to, so the circle
        // grows from 0 to that width. There is no end listener; fadeOutCircle removes the circle
        // after the same 5 seconds.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) to, (float) from);
        valueAnimator.addUpdateListener(valueAnimator1 -> updateCircleRadius(circle, valueAnimator1));
        valueAnimator.setDuration(5000);
        valueAnimator.start();
    }
    //endregion

    //region Override methods
    @Override
    protected void updateMarkers(List<MapItem> markerModels, boolean removeUnselected) {
        // A null list or removeUnselected clears every marker and the route before anything else.
        if (markerModels == null || removeUnselected) {
            clearMarkers();
        }

        // Without a map or a list nothing more is drawn.
        if (googleMap == null || markerModels == null) {
            return;
        }

        // On the ripple screen, a route with more than one point adds extra top and bottom
        // padding; otherwise the padding is even on all sides.
        if (screenType == ScreenType.RIPPLE_ANIMATION) {
            GpsLocation[] routePoints = OrderProvider.getInstance().getRoutePoints();
            if (routePoints != null && routePoints.length > 1) {
                googleMap.setPadding(edgePaddingPx, edgePaddingPx + edgePaddingPx, edgePaddingPx, edgePaddingPx + bottomPaddingPx);
            } else {
                googleMap.setPadding(edgePaddingPx, edgePaddingPx, edgePaddingPx, edgePaddingPx);
            }
        }

        // Stale markers go first, so findMarkerFor below cannot match a marker that is about to be
        // removed.
        removeStaleMarkers(markerModels);

        // Sorts the caller's list in place. The sorted order decides how the first redraws of new
        // markers are staggered below.
        Collections.sort(markerModels, MarkerComparators.markerComparator());

        // Holds the time of the first queued point of the last new marker that set it. Each later
        // new marker's first redraw waits for the difference. With first points at 0, 400 and 300
        // ms, the delays are 0, 400 and 0 (negative values clamped), and the time carried forward
        // becomes 300.
        Calendar calendar = null;

        MapSettings.MapType mapOption = MapSettings.getInstance().getMapType();

        for (MapItem currentMarker : markerModels) {
            if (currentMarker != null && currentMarker.isMarker()) {
                com.google.android.gms.maps.model.Marker gMarker = findMarkerFor(currentMarker);

                // Existing crew markers get alpha 1.0 when the crew is available or highlighted.
                // Otherwise they get 0.5 on the plain Google map type and 0.65 on other map types.
                if (gMarker != null && currentMarker.getId() > 0) {
                    float alpha = 0.65f;
                    if (!isCrewAvailable(currentMarker.getId()) && !currentMarker.isHighlighted()) {
                        if (mapOption == MapSettings.MapType.GOOGLE) {
                            alpha = 0.5f;
                        }
                    } else {
                        alpha = 1.0f;
                    }
                    gMarker.setAlpha(alpha);
                }

                if (gMarker == null) {
                    gMarker = googleMap.addMarker(createMarkerOptions(currentMarker));
                    if (gMarker != null) {
                        if (currentMarker.getId() > 0) {
                            float alpha = 0.65f;
                            if (!isCrewAvailable(currentMarker.getId()) && !currentMarker.isHighlighted()) {
                                if (mapOption == MapSettings.MapType.GOOGLE) {
                                    alpha = 0.5f;
                                }
                            } else {
                                alpha = 1.0f;
                            }
                            gMarker.setAlpha(alpha);
                        }

                        // Z-index 4 puts negative-id markers above circles and the route.
                        if (currentMarker.getId() < 0) {
                            gMarker.setZIndex(4f);
                        }

                        // Registered before any redraw is scheduled, because animateMarkerMove
                        // looks the model up by marker.
                        this.markerModels.put(gMarker, currentMarker);
                        if (!isSelected(currentMarker)) {
                            gMarker.setAnchor(0.5f, 0.5f);
                        } else {
                            // Pins are anchored lower, at 75% of the icon height.
                            gMarker.setAnchor(0.5f, 0.75f);
                        }

                        // The first new marker redraws at once. If its queue is empty, calendar
                        // stays null and the next new marker is also treated as first.
                        if (calendar == null) {
                            scheduleMarkerRedraw(gMarker, 0);

                            TrackPoint tempPoint = currentMarker.getTrackQueue().peek();
                            if (tempPoint != null) {
                                calendar = tempPoint.getCalendar();
                            }
                            continue;
                        }

                        // A new marker with nothing queued gets no scheduled redraw here.
                        TrackPoint pointToCurrent = currentMarker.getTrackQueue().peek();
                        if (pointToCurrent != null) {
                            Calendar pointToCurrentTime = pointToCurrent.getCalendar();
                            long diff = pointToCurrentTime.getTimeInMillis() - calendar.getTimeInMillis();

                            scheduleMarkerRedraw(gMarker, Math.max(diff, 0));

                            calendar = pointToCurrentTime;
                        }

                    }

                    // New markers start moving only through their scheduled redraw.
                    continue;
                }

                // Existing markers take the fresh track queue and continue moving from where they
                // are.
                transferMarkerQueue(gMarker, currentMarker);
                animateMarkerMove(gMarker);
            } else if (currentMarker != null && !currentMarker.isMarker()) {
                // Every non-marker model must be a RouteModel, otherwise the cast throws
                // ClassCastException.
                drawRoute((RouteModel) currentMarker);
            }
        }
    }

    /**
     * Pin moves need no work in this map view.
     */
    @Override
    protected void onPinMoved(GpsLocation newLocation) {
    }

    @Override
    protected void zoomToBounds(GpsLocation startPoint, List<GpsLocation> points) {
        // Fits the start point and all given points into view.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(startPoint.toLatLng());

        for (GpsLocation point : points) {
            builder.include(point.toLatLng());
        }

        LatLngBounds bounds = builder.build();

        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;

        // Padding is 35% of the smaller display side; 1080 × 1920 gives 378 px. This
        // newLatLngBounds variant takes an explicit size, so it does not depend on the map's own
        // measured layout.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, w, h, (int) (Math.min(w, h) * 0.35));
        if (googleMap != null) {
            // Posted to run after the current main-thread message instead of immediately.
            new Handler().post(() -> animateCameraSimple(cameraUpdate));
        }

    }

    @Override
    public void moveToPoint(GpsLocation point, boolean smoothScroll) {
        // Calls are ignored while the camera is busy, without a map or point, or when either
        // coordinate is exactly 0. That includes real points on the equator or the prime meridian.
        if (cameraReady && googleMap != null && point != null && point.getLongitude() != 0 && point.getLatitude() != 0) {
            // In order-creation mode, smooth scrolling happens only when zooming is also allowed.
            if (mode == MapMode.CREATE_ORDER) {
                smoothScroll = smoothScroll & zoomAllowed;
            }

            // The bottom padding falls back to the edge padding when bottomPaddingPx is 0.
            googleMap.setPadding(edgePaddingPx, edgePaddingPx, edgePaddingPx, bottomPaddingPx != 0 ? bottomPaddingPx : edgePaddingPx);
            // Blocks further moves and double-tap zoom until this move completes: at once for
            // moveCamera, or in either animation callback.
            cameraReady = false;

            LatLng moveTarget;

            // With mapCenter false, adjustForPin shifts the latitude so the point lands under the
            // pin instead of at the camera centre.
            if (pinAdjustEnabled) {
                GpsLocation pin = adjustForPin(point, googleMap.getCameraPosition().zoom, false);
                moveTarget = new LatLng(pin.getLatitude(), pin.getLongitude());
            } else {
                moveTarget = new LatLng(point.getLatitude(), point.getLongitude());
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLng(moveTarget);
            if (smoothScroll) {
                googleMap.animateCamera(cu, 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        cameraReady = true;
                    }

                    @Override
                    public void onCancel() {
                        cameraReady = true;
                    }
                });
            } else {
                googleMap.moveCamera(cu);
                cameraReady = true;
            }

        }
    }

    @Override
    protected void zoomToPoints(GpsLocation start, GpsLocation[] points) {
        // Set before the map check; the animation callback in animateCameraWithCallback clears it.
        isAnimatingZoom = true;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (start != null) {
            builder.include(start.toLatLng());
        }

        for (GpsLocation point : points) {
            builder.include(point.toLatLng());
        }

        // Throws IllegalStateException when nothing was included, that is when start is null and
        // points is empty.
        LatLngBounds bounds = builder.build();

        CameraUpdate cu;

        if (googleMap != null) {
            // Padding depends on the screen type; the main crews screen and the ripple screen with
            // a route reserve extra space at the top and bottom.
            if (screenType == ScreenType.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(edgePaddingPx, edgePaddingPx + edgePaddingPx, edgePaddingPx, edgePaddingPx + bottomPaddingPx);
            } else if (screenType == ScreenType.PRE_SCREEN_CREWS) {
                googleMap.setPadding(edgePaddingPx, edgePaddingPx, edgePaddingPx, edgePaddingPx);
            } else if (screenType == ScreenType.RIPPLE_ANIMATION) {
                GpsLocation[] routePoints = OrderProvider.getInstance().getRoutePoints();
                if (routePoints != null && routePoints.length > 1) {
                    googleMap.setPadding(edgePaddingPx, edgePaddingPx + edgePaddingPx, edgePaddingPx, edgePaddingPx + bottomPaddingPx);
                } else {
                    googleMap.setPadding(edgePaddingPx, edgePaddingPx, edgePaddingPx, edgePaddingPx);
                }
            } else if (screenType == ScreenType.CHAT || (screenType == ScreenType.DRIVER_LOCATION)) {
                googleMap.setPadding(0, edgePaddingPx, 0, edgePaddingPx);
            } else {
                googleMap.setPadding(edgePaddingPx, edgePaddingPx, edgePaddingPx, bottomPaddingPx);
            }

            // Most screens fit the bounds into the display size with the default bounds padding.
            // Order history uses edge padding only, and the main crews and ripple screens rely on
            // the map padding alone with 0.
            if (screenType != ScreenType.MAIN_SCREEN_CREWS && screenType != ScreenType.RIPPLE_ANIMATION && screenType != ScreenType.ORDERS_HISTORY) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds,
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels,
                        defaultBoundsPaddingPx);
            } else if (screenType == ScreenType.ORDERS_HISTORY) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, edgePaddingPx);
            } else {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            }

            // Posted like zoomToBounds, so the padding above is already set when the camera starts
            // moving.
            new Handler().post(() -> animateCameraWithCallback(cu));
        }

    }

    public void drawRoute(RouteModel routeModel) {

        // The previous line is removed only when a route was recorded as drawn. An empty or
        // missing point list therefore removes the old line but draws nothing and keeps
        // currentRoute.
        if (routePolyline != null && currentRoute != null) {
            routePolyline.remove();
        }

        GpsLocation[] points = routeModel.getPoints();

        // Draws a geodesic line through the points in order, using the route's width and colour.
        if (points != null && points.length > 0 && googleMap != null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(routeModel.getStrokeWidth())
                    .color(routeModel.getStrokeColor())
                    .geodesic(true);

            for (GpsLocation point : points) {

                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());

                polylineOptions.add(latLng);
            }

            // Z-index 2 keeps the route below circles and markers.
            routePolyline = googleMap.addPolyline(polylineOptions);

            routePolyline.setZIndex(2);

            currentRoute = routeModel;
        }

    }

    @Override
    protected boolean needsZoomAdjust(MapItem markerMade) {
        Order order = OrderProvider.getInstance().getCurrentOrder();

        // True only for positive-id markers on the ripple screen, when the current order has more
        // than one marker and the whole-number zoom is 14 or less. For example, zoom 14.9 counts
        // as 14.
        if (markerMade != null
                && markerMade.getId() > 0
                && order != null && order.getMarkers() != null && order.getMarkers().length > 1 &&
                screenType != null && screenType == ScreenType.RIPPLE_ANIMATION) {

            if (googleMap != null) {
                return (int) googleMap.getCameraPosition().zoom <= 14 && markerMade.getId() > 0;
            }
        }

        return false;
    }

    @Override
    public void initMapView() {
        // The layout is inflated first, because it supplies the container that the fragment
        // replaces.
        inflate(getContext(), R.layout.layout_map_view_google, this);

        // The fragment needs an AppCompatActivity's fragment manager. With any other context no
        // map is ever loaded, and googleMap stays null.
        if (getContext() == null || !(getContext() instanceof AppCompatActivity)) {
            return;
        }

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        ((AppCompatActivity) getContext())
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.google_map_container, mapFragment)
                .commit();

        // Everything that needs the map happens in onMapLoaded when this callback fires.
        mapFragment.getMapAsync(this::onMapLoaded);
    }

    @Override
    public void zoomToPosition(GpsLocation point, boolean useDefaultZoomIfCurrentZoomIsToLow) {
        if (googleMap != null) {
            float zoom;
            // Uses either the configured default zoom or the current zoom. Only values above 13
            // start the slow zoom-out chain in animateToPointWithZoom.
            if (useDefaultZoomIfCurrentZoomIsToLow) {
                zoom = MapSettings.getInstance().getZoom();
            } else {
                zoom = googleMap.getCameraPosition().zoom;
            }

            if (zoom > 13) {
                isAnimatingZoom = true;
                animateToPointWithZoom(point, zoom);
            }
        }

    }

    @Override
    protected void addWorldMaskPolygon() {
        if (googleMap == null) {
            return;
        }

        // Adds one semi-transparent polygon in the mask colour with no outline; it is drawn once
        // per loaded map.
        int maskColor = ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google);

        PolygonOptions maskOptions = new PolygonOptions()
                .add(new LatLng(0, 90), new LatLng(180, 90), new LatLng(180, -90), new LatLng(0, -90),
                        new LatLng(-180, -90), new LatLng(-180, 0), new LatLng(-180, 90), new LatLng(0, 90))
                .fillColor(maskColor)
                .strokeWidth(0.0f);

        googleMap.addPolygon(maskOptions);
    }

    @Override
    protected void applyZoomLimits() {
        // Map zoom preferences are set only when limits are enabled; the camera is then always
        // moved to the configured default zoom.
        if (MapSettings.getInstance().isUseZoomLimits() && googleMap != null) {
            int minZoom = MapSettings.getInstance().getMinZoom();
            int maxZoom = MapSettings.getInstance().getMaxZoom();

            googleMap.setMinZoomPreference(minZoom);
            googleMap.setMaxZoomPreference(maxZoom);
        }

        CameraUpdate cu = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getZoom());

        if (googleMap != null) {
            googleMap.moveCamera(cu);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is recorded and published to touchSubject before the pointer flags change.
        lastTouchEvent = event;

        touchSubject.onNext(lastTouchEvent);

        // Masking removes the pointer-index bits, so second-finger down and up events match
        // whichever finger they belong to.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A first finger restores scrolling after 100 ms, unless a second finger arrives first
            // and cancels the unlock.
            case MotionEvent.ACTION_DOWN:

                startDelayedUnlock();

                pointerCount = 1;
                scrollEnabled = true;

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the last finger ends any pinch and resets the scale baseline. zoomLocked
                // is set to true here, while enableMapGestures is what later clears it.
                pointerCount = 0;

                finishPinch();
                scrollEnabled = true;
                zoomLocked = true;
                lastScale = -1;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                // disableMapGestures has just cleared scrollEnabled, so the check below is
                // always true and the pointer count always rises here.
                disableMapGestures();

                if (!scrollEnabled) {
                    pointerCount++;
                }

                break;
            // The pointer count is not lowered here, so the pinch detector keeps getting events
            // until the last finger lifts. Resetting lastScale makes the remaining touches start a
            // new scale baseline.
            case MotionEvent.ACTION_POINTER_UP:
                lastScale = -1;
                startDelayedUnlock();
                break;
        }

        // Double taps are detected only while scrolling is allowed, so a second finger suppresses
        // them.
        if (scrollEnabled) {
            gestureDetector.onTouchEvent(event);
        }

        // Multi-touch events go to the pinch detector and are not passed on to the map fragment.
        if (pointerCount > 1) {
            return zoomDetector.dispatchTouch(event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void setMapListeners() {
        // Camera-idle reports position, marker clicks go to the tap handler, and camera moves
        // drive the ripple-screen zoom check.
        if (googleMap == null) {
            return;
        }

        googleMap.setOnCameraIdleListener(this::onCameraIdleUpdate);
        googleMap.setOnMarkerClickListener(this::refreshMarkerState);
        googleMap.setOnCameraMoveListener(this::onCameraMoveZoomCheck);
    }

    @Override
    protected boolean isMapReady() {
        // The map counts as ready once onMapLoaded has stored it, even before the camera first
        // moves.
        return googleMap != null;
    }

    @Override
    public void stopMapAnimation() {
        if (googleMap != null) {
            // Stopping the animation fires the pending cancel callback, if one is set.
            googleMap.stopAnimation();
        }

        isAnimatingZoom = false;
    }

    @Override
    public GpsLocation getCurrentPosition() {
        // Returns the camera target, shifted to the pin when pin adjustment is on; null without a
        // map.
        GpsLocation loc = new GpsLocation();

        if (googleMap != null) {
            if (pinAdjustEnabled) {
                loc.setLatitude(googleMap.getCameraPosition().target.latitude);
                loc.setLongitude(googleMap.getCameraPosition().target.longitude);
                loc = adjustForPin(loc, googleMap.getCameraPosition().zoom, true);
            } else {
                loc.setLatitude(googleMap.getCameraPosition().target.latitude);
                loc.setLongitude(googleMap.getCameraPosition().target.longitude);
            }

            return loc;
        }

        return null;
    }

    @Override
    public GpsLocation screenToGeo(double x, double y) {
        // Shifts y up by the road-event offset dimension, truncated to whole pixels, before
        // conversion.
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

        if (googleMap != null) {
            // The shifted y is clamped at 0; y 100 with an offset of 150 becomes 0.
            Point p = new Point((int) x, (int) Math.max(y, 0));
            LatLng latLng = googleMap.getProjection().fromScreenLocation(p);

            return new GpsLocation(latLng.latitude, latLng.longitude);
        }

        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }

        // -1 stands for no map.
        return -1;
    }

    @Override
    protected GpsLocation adjustForPin(GpsLocation point, double zoom, boolean mapCenter) {
        if (googleMap == null) {
            return point;
        }

        // The pin sits at the horizontal centre of the view, at its top margin. Only latitude
        // needs adjusting, and longitude is copied unchanged.
        int pinY = getPinViewTopMarginPx();
        int pinX = getWidth() / 2;

        Point p = new Point(pinX, pinY);
        LatLng llp = googleMap.getProjection().fromScreenLocation(p);
        LatLng center = googleMap.getCameraPosition().target;
        // An absolute difference: the sign is chosen below by mapCenter.
        double latDiff = Math.abs(llp.latitude - center.latitude);

        GpsLocation loc = new GpsLocation();
        loc.setLongitude(point.getLongitude());
        // mapCenter true maps the camera centre to the pin (adds the difference), and false maps a
        // pin location to the centre (subtracts it). With centre 55.75 and pin point 55.76, the
        // difference is 0.01: true turns 55.75 into 55.76, and false turns 55.76 into 55.75.
        loc.setLatitude(point.getLatitude() - (mapCenter ? -latDiff : latDiff));

        return loc;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        Point p;
        // The midpoint of the current touches; null when there are none or no map.
        p = getTouchEventMiddlePoint();
        if (googleMap != null && p != null) {
            return googleMap.getProjection().fromScreenLocation(p);
        }

        return null;
    }

    @Override
    public GpsLocation getPinPosition() {
        // Without a map, the default pin position is returned as it is.
        if (googleMap == null) {
            return defaultPinPosition;
        }

        return adjustForPin(
                new GpsLocation(
                        googleMap.getCameraPosition().target.latitude,
                        googleMap.getCameraPosition().target.longitude
                ),
                googleMap.getCameraPosition().zoom,
                true
        );
    }

    @Override
    public void pauseMap() {
        // Stops the double-tap zoom loop before the base class pauses the map.
        if (moveDisposable != null && !moveDisposable.isDisposed()) {
            moveDisposable.dispose();
        }

        super.pauseMap();
    }

    @Override
    public void releaseMap() {
        // Circles and markers are removed while googleMap is still set, then the reference is
        // dropped.
        clearCircles();
        clearMarkers();
        googleMap = null;
        if (routePolyline != null) {
            routePolyline.remove();
        }

        super.releaseMap();
    }

    @Override
    public void clearMarkers() {
        // Every marker leaves the map and the lookup map, so pending redraws for them find no
        // model. The route line is removed too.
        for (com.google.android.gms.maps.model.Marker marker : markerModels.keySet()) {
            marker.remove();
        }
        markerModels.clear();

        if (routePolyline != null) {
            routePolyline.remove();
        }
    }

    @Override
    public void resetZoom() {
        if (googleMap != null) {
            // Resets to the configured maximum zoom, not the default zoom.
            float resetZoom = MapSettings.getInstance().getMaxZoom();

            googleMap.moveCamera(CameraUpdateFactory.zoomTo(resetZoom));
        }
    }

    @Override
    public void showPulseCircle() {

        if (googleMap != null) {

            // Needs a current order whose first route point has coordinates; otherwise nothing is
            // shown.
            Order order = OrderProvider.getInstance().getCurrentOrder();
            if (order != null) {

                AddressAfterCreating currentAddress = order.getFirstRoutePoint();
                if (currentAddress != null && currentAddress.hasCoordinates()) {
                    int fillColor = getResources().getColor(R.color.black25);
                    float radius = getScreenWidthInMeters();
                    CircleOptions circleOptions = createCircleOptions(new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude()), fillColor);

                    Circle circle = googleMap.addCircle(circleOptions);
                    circles.add(circle);

                    // The circle grows from 0 to the screen width in metres while it fades, both
                    // over 5 seconds.
                    animateCircleRadius(circle, radius, 0);
                    fadeOutCircle(circle);
                }

            }

        }

    }

    @Override
    protected void clearCircles() {
        if (!circles.isEmpty()) {
            // Removes each circle from the map, then empties the list.
            for (Circle circle : circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        circles.clear();
    }

    @Override
    public void setZoom(float zoom) {
        float scaleMin = MapSettings.getInstance().getMinZoom();
        float scaleMax = MapSettings.getInstance().getMaxZoom();

        // Values outside the configured min to max range are ignored, even when zoom limits are
        // turned off.
        if (googleMap != null && zoom <= scaleMax && zoom >= scaleMin) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }
    //endregion
}
