/*
 * Bundle for one track: the track id, the track file split into string pieces, a format code,
 * points of interest, a road map and a list of road types.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class TrackData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Write-only here, like format: neither has a getter.
     */
    private Integer id;
    private Integer trackId;
    /**
     * All array fields are stored and returned as the same references, and each is null until set.
     */
    private String[] data;
    private Integer format;
    private PointOfInterest[] pois;
    private RoadMap[] roadMap;
    private RoadType[] roadTypes;

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    /**
     * The track file in pieces; joined in order they give the whole file.
     */
    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }

    /**
     * 1 = GPX.
     */
    public void setFormat(int format) {
        this.format = format;
    }

    public PointOfInterest[] getPois() {
        return pois;
    }

    public void setPois(PointOfInterest[] pois) {
        this.pois = pois;
    }

    public RoadMap[] getRoadMap() {
        return roadMap;
    }

    public void setRoadMap(RoadMap[] roadMap) {
        this.roadMap = roadMap;
    }

    public RoadType[] getRoadTypes() {
        return roadTypes;
    }

    public void setRoadTypes(RoadType[] roadTypes) {
        this.roadTypes = roadTypes;
    }
}
