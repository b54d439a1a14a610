/*
 * Pairs a road type id with an integer percentage; both start at 0, and the int setters keep them
 * non-null for the unboxing getters.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class RoadTypePercentage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer type = 0;
    private Integer percentage = 0;

    public int getType() {
        return type;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }
}
