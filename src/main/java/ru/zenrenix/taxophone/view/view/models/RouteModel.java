/*
 * Holds a route as a MapItem so it can share the map's item list with markers, and isMarker
 * returning false is how consumers tell the two apart. The list constructor reads its colour and
 * width from app resources through the static application context, so the application must exist
 * before a route is built this way.
 */
package ru.zenrenix.taxophone.view.view.models;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A route polyline. It travels in the same list as the markers, so it is a MapItem that is not a
 * marker.
 */
public class RouteModel extends MapItem {

    private final GpsLocation[] points;

    private final int strokeColor;

    private final float strokeWidth;

    public RouteModel(GpsLocation[] points, int strokeColor, float strokeWidth) {
        // A route carries no marker data, so both MapItem constructor arguments are null.
        super(null, null);
        this.points = points;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    /**
     * A route in the app's route colour and width.
     */
    public RouteModel(List<GpsLocation> points) {
        // toArray with a zero-length array sizes the result itself. A null list throws
        // NullPointerException here.
        this(points.toArray(new GpsLocation[0]), getDefaultColor(), getDefaultWidth());
    }

    private static int getDefaultColor() {
        return ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.accent);
    }

    private static float getDefaultWidth() {
        Context context = TaxophoneApplication.getAppContext();
        // getDimension converts the resource to pixels, so strokeWidth is in pixels, not dp.
        return context.getResources().getDimension(R.dimen.map_route_width);
    }

    @Override
    public boolean isMarker() {
        return false;
    }

    public GpsLocation[] getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
