/*
 * Fetches single tiles over HTTP from online sources and stores them through osmdroid's
 * TileWriter, so the map finds them offline in its ordinary cache.
 */
package com.zalledor.upmove.utilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import android.util.Log;

/**
 * Stores map tiles for offline use.
 */
public class MapDownloadUtils
{
	private static final String TAG = MapDownloadUtils.class.getSimpleName();

	/** osmdroid's own writer, so tiles land where its file-system provider reads them. */
	private static TileWriter s_tileWriter = null;

	private MapDownloadUtils()
	{
	}

	/**
	 * Downloads one tile of an online tile source and writes it into osmdroid's tile cache
	 * (TILE_PATH_BASE/source/zoom/x/y.ending.tile).
	 *
	 * @return true when the tile was stored
	 */
	public static boolean loadTile(ITileSource _tileSource, MapTile _tile, String _userAgent)
	{
		// Only online sources can build a tile URL; any other source is refused without a request.
		if (!(_tileSource instanceof OnlineTileSourceBase)) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			final String url = ((OnlineTileSourceBase) _tileSource).getTileURLString(_tile);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", _userAgent);
			// Connect waits at most 10 s and read at most 20 s. A timeout throws, is logged, and
			// returns false.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// Any status other than 200 stores nothing, so an error page is never saved as a tile.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "tile " + url + ": HTTP " + connection.getResponseCode());
				return false;
			}
			final InputStream in = connection.getInputStream();
			try {
				return tileWriter().saveFile(_tileSource, _tile, in);
			} finally {
				// The stream is closed before disconnect runs in the outer finally, whether or not
				// the save succeeded.
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "tile " + _tile + " not loaded", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Created on first use and shared by all callers. synchronized keeps concurrent download
	 * threads from each creating a writer.
	 */
	private static synchronized TileWriter tileWriter()
	{
		if (s_tileWriter == null) {
			s_tileWriter = new TileWriter();
		}
		return s_tileWriter;
	}
}
