package com.zalledor.upmove.listener;

/**
 * Callback for heart rate monitor status changes (with a message for the user) and the current,
 * average, minimum and maximum values.
 */
public interface HeartRateListener {
	public void onHRMStatusChange(int status, String _message);
	public void onHRMStatsUpdate(int _currentHR, int _averageHR, int _minimumHR, int _maximumHR);
}
