package com.zalledor.upmove.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadMapDialogTest
{
	/** The three deepest levels are downloaded, each tile once, into osmdroid's tile cache. */
	@Test
	public void downloadStoresEachTileOfTheCheckedLevelsOnceInTheCache() throws Exception
	{
		TestHost.prepare();
		TileServer server = new TileServer(256);
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			XYTileSource source = new XYTileSource("TestTiles", ResourceProxy.string.unknown, 0, 16,
					256, ".png", server.getBaseUrl());
			DownloadMapDialog dialog = new DownloadMapDialog(activity, 13,
					new BoundingBoxE6(48.31, 14.31, 48.30, 14.30), source);
			dialog.show();
			dialog.findViewById(R.id.downloadmap_dl_btn).performClick();

			long end = System.currentTimeMillis() + 20000;
			while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertEquals("Deine Kartenausschnitte wurden erfolgreich heruntergeladen und stehen nun offline zur Verf\u00fcgung.",
					ShadowToast.getTextOfLatestToast());

			Set<Integer> zooms = new HashSet<Integer>();
			for (Map.Entry<String, Integer> e : server.getRequests().entrySet()) {
				assertEquals(e.getKey(), 1, (int) e.getValue());
				String[] zxy = e.getKey().split("/");
				MapTile tile = new MapTile(Integer.parseInt(zxy[0]), Integer.parseInt(zxy[1]),
						Integer.parseInt(zxy[2]));
				zooms.add(tile.getZoomLevel());
				File cached = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
						source.getTileRelativeFilenameString(tile)
								+ OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION);
				assertTrue(cached.getPath(), cached.length() > 0);
			}
			assertEquals(new HashSet<Integer>(java.util.Arrays.asList(14, 15, 16)), zooms);
		} finally {
			server.stop();
		}
	}
}
