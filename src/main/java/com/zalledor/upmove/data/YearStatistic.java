/*
 * Mutable per-year record of a year number, a running lap count and one FitnessData record.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.FitnessData;

public class YearStatistic {
    private int m_year;
    private int m_lapCount;
    /**
     * Starts null and stays null until setFitnessData is called.
     */
    private FitnessData m_fitnessData;

    // constructor
    public YearStatistic() {
        m_year = 0;
        m_lapCount = 0;
        m_fitnessData = null;
    }

    public int getYear() {
        return m_year;
    }

    public void setYear(int m_year) {
        this.m_year = m_year;
    }

    public int getLapCount() {
        return m_lapCount;
    }

    public void setLapCount(int m_lapCount) {
        this.m_lapCount = m_lapCount;
    }

    /**
     * Adds one to the count, so laps can be tallied one by one.
     */
    public void increaseLapCount() {
        this.m_lapCount++;
    }

    public FitnessData getFitnessData() {
        return m_fitnessData;
    }

    public void setFitnessData(FitnessData m_fitnessData) {
        this.m_fitnessData = m_fitnessData;
    }

}
