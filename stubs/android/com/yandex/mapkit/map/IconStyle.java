// Stand-in for Yandex MapKit (not served on Maven Central): how a placemark icon is placed; the anchor is
// the point of the icon (0..1 of its width and height) that sits on the placemark's point.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public final class IconStyle {

    private PointF anchor = new PointF(0.5f, 0.5f);

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public PointF getAnchor() {
        return anchor;
    }
}
