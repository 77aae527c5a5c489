// Stand-in for Yandex MapKit (not served on Maven Central): a circle on the ground, radius in metres.
package com.yandex.mapkit.geometry;

public final class Circle {

    private final Point center;
    private final float radius;

    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
