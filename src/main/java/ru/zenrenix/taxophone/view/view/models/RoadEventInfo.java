/*
 * An immutable pair that is set once in the constructor and then only read back. The code is a
 * boxed Integer, so unlike the id it can hold null, and callers must check it before unboxing.
 */
package ru.zenrenix.taxophone.view.view.models;

/**
 * What the map reports when a marker is tapped: the marker code (the MapItem id, -105 for a road
 * event) and the id of the object behind it (-1 when there is none).
 */
public class RoadEventInfo {

    private final long id;

    private final Integer code;

    public RoadEventInfo(long id, Integer code) {
        this.id = id;
        this.code = code;
    }

    public long getId() {
        return id;
    }

    public Integer getCode() {
        return code;
    }
}
