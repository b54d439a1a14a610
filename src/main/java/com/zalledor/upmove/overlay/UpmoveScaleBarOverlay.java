/*
 * Subclass of osmdroid's ScaleBarOverlay whose constructor passes the context and resource proxy
 * straight through and adds no behaviour.
 */
package com.zalledor.upmove.overlay;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * The map's scale bar: osmdroid's, which stays upright when the map turns.
 */
public class UpmoveScaleBarOverlay extends ScaleBarOverlay {

	public UpmoveScaleBarOverlay(Context _ctx, ResourceProxy _resourceProxy) {
		super(_ctx, _resourceProxy);
	}
}
