package com.zalledor.upmove.data;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

public class TrackPoint extends GeoPoint {
    private static final long serialVersionUID = -6565282454518820565L;

    private long m_time = 0;
    private double m_remainingAltitude = 0;

    public TrackPoint(double aLatitude, double aLongitude, long _time, double _remainingAltitude) {
        super(aLatitude, aLongitude);
        m_time = _time;
        m_remainingAltitude = _remainingAltitude;
    }

    /**
     * Time comes from the Location, while the remaining altitude stays 0.
     */
    public TrackPoint(Location _location) {
        super(_location);
        m_time = _location.getTime();
    }

    /**
     * Copies only the position, leaving time and remaining altitude at 0.
     */
    public TrackPoint(GeoPoint _geoPoint) {
        super(_geoPoint);
    }

    public long getTime() {
        return m_time;
    }

    public void setTime(long time) {
        m_time = time;
    }

    /**
     * The climb that remains from this point to the finish, as the fourth constructor argument gives it.
     */
    public double getRemainingAltitude() {
        return m_remainingAltitude;
    }

    public void setRemainingAltitude(double remainingAltitude) {
        m_remainingAltitude = remainingAltitude;
    }
}
