/*
 * Callback that receives each new Android Location fix.
 */
package com.zalledor.upmove.listener;

import android.location.Location;

public interface UpmoveLocationListener {
	public void onLocationUpdate(Location _location);
}
