/*
 * A named point with a GPS position and an integer distance, serializable and filled through
 * setters.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class PointOfInterest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Starts at 0 so getDistance, which unboxes, works before setDistance; a new point thus reads
     * as lying at distance 0.
     */
    private Integer distance = 0;
    private GPSPosition location;

    public String getName() {
        return name;
    }

    /**
     * Distance from the start of the track in metres.
     */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public GPSPosition getLocation() {
        return location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(GPSPosition location) {
        this.location = location;
    }
}
