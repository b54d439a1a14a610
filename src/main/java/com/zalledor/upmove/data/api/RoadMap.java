/*
 * Serializable bean for one point on a route: a distance, an icon id, an altitude, a GPSPosition,
 * a Long date and free text, each read and written through a plain getter and setter pair.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class RoadMap implements Serializable {
    /**
     * All fields are wrapper types or object references, so each getter returns null until its
     * setter runs; callers that unbox to int or long must check for null first.
     */
    private Integer distance;
    private Integer iconId;
    private Integer altitude;
    private GPSPosition location;
    private Long date;
    private String text;

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public GPSPosition getLocation() {
        return location;
    }

    public void setLocation(GPSPosition location) {
        this.location = location;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
