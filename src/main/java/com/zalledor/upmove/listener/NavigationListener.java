/*
 * Callback that receives the navigation target as a GeoPoint.
 */
package com.zalledor.upmove.listener;

import org.osmdroid.util.GeoPoint;

public interface NavigationListener {
	public void onTargetUpdate(GeoPoint _geoPoint);
}
