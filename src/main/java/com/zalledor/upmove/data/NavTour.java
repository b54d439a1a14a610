/*
 * Plain holder for a tour's id, distance, ownership flag and altitude-data URL, each readable and
 * replaceable through its own getter and setter.
 */
package com.zalledor.upmove.data;

public class NavTour {
    private int tourId;
    private int tourDistance;
    private boolean isOwn;
    private String m_altitudeUrl; /* Url to download altitudeData */

    /**
     * The arguments overwrite the defaults set just above, so every field ends up with the passed
     * value, including a null URL.
     */
    public NavTour(int _tourId, int _distance, boolean _isOwn, String _altitudeUrl) {
        tourId = 0;
        tourDistance = 0;
        isOwn = false;
        m_altitudeUrl = null;

        tourId = _tourId;
        tourDistance = _distance;
        isOwn = _isOwn;
        m_altitudeUrl = _altitudeUrl;
    }

    public int getTourId() {
        return tourId;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    public boolean isOwn() {
        return isOwn;
    }

    public void setOwn(boolean isOwn) {
        this.isOwn = isOwn;
    }

    public int getTourDistance() {
        return tourDistance;
    }

    public void setTourDistance(int tourDistance) {
        this.tourDistance = tourDistance;
    }

    /**
     * Returns null when the tour was built or set with no URL.
     */
    public String getAltitudeUrl() {
        return m_altitudeUrl;
    }

    public void setAltitudeUrl(String m_altitudeUrl) {
        this.m_altitudeUrl = m_altitudeUrl;
    }

}
