/*
 * Describes one online map source whose tiles are PNG images fetched by zoom, x and y from one of
 * two base URLs.
 */
package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The hiking map of outdooractive.com (the Wanderkarte upgrade), tiles by zoom/x/y.
 */
public class AlpsteinTileSource extends XYTileSource
{
	/**
	 * @param _tileSizePixels 256, or 512 on screens of high density
	 */
	public AlpsteinTileSource(int _tileSizePixels)
	{
		// Zoom runs from 0 to 17. The name also names this source's folder in the tile cache, so
		// renaming it leaves tiles stored earlier unused.
		super("Wanderkarte", ResourceProxy.string.unknown, 0, 17, _tileSizePixels, ".png",
				"http://t0.outdooractive.com/portal/map/", "http://t1.outdooractive.com/portal/map/");
	}
}
