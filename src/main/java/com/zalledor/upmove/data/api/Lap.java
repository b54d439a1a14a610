/*
 * Serializable lap carrying an id, start date, category id, an mhr value, its own FitnessData and
 * an array of Coordinates. convertDataForTransport passes down to the fitness data and every
 * coordinate, while convertBack reaches only the fitness data, so coordinates keep their transport
 * scaling.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class Lap implements Serializable {
    private static final long serialVersionUID = 1L;
    private Integer id = 0;
    private Integer startDate = 0;
    /**
     * The category id and mhr start at 1, the id and start date at 0.
     */
    private Integer categoryId = 1;
    private FitnessData lapFitnessData;
    private Coordinates[] lapCoordinates;
    private Integer mhr = 1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public FitnessData getLapFitnessData() {
        return lapFitnessData;
    }

    public void setLapFitnessData(FitnessData lapFitnessData) {
        this.lapFitnessData = lapFitnessData;
    }

    public Coordinates[] getLapCoordinates() {
        return lapCoordinates;
    }

    public void setLapCoordinates(Coordinates[] lapCoordinates) {
        this.lapCoordinates = lapCoordinates;
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    /**
     * Needs lapFitnessData and lapCoordinates set; an unset one is null and using it throws
     * NullPointerException.
     */
    public void convertDataForTransport() {
        this.lapFitnessData.convertDataForTransport();
        for (int i = 0; i < this.lapCoordinates.length; i++)
            this.lapCoordinates[i].convertDataForTransport();
    }

    public void convertBack() {
        this.lapFitnessData.convertBack();
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getMhr() {
        return mhr;
    }

    public void setMhr(Integer mhr) {
        this.mhr = mhr;
    }
}
