package com.zalledor.upmove.listener;

/**
 * Callback for navigation distances, GPS status and timeout, and navigation status.
 */
public interface LocTracServiceListener {
	public void onNavigationDistanceUpdate(int _distanceToTrack, int _distanceToFinish, int _passedDistance, double _remainingAltitude);
	
	public void onGPSStatusUpdate(boolean _enabled);
	public void onGPSTimeout();
	
	public void onNavigationStatusUpdate(int _status);
}
