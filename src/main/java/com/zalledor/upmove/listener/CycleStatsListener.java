/*
 * Callback that hands over every statistic in a single call, so a listener gets all values of one
 * update together.
 */
package com.zalledor.upmove.listener;

/**
 * Callback for the cyclometer statistics: altitudes and inclines, speeds (m/s), distances (m),
 * GPS accuracy (m) and the netto time (ms).
 */
public interface CycleStatsListener {
	/**
	 * _accuracy is a boxed Float, unlike the other values, so implementations must allow it to be
	 * null.
	 */
	public void onStatsUpdate(double _alt, double _altUp, double _altDown, double _maxAlt, double _minAlt,
			double _incline, double _maxIncline, double _maxDecline, double _avgIncline, double _avgDecline,
			double _speed, double _maxSpeed, double _minSpeed, double _avgSpeed, double _distance,
			double _totalDistance, Float _accuracy, long _nettoTime);
}
