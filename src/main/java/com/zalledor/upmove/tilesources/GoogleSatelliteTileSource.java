/*
 * Reuses the road map source's URL building, switching only to layer "s" with JPEG tiles.
 */
package com.zalledor.upmove.tilesources;

/**
 * Google's satellite tiles (© Google).
 */
public class GoogleSatelliteTileSource extends GoogleMapTileSource
{
	/**
	 * @param _tileSizePixels 256, or 512 on screens of high density
	 */
	public GoogleSatelliteTileSource(int _tileSizePixels)
	{
		super("GoogleSatellit", "s", ".jpg", _tileSizePixels);
	}
}
