/*
 * Serializable sample of a track profile: a position, an altitude, a speed, a distance and an int
 * time, with float setters whose values widen into double fields.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class TrackProfileData implements Serializable {
    private static final long serialVersionUID = 1L;

    private GPSPosition location;
    private double altitude;
    private double speed;
    private double distance;
    private int time;

    public GPSPosition getLocation() {
        return location;
    }

    public void setLocation(GPSPosition location) {
        this.location = location;
    }

    public double getAltitude() {
        // A value above 1000000 is divided by 1000000, narrowed to float and written back, so the
        // first call changes the field: 2500000 becomes 2.5, and later calls return 2.5.
        if (altitude > 1000000)
            altitude = (float) (altitude / 1000000);
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getDistance() {
        // Uses the same in-place scaling as getAltitude: a stored 1200000 is written back as
        // roughly 1.2, float precision included, on the first read.
        if (distance > 1000000)
            distance = (float) (distance / 1000000);
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

}
