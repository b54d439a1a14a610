/*
 * Callback that receives each new point of a track being recorded.
 */
package com.zalledor.upmove.listener;

import org.osmdroid.util.GeoPoint;

public interface RecordingTrackListener {
	public void onNewTrackPointUpate(GeoPoint _wayPoint);
}
