/*
 * An immutable pair of a pressure and its height. Both are set once in the constructor and only
 * read afterwards.
 */
package com.zalledor.upmove.barometer;

/**
 * One barometer reading: the air pressure (hPa) and the height (m) computed from it.
 */
public class PressureReferencePoint {
    private double pressure;
    private double height;

    public PressureReferencePoint(double _pressure, double _height) {
        pressure = _pressure;
        height = _height;
    }

    public double getPressure() {
        return pressure;
    }

    public double getHeight() {
        return height;
    }
}
