/*
 * Robolectric tests of TourDetailActivity, each run against the replacement server. Every test
 * seeds a tour through a fresh Tours helper and opens it with open(), which waits until the title
 * is filled. The helpers text, click and edit read views and tap buttons, and they idle the main
 * looper so that work posted by click handlers runs before the asserts. Purchases are switched
 * through the static IabHelper.setSelling, and tearDown switches selling off again so it does not
 * carry over to the next test. The tests that read pixels or decode files run with native
 * graphics.
 */
package com.zalledor.upmove.activities;

import static com.zalledor.upmove.TestHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.IabHelper;
import tileserver.TileServer;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.dialog.FullScreenImageDialog;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.utilities.IntentUtil;
import com.zalledor.upmove.views.UpmoveMapView;

/** The details of one tour as a user runs them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TourDetailActivityTest
{
	/**
	 * A new helper per test; it gives the application, the gateway gw and a tag appended to tour
	 * names.
	 */
	private Tours m_t;

	@Before
	public void setUp()
	{
		m_t = new Tours();
	}

	@After
	public void tearDown()
	{
		// Selling is static state, so it is reset after every test, including the tests that turn
		// it on.
		IabHelper.setSelling(false);
	}

	/** Opens the details of the tour and waits until they are shown. */
	private TourDetailActivity open(Track _t, boolean _isDownloaded)
	{
		if (!_isDownloaded) {
			// Only tours that are not downloaded are put in the gateway's cache first; downloaded
			// ones are opened from what the helper stored.
			m_t.gw.addTrackToCache(_t); // as the search list does
		}
		TourDetailActivity a = Robolectric.buildActivity(TourDetailActivity.class,
				IntentUtil.getTourDetailIntent(m_t.app, _t.getId(), _isDownloaded)).setup().get();
		// The title stays empty until the details have loaded, so its text is the sign that the
		// screen is ready.
		Tours.await(() -> text(a, R.id.tourdetail_title).length() > 0);
		return a;
	}

	private static String text(Activity _a, int _id)
	{
		return ((TextView) _a.findViewById(_id)).getText().toString();
	}

	private static void click(Activity _a, int _id)
	{
		_a.findViewById(_id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps a button of the edit dialog. */
	private static void edit(TourDetailActivity _a, int _button)
	{
		click(_a, R.id.tourdetail_header_edit_btn);
		// The latest dialog is taken to be the edit dialog that the tap above opened.
		ShadowDialog.getLatestDialog().findViewById(_button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> texts(View _v, List<String> _into)
	{
		// Walks the tree depth first and gathers the texts in child order. Views that are neither
		// text nor group, such as the star images, add nothing.
		if (_v instanceof TextView) {
			_into.add(((TextView) _v).getText().toString());
		} else if (_v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) _v).getChildCount(); i++) {
				texts(((ViewGroup) _v).getChildAt(i), _into);
			}
		}
		return _into;
	}


	@Test
	public void detailsShowStatsRoadTypesMapAndProfileAndTheMapControlsWork() throws Exception
	{
		m_t.register("Autor");
		Track t = m_t.upload("Panorama" + m_t.tag, 3, Tours.LAT, 6, 12, 0, 13, 2500);
		TourDetailActivity a = open(t, false);

		assertEquals("Panorama" + m_t.tag, text(a, R.id.tourdetail_title));
		// A tour that is not downloaded offers "Downloaden" and hides the edit button.
		assertEquals("Downloaden", text(a, R.id.tourdetail_header_start_btn));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tourdetail_header_edit_btn).getVisibility());
		TableLayout table = (TableLayout) a.findViewById(R.id.tourdetail_stats_table);
		String stats = texts(table, new ArrayList<String>()).toString();
		// The stats table in row order: a "-" where no downhill difference is shown, then each
		// road type with its share.
		assertEquals(stats, "[Länge: , 5.0, Höhendifferenz: , 250, Höhendifferenz abwärts: , -, Dauer: , 2:05, Schwierigkeit Uphill: , "
				+ "Forstweg, 50%, Wanderweg, 50%]", stats);
		ImageView star4 = (ImageView) table.getChildAt(4).findViewById(R.id.star4);
		// The fourth star of row 4 shows the half-star drawable.
		assertEquals(R.drawable.star_half, shadowOf(star4.getDrawable()).getCreatedFromResId());
		assertEquals("Über die Alm Panorama" + m_t.tag, text(a, R.id.tourdetail_description));

		// the path in pieces by road type: Forstweg up to the point past 2500 m, then Wanderweg to the finish
		UpmoveMapView map = (UpmoveMapView) a.findViewById(R.id.tourdetail_mapview);
		List<Integer> colors = new ArrayList<Integer>();
		int markers = 0;
		Object last = null;
		// For each path overlay the colour of its first piece is taken with the alpha masked off.
		// last ends as that piece of the final path overlay, and every icon overlay counts as a
		// marker.
		for (Overlay o : map.getOverlayManager()) {
			if (o instanceof UpmovePathOverlay) {
				last = ((List<?>) field(o, "m_pieces")).get(0);
				colors.add(((Paint) field(last, "m_paint")).getColor() & 0xffffff);
			}
			markers += o instanceof ItemizedIconOverlay ? 1 : 0;
		}
		// Four path overlays are expected: the first in one colour and the other three in the
		// second. The last piece has two points, and there are two markers.
		assertEquals("[" + 0x008000 + ", " + 0xE00000 + ", " + 0xE00000 + ", " + 0xE00000 + "]", colors.toString());
		assertEquals(2, ((List<?>) field(last, "m_points")).size());
		assertEquals(2, markers);

		assertEquals("Wanderkarte", text(a, R.id.tourdetail_provider_text));
		// The provider button moves to the next map source and renames the label.
		click(a, R.id.tourdetail_provider_btn);
		assertEquals("CycleMap", text(a, R.id.tourdetail_provider_text));

		// Maximizing hides the header and shows the map-download button, and a second tap brings
		// the header back.
		click(a, R.id.tourdetail_maximize_btn);
		assertEquals(View.GONE, a.findViewById(R.id.tourdetail_header_root).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tourdetail_download_btn).getVisibility());
		click(a, R.id.tourdetail_maximize_btn);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tourdetail_header_root).getVisibility());

		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.tourdetail_viewflipper);
		// A swipe on the window moves to page 1, and a swipe back on the stats scroll view returns
		// to page 0.
		Tours.swipe(a.getWindow().getDecorView(), true);
		assertEquals(1, vf.getDisplayedChild());
		Tours.swipe(a.findViewById(R.id.tourdetail_vf_stats_scrollview), false);
		assertEquals(0, vf.getDisplayedChild());
		// After the swipe button, the same swipe leaves the page unchanged.
		click(a, R.id.tourdetail_swipe_btn); // the map scrolls now, swiping is off
		Tours.swipe(a.getWindow().getDecorView(), true);
		assertEquals(0, vf.getDisplayedChild());
	}

	/** At xhdpi the map takes 512-px tiles; the tour's path is drawn all the same, north from the start. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w400dp-h780dp-xhdpi")
	public void tourPathIsDrawnOnTheMapOfAnXhdpiScreen()
	{
		// The tour is opened as downloaded, so it is not put in the cache.
		TourDetailActivity a = open(m_t.tour("Linie" + m_t.tag, 3, Tours.LAT, 6, 12, 0, 13, 2500), true);
		TestHost.passTime(1000); // the map centres itself on the tour
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));

		// the start's column, from the top of the map down to the start (or the map's bottom)
		UpmoveMapView map = (UpmoveMapView) a.findViewById(R.id.tourdetail_mapview);
		int[] at = new int[2];
		map.getLocationInWindow(at);
		// Screen x = the map's left edge + the start's projected x − the scroll x + half the map's
		// width; y is found the same way.
		Point start = map.getProjection().toMapPixels(new GeoPoint(Tours.LAT, Tours.LON), null);
		int x = at[0] + start.x - map.getScrollX() + map.getWidth() / 2;
		// The column stops at the map's bottom when the start lies below the visible area.
		int bottom = Math.min(at[1] + start.y - map.getScrollY() + map.getHeight() / 2, at[1] + map.getHeight());
		int lined = 0;
		for (int y = at[1]; y < bottom; y++) {
			int c = shot.getPixel(x, y) & 0xffffff;
			// Counts the pixels of the column that have either path colour, with alpha masked off.
			lined += c == 0x008000 || c == 0xE00000 ? 1 : 0;
		}
		// More than three quarters of the column must be path-coloured: a column of 400 px needs
		// more than 300.
		assertTrue(lined + " of " + (bottom - at[1]), lined > (bottom - at[1]) * 3 / 4);
	}

	@Test
	public void downloadIsCountedByTheServerAndStoresTheTour()
	{
		m_t.register("Autor");
		Track t = m_t.upload("Alpe" + m_t.tag, 3, Tours.LAT, 3);
		// A second user registers, so the author's tour is someone else's; find returns the
		// server's copy with its id.
		m_t.register("Leser");
		t = m_t.find("Alpe" + m_t.tag);
		TourDetailActivity a = open(t, false);
		click(a, R.id.tourdetail_header_start_btn);
		// Downloading asks first; the positive button confirms.
		Tours.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tours.await(() -> text(a, R.id.tourdetail_header_start_btn).equals("Nav starten"));
		assertTrue(shadowOf(Tours.alert()).getMessage().toString()
				.contains("Die Tour wurde erfolgreich heruntergeladen. Du darfst noch 4 weitere Touren herunterladen."));
		// The server counted exactly this one download.
		assertEquals(1, (int) m_t.find("Alpe" + m_t.tag).getDownloads());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "upmove/alien/" + t.getId() + ".uptrack").exists());
		// Once downloaded, the tour can be edited but not uploaded.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tourdetail_header_edit_btn).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tourdetail_header_upload_btn).getVisibility());
	}

	@Test
	public void downloadRefusedByTheServerStoresNothing()
	{
		m_t.register("Autor");
		Track t = m_t.upload("Kar" + m_t.tag, 3, Tours.LAT, 3);
		m_t.register("Leser");
		t = m_t.find("Kar" + m_t.tag);
		// Five prior downloads use up the limit shown in the test above, so the server refuses
		// this one.
		for (int i = 0; i < 5; i++) {
			m_t.gw.markAsDownloaded(new MarkAsDownloadedParameter(t.getId(), null, 0));
		}
		TourDetailActivity a = open(t, false);
		click(a, R.id.tourdetail_header_start_btn);
		Tours.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tours.await(() -> String.valueOf(shadowOf(Tours.alert()).getMessage()).startsWith("Du darfst keine weiteren Touren mehr herunterladen."));
		// After the refusal the button stays on "Downloaden" and no file is written.
		assertEquals("Downloaden", text(a, R.id.tourdetail_header_start_btn));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "upmove/alien/" + t.getId() + ".uptrack").exists());
	}

	@Test
	public void uploadGivesTheTourTheServersIdAndHidesTheUploadButton()
	{
		m_t.register("Autor");
		Track t = m_t.tour("Hoch" + m_t.tag, 3, Tours.LAT, 3);
		// A local tour not yet on the server shows the upload button.
		TourDetailActivity a = open(t, true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tourdetail_header_upload_btn).getVisibility());
		click(a, R.id.tourdetail_header_upload_btn);
		Tours.await(() -> a.findViewById(R.id.tourdetail_header_upload_btn).getVisibility() == View.INVISIBLE);
		assertEquals("Tour wurde erfolgreich upgeloadet.", ShadowToast.getTextOfLatestToast());
		Track up = m_t.find("Hoch" + m_t.tag);
		assertTrue(up.getIsOwn());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "upmove/" + up.getId() + ".uptrack").exists());
		// The tour is stored again under the server's id, and its file under the old id in
		// notuploaded is gone.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "upmove/notuploaded/" + t.getId() + ".uptrack").exists());
	}

	@Test
	public void editRenamesOnTheServerSendsByMailAfterTheUpgradeAndDeletes() throws Exception
	{
		m_t.register("Autor");
		Track t = m_t.upload("Rund" + m_t.tag, 3, Tours.LAT, 3);
		// Storing the server's track data on the device lets the tour be opened as downloaded.
		m_t.gw.saveTourToSd(t, m_t.gw.downloadTrackData(new com.zalledor.upmove.data.parameter.DownloadTrackDataParameter(t.getId())), false, m_t.app);
		TourDetailActivity a = open(t, true);

		click(a, R.id.tourdetail_header_edit_btn);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.tour_edit_tv).getVisibility());
		((EditText) d.findViewById(R.id.tour_edit_tv)).setText(" Runde" + m_t.tag + " ");
		d.findViewById(R.id.tour_edit_btn).performClick();
		assertEquals("Runde" + m_t.tag, text(a, R.id.tourdetail_title));
		// The rename reaches the server in the background; the copy on the device is renamed too.
		Tours.await(() -> m_t.find("Runde" + m_t.tag) != null);
		assertEquals("Runde" + m_t.tag, m_t.gw.loadTrackFromSd(t.getId(), true).getName());

		// Three taps of sendgpx: unpaid, the purchase shows an alert and no mail; with selling on,
		// the purchase enables mail sharing; the third tap sends the mail.
		edit(a, R.id.tour_sendgpx_btn); // not bought: the purchase answers unpaid
		Tours.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertNull(shadowOf(m_t.app).getNextStartedActivity());
		IabHelper.setSelling(true);
		edit(a, R.id.tour_sendgpx_btn);
		Tours.await(() -> m_t.gw.isShareEmailEnabled());
		edit(a, R.id.tour_sendgpx_btn);
		Intent mail = shadowOf(m_t.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/gpx", mail.getType());
		// The chooser wraps a GPX mail whose attached file is longer than 100 bytes.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 100);
		edit(a, R.id.tour_sendupmove_btn);
		mail = shadowOf(m_t.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/upmove", mail.getType());

		edit(a, R.id.tour_delete_btn);
		// The delete asks for confirmation, then removes the tour from the server and its file
		// from the device.
		Tours.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tours.await(() -> m_t.find("Runde" + m_t.tag) == null);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "upmove/" + t.getId() + ".uptrack").exists());
	}

	private static File image(String _name) throws Exception
	{
		// Writes a 40 × 40 PNG at the given path under external storage, creating missing
		// directories first.
		File f = new File(Environment.getExternalStorageDirectory(), _name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command: decodeFile reads through java.io
	public void tourImageComesFromTheCameraOrTheGallery() throws Exception
	{
		Track t = m_t.tour("Foto" + m_t.tag, 3, Tours.LAT, 3);
		TourDetailActivity a = open(t, true);
		ImageView img = (ImageView) a.findViewById(R.id.tourdetail_img);
		// A tour without a picture shows the camera placeholder.
		assertEquals(R.drawable.ic_missing_banner_camera, shadowOf(img.getDrawable()).getCreatedFromResId());

		click(a, R.id.tourdetail_img);
		ShadowDialog.getLatestDialog().findViewById(R.id.takepicture_camera_button).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a PNG under the file name the camera intent asked for, in upmove/images, before
		// the result arrives.
		image("upmove/images/" + photo.getName());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(img.getDrawable() instanceof BitmapDrawable);
		// The photo's absolute path becomes the stored tour's thumbnail.
		assertEquals(photo.getAbsolutePath(), m_t.gw.loadTrackFromSd(t.getId(), true).getThumbnailUrl());

		click(a, R.id.tourdetail_img);
		ShadowDialog.getLatestDialog().findViewById(R.id.takepicture_gallery_button).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri chosen = Uri.fromFile(image("DCIM/gipfel.png"));
		// From the gallery, the picked Uri is stored as the thumbnail just as given.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals(chosen.toString(), m_t.gw.loadTrackFromSd(t.getId(), true).getThumbnailUrl());
	}

	/** The phone's attitude as the orientation sensor reports it: azimuth, pitch and roll. */
	private SensorManager orientation(float _azimuth, float _roll)
	{
		SensorManager sm = (SensorManager) m_t.app.getSystemService(Context.SENSOR_SERVICE);
		// Pitch is fixed at -80; only the azimuth and roll vary between calls.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { _azimuth, -80, _roll }).setTimestamp(System.nanoTime()).build());
		return sm;
	}

	@Test
	public void altitudeProfileOpensFullScreenOnlyWhenTheTourHasAnImage()
	{
		// Without an orientation sensor, the dialog's listener would have nothing to register
		// with.
		TestHost.addSensor(Sensor.TYPE_ORIENTATION);
		m_t.register("Autor");
		TourDetailActivity a = open(m_t.upload("Profil" + m_t.tag, 3, Tours.LAT, 4), false);
		// A server tour has a profile image, so tapping the graph opens it in full screen.
		click(a, R.id.tourdetail_graph_img);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof FullScreenImageDialog && d.isShowing());
		ImageView img = (ImageView) d.findViewById(R.id.dia_fsimage);
		Drawable shown = img.getDrawable();
		assertNotNull(shown);
		// the image turns with the phone's tilt to the side, not with the way its user faces
		orientation(250, 0);
		// Turning only the azimuth keeps the same drawable, while a roll of -60 replaces it.
		assertSame(shown, img.getDrawable());
		SensorManager sm = orientation(250, -60);
		assertNotSame(shown, img.getDrawable());
		// Tapping the image closes the dialog and unregisters its sensor listener.
		d.findViewById(R.id.dia_fsimage).performClick();
		assertFalse(shadowOf(sm).hasListener(((FullScreenImageDialog) d).mSensorListener));

		// a local tour has no profile image: its chart is drawn from the GPX instead
		a = open(m_t.tour("Ohne" + m_t.tag, 3, Tours.LAT, 4), true);
		assertTrue(((ViewGroup) a.findViewById(R.id.tourdetail_graph_container)).getChildAt(0) instanceof GraphicalView);
		d = ShadowDialog.getLatestDialog();
		click(a, R.id.tourdetail_graph_img);
		// With a drawn chart instead of an image, the tap opens no new dialog.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTourWithoutLengthDrawsItsProfileAndOneNotStoredClosesWithAMessage()
	{
		Track t = m_t.tour("Kurz" + m_t.tag, 3, Tours.LAT, 4);
		// The tour is saved again with a null length; the save must report success.
		t.setLength(null);
		assertTrue(m_t.gw.saveTourToSd(t, m_t.data(t, Tours.LAT, 4), true, m_t.app));
		TourDetailActivity a = open(t, true);
		assertTrue(((ViewGroup) a.findViewById(R.id.tourdetail_graph_container)).getChildAt(0) instanceof GraphicalView);

		TourDetailActivity none = Robolectric.buildActivity(TourDetailActivity.class,
				IntentUtil.getTourDetailIntent(m_t.app, t.getId() - 1000, true)).setup().get();
		Tours.await(() -> none.isFinishing());
		assertEquals("Leider trat ein Fehler beim laden der Tourdetails auf.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapTilesOfTheVisibleAreaAreDownloadedAfterTheUpgrade() throws Exception
	{
		// The tile server is stopped in finally, so it never outlives the test, even a failing
		// one.
		TileServer server = new TileServer(256);
		try {
			TourDetailActivity a = open(m_t.tour("Karte" + m_t.tag, 3, Tours.LAT, 3), true);
			// The third map source is replaced with one that fetches from the local server: zoom 0
			// to 16 with 256-px tiles.
			OnlineTileSourceBase[] sources = field(a, "m_mapTileSource");
			sources[2] = new XYTileSource("TestTiles", ResourceProxy.string.unknown, 0, 16, 256, ".png", server.getBaseUrl());
			click(a, R.id.tourdetail_maximize_btn);
			// Three taps as with the mail: an unpaid alert, then the purchase that enables the
			// map, then the download dialog.
			click(a, R.id.tourdetail_download_btn); // not bought: the purchase answers unpaid
			Tours.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			IabHelper.setSelling(true);
			click(a, R.id.tourdetail_download_btn);
			Tours.await(() -> m_t.gw.isWanderkarteEnabled());
			click(a, R.id.tourdetail_download_btn);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof DownloadMapDialog);
			// The button gets its size estimate once the dialog has counted the tiles.
			Tours.await(() -> text(d, R.id.downloadmap_dl_btn).startsWith("Download (ca. "));
			d.findViewById(R.id.downloadmap_dl_btn).performClick();
			Tours.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Deine Kartenausschnitte"));
			// More than four tile requests must have reached the server.
			assertTrue(server.getRequests().size() > 4);
		} finally {
			server.stop();
		}
	}

	private static String text(Dialog _d, int _id)
	{
		return ((TextView) _d.findViewById(_id)).getText().toString();
	}

	@Test
	public void navigateHandsAStoredTourToTheTrackingScreen()
	{
		// stored on the device but not yet read into the gateway's cache
		Track t = m_t.stored("Nav" + m_t.tag, false);
		TourDetailActivity a = open(t, true);
		assertEquals("Nav starten", text(a, R.id.tourdetail_header_start_btn));
		click(a, R.id.tourdetail_header_start_btn);
		// Navigating starts MainAc, finishes this screen and sets the gateway's navigation tour to
		// this tour's id.
		assertEquals(MainAc.class.getName(), shadowOf(m_t.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals((int) t.getId(), m_t.gw.getNavigateTour().getTourId());
	}
}
