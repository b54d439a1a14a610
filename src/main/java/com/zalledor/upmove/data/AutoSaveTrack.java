/*
 * Serializable snapshot of a track being recorded: the constructor fills public fields with the
 * category, timestamps, bounding box, recorded points, road types, road maps, points of interest,
 * distances and elevation totals, while setStats separately stores four derived figures that the
 * getters return. The derived figures are not constructor arguments and stay 0 until setStats
 * runs, so code that restores a snapshot must call it to get nonzero stats.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.utilities.GPXUtilities;

import java.io.Serializable;
import java.util.Vector;

public class AutoSaveTrack implements Serializable {
    /**
     * Changing this value makes snapshots written with the old one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public int m_categoryId = 1; // init with 1 (the first category)
    public long m_timestamp = 0;
    /**
     * The four bounds stay 0 unless the constructor is given other values, and are stored exactly
     * as passed.
     */
    public double m_maxlat = 0;
    public double m_maxlong = 0;
    public double m_minlat = 0;
    public double m_minlong = 0;
    public long m_lastLocUpdate = 0;

    /**
     * The constructor stores the given Vector references themselves, so later changes made through
     * the caller's references appear here too.
     */
    public Vector<GPXUtilities.WptPt> m_locations = null;
    public Vector<com.zalledor.upmove.data.api.RoadType> m_roadTypes = null;
    public Vector<RoadMap> m_roadMaps = null;
    public Vector<PointOfInterest> m_pointOfInterests = null;
    public double m_overallDistance = 0;
    public double m_distanceToDisplay = 0;

    /**
     * These int totals are set only by the constructor and are separate from the double values
     * that getAltUp and getAltDown return.
     */
    public int m_elevationUp = 0;
    public int m_elevationDown = 0;
    public int m_currentAltitude = 0; /* last stored altitude */

    //values from calculating, avoiding several calculations
    private double m_altUp = 0;
    private double m_altDown = 0;
    private double m_displayedDistance = 0;
    private double m_avgSpeed = 0;


    public AutoSaveTrack(int _categoryId, long _timestamp, double _maxlat, double _maxlong, double _minlat,
            double _minlong, long _lastLocUpdate, Vector<GPXUtilities.WptPt> _locations,
            Vector<com.zalledor.upmove.data.api.RoadType> _roadTypes,
            Vector<RoadMap> _roadMaps, Vector<PointOfInterest> _pointOfInterests, double _overallDistance,
            double _distanceToDisplay, int _elevationUp, int _elevationDown, int _currentAltitude) {
        super();

        m_categoryId = _categoryId;
        m_timestamp = _timestamp;
        m_maxlat = _maxlat;
        m_maxlong = _maxlong;
        m_minlat = _minlat;
        m_minlong = _minlong;
        m_lastLocUpdate = _lastLocUpdate;

        m_locations = _locations;
        m_roadTypes = _roadTypes;
        m_roadMaps = _roadMaps;
        m_pointOfInterests = _pointOfInterests;
        m_overallDistance = _overallDistance;
        m_distanceToDisplay = _distanceToDisplay;
        m_currentAltitude = _currentAltitude;

        m_elevationUp = _elevationUp;
        m_elevationDown = _elevationDown;
    }

    public void setStats (double _altUp, double _altDown, double _displayedDistance, double _avgSpeed) {
        m_altUp = _altUp;
        m_altDown = _altDown;
        m_displayedDistance = _displayedDistance;
        m_avgSpeed = _avgSpeed;
    }
    public double getAltUp (){
        return m_altUp;
    }
    public double getAltDown (){
        return m_altDown;
    }
    public double getDisplayedDistance (){
        return m_displayedDistance;
    }
    public double getAvgSpeed () {
        return m_avgSpeed;
}
}
