/*
 * Serializable activity made of laps, each with fitness data and coordinates, plus one FitnessData
 * record for the whole activity. convertDataForTransport and convertBack pass down to the
 * activity's fitness data and to every lap, so both need the fitness record and the lap array set
 * first. hasLapToSplit and removeLapCoordiantes inspect or strip the per-lap coordinate arrays.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Hashtable;

public class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id = 0;
    /**
     * Starts null, so getDate, which unboxes it, throws NullPointerException until setDate has
     * been called.
     */
    private Integer date;
    private Integer lastSynced;
    private Lap[] laps = null;
    private FitnessData activityFitnessData;
    private boolean m_isUploaded = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Lap[] getLaps() {
        return laps;
    }

    public void setLaps(Lap[] laps) {
        this.laps = laps;
    }

    public FitnessData getActivityFitnessData() {
        return activityFitnessData;
    }

    public void setActivityFitnessData(FitnessData activityFitnessData) {
        this.activityFitnessData = activityFitnessData;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void convertDataForTransport() {
        this.activityFitnessData.convertDataForTransport();
        for (int i = 0; i < this.laps.length; i++)
            this.laps[i].convertDataForTransport();
    }

    public boolean isUploaded() {
        return m_isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.m_isUploaded = isUploaded;
    }

    public Integer getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(Integer lastSynced) {
        this.lastSynced = lastSynced;
    }

    public void convertBack() {
        this.activityFitnessData.convertBack();
        for (int i = 0; i < this.laps.length; i++)
            this.laps[i].convertBack();
    }

    /**
     * True as soon as one lap holds more than 500 coordinates; false for a null or empty lap
     * array.
     */
    public boolean hasLapToSplit() {
        if (laps != null && laps.length > 0) {
            for (int i = 0; i < laps.length; i++) {
                if (laps[i].getLapCoordinates().length > 500) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves every lap's coordinates into a table keyed by lap start date and clears them from the
     * lap; laps sharing a start date keep only the last one's array, and a lap with null
     * coordinates makes Hashtable's put throw.
     */
    public Hashtable<Integer, Coordinates[]> removeLapCoordiantes() {
        Hashtable<Integer, Coordinates[]> lapCordsTable = new Hashtable<>();
        for (int i = 0; i < laps.length; i++) {
            lapCordsTable.put(laps[i].getStartDate(), laps[i].getLapCoordinates());
            laps[i].setLapCoordinates(null);
        }
        return lapCordsTable;
    }
}
