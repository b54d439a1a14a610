/*
 * Pairs a distance with a road type id; both start at 0 and are set only through int setters, so
 * these setters never put null into them.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class RoadType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer distance = 0;
    private Integer type = 0;

    /**
     * Distance in metres from which this road type applies.
     */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * The road type id (see CategorieRoadType).
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
