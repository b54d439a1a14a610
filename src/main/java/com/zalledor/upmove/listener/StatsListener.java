package com.zalledor.upmove.listener;

/**
 * Callback for track statistics, passed as boxed values: speed, altitude, ascent, descent,
 * average speed, distance and accuracy.
 */
public interface StatsListener {
	public void onStatsUpdate(Double _speed, Double _altitude, Double _altUp, Double _altDown, Double _avgSpeed, Double _distance, Float _accuracy);
	
}
