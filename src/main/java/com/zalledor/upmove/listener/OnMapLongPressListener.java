/*
 * Callback that receives the map point where a long press happened.
 */
package com.zalledor.upmove.listener;

import org.osmdroid.util.GeoPoint;

public interface OnMapLongPressListener {
	public void onMapLongPress(GeoPoint _geoPoint);
}
