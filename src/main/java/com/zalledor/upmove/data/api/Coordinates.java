/*
 * Serializable track point holding position, elevation, speed, heart rate, distance from start and
 * a date, with getters and setters. Most getters unbox the Double and Integer fields into
 * primitives, and convertDataForTransport scales the position in place for transport.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class Coordinates implements Serializable {
    private static final long serialVersionUID = -6616510380383859430L;
    /**
     * Every field starts at zero rather than null, so the unboxing getters return values before
     * any setter runs.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private Double elevation = 0.0;
    private Double speed = 0.0;
    private Double heartbeats = 0.0;
    private Integer distanceToStart = 0;
    private Integer date = 0;

    /**
     * Arguments come in a different order than the fields (date before speed, heart rate last);
     * the int heart rate is widened to a double.
     */
    public Coordinates(double _latitude, double _longitute, double _elevation, int _date,
            double _speed, int _distanceToStart, int _heartbeat) {
        latitude = _latitude;
        longitude = _longitute;
        elevation = _elevation;
        date = _date;
        speed = _speed;
        distanceToStart = _distanceToStart;
        heartbeats = (double) _heartbeat;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public double getHeartbeats() {
        return heartbeats;
    }

    public void setHeartbeats(double heartbeats) {
        this.heartbeats = heartbeats;
    }

    public int getDistanceToStart() {
        return distanceToStart;
    }

    public void setDistanceToStart(int distanceToStart) {
        this.distanceToStart = distanceToStart;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    /**
     * Scales degrees to micro-degrees for transport, e.g. 47.5 becomes 47,500,000. If either value
     * is 190 or more in size (south and west are negative), both are taken as already scaled and
     * left unchanged.
     */
    public void convertDataForTransport() {
        if (Math.abs(this.latitude) < 190 && Math.abs(this.longitude) < 190) {
            this.latitude *= 1000000;
            this.longitude *= 1000000;
        }
    }

    /**
     * Unlike the other accessors these use Double, so setSpeed can store null and getSpeed then
     * returns it.
     */
    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }
}
