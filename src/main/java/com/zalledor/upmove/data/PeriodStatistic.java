/*
 * Mutable record for one period of a year: its description text, the number of laps counted so far
 * and one FitnessData record, each with a getter and setter.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.FitnessData;

public class PeriodStatistic {
    private int m_year;
    private String m_periodDescription;
    private int m_lapCount;
    /**
     * Starts null; getFitnessData returns null until setFitnessData has been called.
     */
    private FitnessData m_fitnessData;

    // constructor
    public PeriodStatistic() {
        m_year = 0;
        m_periodDescription = "";
        m_lapCount = 0;
        m_fitnessData = null;
    }

    public int getYear() {
        return m_year;
    }

    public void setYear(int _year) {
        m_year = _year;
    }

    public int getLapCount() {
        return m_lapCount;
    }

    public void setLapCount(int _lapCount) {
        m_lapCount = _lapCount;
    }

    /**
     * Lets laps be tallied one at a time instead of through setLapCount.
     */
    public void increaseLapCount() {
        m_lapCount++;
    }

    public FitnessData getFitnessData() {
        return m_fitnessData;
    }

    public void setFitnessData(FitnessData _fitnessData) {
        m_fitnessData = _fitnessData;
    }

    public String getPeriodDescription() {
        return m_periodDescription;
    }

    public void setPeriodDescription(String _periodDescription) {
        m_periodDescription = _periodDescription;
    }
}
