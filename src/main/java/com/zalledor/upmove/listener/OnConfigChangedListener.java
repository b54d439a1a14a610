/*
 * Callback with no arguments, run when configuration changes.
 */
package com.zalledor.upmove.listener;

public interface OnConfigChangedListener {
	public void onConfigChanged();
}
