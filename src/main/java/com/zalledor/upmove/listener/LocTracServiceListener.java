package com.zalledor.upmove.listener;

/**
 * Callback for navigation distance and bearing, GPS status and timeout, and navigation status.
 */
public interface LocTracServiceListener {
	public void onNavigationDistanceUpdate(int distance, int bearing, int compass, double speed);
	
	public void onGPSStatusUpdate(boolean _enabled);
	public void onGPSTimeout();
	
	public void onNavigationStatusUpdate(int _status);
}
