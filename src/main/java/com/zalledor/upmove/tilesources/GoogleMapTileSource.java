/*
 * Serves road map tiles by building a query URL per tile, and is the base class for other layers
 * that differ only in layer code and image ending.
 */
package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Google's road map tiles (© Google); 512 px tiles are asked for at scale 2.
 */
public class GoogleMapTileSource extends OnlineTileSourceBase
{
	/**
	 * @param _tileSizePixels 256, or 512 on screens of high density
	 */
	public GoogleMapTileSource(int _tileSizePixels)
	{
		this("GoogleMap", "m", ".png", _tileSizePixels);
	}

	/** A Google map layer (lyrs=_layer) from the servers mt0 and mt1. */
	protected GoogleMapTileSource(String _name, String _layer, String _ending, int _tileSizePixels)
	{
		// The layer code is appended to both base URLs, so the query that getTileURLString adds
		// can start with an ampersand. Zoom runs from 0 to 19.
		super(_name, ResourceProxy.string.unknown, 0, 19, _tileSizePixels, _ending,
				"http://mt0.google.com/vt/lyrs=" + _layer, "http://mt1.google.com/vt/lyrs=" + _layer);
	}

	@Override
	public String getTileURLString(MapTile _tile)
	{
		// For x=3, y=5, zoom 4 at 512 px this yields the base URL plus
		// "&hl=de&x=3&y=5&z=4&scale=2". At 256 px the scale part is left out.
		return getBaseUrl() + "&hl=de&x=" + _tile.getX() + "&y=" + _tile.getY() + "&z="
				+ _tile.getZoomLevel() + (getTileSizePixels() > 256 ? "&scale=2" : "");
	}
}
