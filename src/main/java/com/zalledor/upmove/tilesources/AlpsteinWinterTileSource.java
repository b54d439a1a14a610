/*
 * Describes the winter counterpart of the hiking map source: the same zoom range and tile layout,
 * served from a different map path.
 */
package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The winter map of outdooractive.com (the Winterkarte upgrade), tiles by zoom/x/y.
 */
public class AlpsteinWinterTileSource extends XYTileSource
{
	/**
	 * @param _tileSizePixels 256, or 512 on screens of high density
	 */
	public AlpsteinWinterTileSource(int _tileSizePixels)
	{
		// The name keys this source's own cache folder, so winter tiles never mix with the hiking
		// map's tiles even though coordinates and zoom range match.
		super("Winterkarte", ResourceProxy.string.unknown, 0, 17, _tileSizePixels, ".png",
				"http://t0.outdooractive.com/portal/winter/", "http://t1.outdooractive.com/portal/winter/");
	}
}
