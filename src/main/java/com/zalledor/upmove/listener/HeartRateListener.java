package com.zalledor.upmove.listener;

/**
 * Callback for heart rate monitor status changes and current, minimum, maximum and average values.
 */
public interface HeartRateListener {
	public void onHRMStatusChange(int status, String deviceAddress);
	public void onHRMStatsUpdate(int _currentHR, int _minHR, int _maxHR, int _avgHR);
}
