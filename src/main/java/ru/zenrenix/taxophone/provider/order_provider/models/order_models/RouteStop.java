/*
 * Marks one route stop by its index, with a flag for whether it has been visited.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

public class RouteStop {
    private int index;
    private boolean visited;

    public RouteStop(int index) {
        this.index = index;
    }

    public RouteStop(int index, boolean visited) {
        this.index = index;
        this.visited = visited;
    }

    public int getIndex() {
        return index;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isVisited() {
        return visited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteStop routeStop = (RouteStop) o;

        // The visited flag is ignored, so a list lookup with new RouteStop(2) finds stop 2 whether
        // it is visited or not.
        return getIndex() == routeStop.getIndex();
    }
}
