package com.zalledor.upmove.listener;

/**
 * Callback for track statistics, passed as boxed values: distance, duration, speeds, ascent,
 * descent and accuracy.
 */
public interface StatsListener {
	public void onStatsUpdate(Double distance, Double duration, Double speed, Double maxSpeed, Double ascent, Double descent, Float accuracy);
	
}
