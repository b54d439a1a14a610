/*
 * Serializable position that keeps latitude and longitude multiplied by FACTOR internally and
 * divides again on read, so 47.5 is held as 47,500,000 and returned as 47.5.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class GPSPosition implements Serializable {
    private static final double FACTOR = 1000000;

    // stored in micro degrees, the accessors take and return degrees
    private Double latitude = null;
    private Double longitude = null;

    /**
     * Leaves both values null, which the getters return as null.
     */
    public GPSPosition() {
    }

    public GPSPosition(Double _latitude, Double _longitude) {
        setLatitude(_latitude);
        setLongitude(_longitude);
    }

    public Double getLatitude() {
        return latitude != null ? Double.valueOf(latitude / FACTOR) : latitude;
    }

    public void setLatitude(Double latitude) {
        // A null argument is ignored, so the previous value stays; setLongitude does the same.
        if (latitude != null) {
            this.latitude = latitude * FACTOR;
        }
    }

    public Double getLongitude() {
        return longitude != null ? Double.valueOf(longitude / FACTOR) : longitude;
    }

    public void setLongitude(Double longitude) {
        if (longitude != null) {
            this.longitude = longitude * FACTOR;
        }
    }
}
