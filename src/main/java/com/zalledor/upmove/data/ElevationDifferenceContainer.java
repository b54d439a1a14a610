/*
 * Mutable pair of climb and descent totals, both starting at zero.
 */
package com.zalledor.upmove.data;

public class ElevationDifferenceContainer {
    public double altitudeUp;
    public double altitudeDown;

    public ElevationDifferenceContainer() {
        this.altitudeUp = 0;
        this.altitudeDown = 0;
    }
}
