/*
 * Robolectric tests that drive the tracking screen MainAc against the service and local server
 * TestHost starts, feeding GPS fixes through TestHost.fix and checking charts, dialogs,
 * preferences and stored tours. MainAc finishes itself inside onCreate, so controller asserts that
 * and then pushes it through the rest of the lifecycle by hand. Helpers build on one another: ride
 * advances a shared clock and moves north by STEP per fix, click and press idle the main looper
 * after acting, and recordedTour and navigateUploadedTour prepare tours the navigation tests
 * reuse. Private state is read with TestHost.field.
 */
package com.zalledor.upmove.activities;

import static com.zalledor.upmove.TestHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;

import billing.IabHelper;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.overlay.NavlineOverlay;
import com.zalledor.upmove.sensor.DeviceListActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ViewFlipper;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.dialog.LoginDialog;
import com.zalledor.upmove.service.AutoSaveBuilder;
import com.zalledor.upmove.views.AltitudeProfileImageView;
import org.robolectric.shadows.ShadowToast;

/** The tracking screen, driven past the finish this build makes in onCreate, with the host's service and server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class MainAcTest
{
	/**
	 * Latitude added per fix in ride; for example, five fixes from 48.0 end at 48.0 + 4 × 0.00045
	 * = 48.0018.
	 */
	private static final double STEP = 0.00045; // about 50 m north
	private Application m_app;
	private ILocationAndTrackService m_svc;
	/**
	 * Shared clock for every fix in a test; ride adds 6000 ms before each fix, so fix times keep
	 * rising, also across rides that go back to an earlier latitude.
	 */
	private long m_time = 1000000;

	@Before
	public void setUp()
	{
		m_app = TestHost.prepare();
		TestHost.startServer();
		// Each test gets a freshly started service, which the screen and the tests then share.
		m_svc = TestHost.startService();
		// Points the singleton gateway at this test's application before any screen or helper uses
		// it.
		UpmoveApiGateway.getInstance().init(m_app);
	}

	@After
	public void tearDown()
	{
		// Selling is a static switch on IabHelper; resetting it keeps a purchase enabled in one
		// test from carrying into the next.
		IabHelper.setSelling(false);
	}

	/** Creates MainAc (it finishes itself at the end of onCreate, as meant) and runs it on. */
	private ActivityController<MainAc> controller()
	{
		ActivityController<MainAc> c = Robolectric.buildActivity(MainAc.class).create();
		// create alone already leaves the activity finishing, and the tests rely on that.
		assertTrue(c.get().isFinishing());
		// The remaining lifecycle steps are called explicitly, so the finishing activity is still
		// started, resumed and made visible.
		c.start().postCreate(null).resume().visible();
		// Idling runs work posted during the lifecycle before the caller looks at the screen.
		idle();
		return c;
	}

	private MainAc start()
	{
		return controller().get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends one fix per altitude, each 6 s after the last and STEP further north at longitude
	 * 14.0; ride(48.0, 5f, 500, 510) sends 48.0 at 500 m and then 48.00045 at 510 m.
	 */
	private void ride(double _fromLat, float _speed, double... _alts)
	{
		for (int i = 0; i < _alts.length; i++) {
			m_time += 6000;
			TestHost.fix(_fromLat + i * STEP, 14.0, _alts[i], _speed, m_time);
		}
	}

	private static String text(MainAc _ac, int _id)
	{
		return ((TextView) _ac.findViewById(_id)).getText().toString();
	}

	private static void click(MainAc _ac, int _id)
	{
		// Calls the activity's click handler directly rather than clicking the view, then idles so
		// any dialog or posted update is in place.
		_ac.onClick(_ac.findViewById(_id));
		idle();
	}

	private static AlertDialog alert()
	{
		// Callers use this right after the action that opens a dialog, so the latest one is that
		// dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog _d, int _which)
	{
		_d.getButton(_which).performClick();
		idle();
	}

	/** Start, choose the first category in the dialog. */
	private void startRecording(MainAc _ac)
	{
		click(_ac, R.id.main_start_btn);
		chooseCategory();
	}

	private static void chooseCategory()
	{
		// Clicking item 0 of the category dialog's list is what actually starts the recording in
		// startRecording.
		shadowOf((ListView) shadowOf(alert()).getView()).performItemClick(0);
		idle();
	}

	/** Registers a new user on the server; the gateway logs it in. Returns the login name. */
	private String register()
	{
		// nanoTime makes each nick unique, so repeated registrations on the same server do not
		// collide.
		String nick = "m" + System.nanoTime();
		// 0 is the result the test expects from a successful registration.
		assertEquals(0, UpmoveApiGateway.getInstance().registerUser(m_app, new RegisterParameter(nick + "@example.org", 0, false, nick, "geheim", null, 1)));
		return nick + "@example.org";
	}

	@Test
	public void recordingGrowsPathAndChartsPausesAndIsSavedAsNotUploadedTour()
	{
		MainAc ac = start();
		startRecording(ac);
		assertTrue(m_svc.isRecording());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_poiinput).getVisibility());

		ride(48.0, 5f, 500, 510, 520, 530, 540);
		assertEquals("5 m", text(ac, R.id.main_header_accuracy));
		// Five fixes yield four chart points, so index 3 is the newest point, and the shown
		// current altitude must match it within 1 m.
		assertEquals(ac.m_datasetDistance.getSeries()[0].getY(3), Double.parseDouble(text(ac, R.id.main_altitude_current)), 1);
		assertEquals(4, ac.m_datasetDistance.getSeries()[0].getItemCount());
		assertEquals(4, ac.m_datasetMinutes.getSeries()[0].getItemCount());
		// the axes span the altitudes, 20 m either side
		assertEquals(ac.m_datasetDistance.getSeries()[0].getY(0) - 20, ac.m_rendererDistance.getYAxisMin(), 0.1);
		assertEquals(ac.m_datasetDistance.getSeries()[0].getY(3) + 20, ac.m_rendererDistance.getYAxisMax(), 0.1);
		// The fixes report 5 m/s, shown as 18 because 5 × 3.6 = 18 km/h.
		assertEquals("18", text(ac, R.id.main_speed_current));
		click(ac, R.id.main_speed_current_root); // toggles to the average
		click(ac, R.id.main_speed_current_root); // and the maximum
		// Every fix has the same speed, so current, average and maximum are all 18 and the text
		// stays the same after the two toggles.
		assertEquals("18", text(ac, R.id.main_speed_current));

		click(ac, R.id.main_pause_btn);
		ride(49.0, 5f, 700, 700);
		click(ac, R.id.main_start_btn); // a paused recording resumes
		// After resuming, the ride goes on one step past where the first ride ended at 48.0 + 4 ×
		// STEP.
		ride(48.0 + 5 * STEP, 5f, 540, 540);

		click(ac, R.id.main_stop_btn);
		Dialog nd = ShadowDialog.getLatestDialog();
		((EditText) nd.findViewById(R.id.nametour_name)).setText("Hausrunde");
		nd.findViewById(R.id.nametour_ok_button).performClick();
		idle();
		assertFalse(m_svc.isRecording());
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		// Resetting the cache makes getOwnTracks read the newly stored tour rather than an older
		// cached list.
		gw.resetTourCache();
		Track t = gw.getOwnTracks().get(0);
		assertEquals("Hausrunde", t.getName());
		assertTrue(gw.isTrackNotUploaded(t.getId()));
		// Saving the tour clears the chart series.
		assertEquals(0, ac.m_datasetDistance.getSeries()[0].getItemCount()); // the next one starts anew

		startRecording(ac); // a second recording puts points on the chart from its start
		ride(48.0, 5f, 500, 510, 520);
		// Three fixes give two points, one fewer than the fixes, as in the first ride.
		assertEquals(2, ac.m_datasetDistance.getSeries()[0].getItemCount());
	}

	@Test
	public void autosaveIsAppendedOrSavedAsItsOwnTourAndStopCanContinueOrDiscard()
	{
		// Recording is started on the service alone, without the screen, so the autosave is built
		// from service state only.
		m_svc.startLocationUpdates(null, null, null);
		m_svc.startRecording(1, 1, false, false);
		ride(48.0, 5f, 500, 500, 500);
		m_svc.setPOI("Quelle");
		// Moving the clock on by the autosave interval triggers the save, which is written in the
		// background; hence the wait for the temporary track.
		TestHost.passTime(Constants.AUTOSAVE_TIMER);
		assertTrue(TestHost.waitUntil(() -> new AutoSaveBuilder().loadTmpTrack() != null));
		// With a new service instance no recording is running, so the screen finds the autosave
		// and asks whether to continue it.
		m_svc = TestHost.startService(); // the app was closed during the recording

		MainAc ac = start();
		click(ac, R.id.main_start_btn);
		assertEquals("Aufzeichnung fortsetzen?", shadowOf(alert()).getTitle().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE); // Anhängen
		assertTrue(m_svc.isRecording());
		// Appending brings back the one POI set before the autosave.
		assertEquals(1, ((ListView) ac.findViewById(R.id.main_poilist)).getAdapter().getCount());
		click(ac, R.id.main_stop_btn);
		Dialog nd = ShadowDialog.getLatestDialog();
		// Continue only closes the naming dialog: the recording goes on and the POI input stays
		// visible.
		nd.findViewById(R.id.nametour_continue_button).performClick();
		assertFalse(nd.isShowing());
		assertTrue(m_svc.isRecording());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_poiinput).getVisibility());
		click(ac, R.id.main_stop_btn);
		// Cancel in the naming dialog does not discard at once; it first asks for confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.nametour_cancel_button).performClick();
		assertEquals("Tour verwerfen?", shadowOf(alert()).getTitle().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(m_svc.isRecording());
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		gw.resetTourCache();
		assertTrue(gw.getOwnTracks().isEmpty()); // nothing stored

		// Setting the AUTOSAVE preference again is what makes the next start offer the autosave a
		// second time.
		setPref(Constants.AUTOSAVE, true); // the autosave is still there
		click(ac, R.id.main_start_btn);
		// Choosing a new recording still needs a category, and the new recording starts with no
		// POIs.
		press(alert(), AlertDialog.BUTTON_NEGATIVE); // Neu
		chooseCategory();
		assertTrue(m_svc.isRecording());
		assertTrue(m_svc.getCurrentRecordingPOIs().isEmpty());
		// the old autosave is stored as its own tour by a thread that empties the tour cache at its end
		assertTrue(TestHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(AutoSaveBuilder.class.getName()))));
		// The cache is reset only after every thread whose class name begins with
		// AutoSaveBuilder's has ended, so the list read here contains the stored autosave.
		gw.resetTourCache();
		assertEquals(1, gw.getOwnTracks().size());
		// The autosave stored as its own tour keeps the POI set before the save.
		assertEquals("Quelle", gw.loadTrackdataFromSd(gw.getOwnTracks().get(0).getId(), true).getPois()[0].getName());
	}


	private static void setPref(String _key, Object _value)
	{
		android.content.SharedPreferences.Editor e = UpmoveApiGateway.getInstance().getShared().edit();
		// Only Integer and Boolean values are passed; any other type would fail the Boolean cast.
		// commit writes synchronously, so the screen reads the new value at once.
		if (_value instanceof Integer) e.putInt(_key, (Integer) _value); else e.putBoolean(_key, (Boolean) _value);
		e.commit();
	}

	private static RoboMenuItem contextItem(int _id, final int _position)
	{
		// The menu item reports an AdapterContextMenuInfo for the given position with no target
		// view, as a long press on that list row would give to onContextItemSelected.
		return new RoboMenuItem(_id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, _position, 0);
			}
		};
	}

	private static void ok()
	{
		// Confirms the latest delete dialog and lets the resulting updates run.
		ShadowDialog.getLatestDialog().findViewById(R.id.dia_delete_ok).performClick();
		idle();
	}

	@Test
	public void annotationsAreRecordedAndCanBeDeletedAndEditedAlsoAfterTheScreenWasRecreated() throws Exception
	{
		ActivityController<MainAc> c = controller();
		MainAc ac = c.get();
		startRecording(ac);
		ride(48.0, 5f, 500, 500, 500);
		EditText in = ac.findViewById(R.id.main_poiinput);
		for (String name : new String[] { "Quelle", "Hütte" }) {
			in.setText(name);
			// The editor handler is called with DONE directly; after each entry the input is
			// cleared, as the check below shows.
			ac.onEditorAction(in, EditorInfo.IME_ACTION_DONE, null);
		}
		assertEquals("", in.getText().toString());
		click(ac, R.id.main_addroadmap_btn);
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.roadmap_grid);
		// Grid position and stored icon id differ: position 2 yields icon id 5.
		shadowOf(grid).performItemClick(2);
		idle();
		assertEquals(5, (int) m_svc.getCurrentRecordingRoadMaps().get(0).getIconId());
		ListView types = ac.findViewById(R.id.main_roadtypes);
		shadowOf(types).performItemClick(1);
		// The service gets the id of the clicked road type from the adapter entry, not the list
		// position.
		assertEquals(((CategorieRoadType) types.getAdapter().getItem(1)).getId(), m_svc.getCurrentRoadType().getType());

		ListView pois = ac.findViewById(R.id.main_poilist);
		assertTrue(ac.onItemLongClick(pois, null, 0, 0)); // consumed: no item click navigates to the POI
		ok();
		// Two POIs minus the deleted one leaves one.
		assertEquals(1, m_svc.getCurrentRecordingPOIs().size());

		// the screen is recreated while the recording goes on
		c.pause().stop().destroy();
		// The service keeps recording after the screen is destroyed, and the new screen rebuilds
		// its lists from it.
		assertTrue(m_svc.isRecording());
		ac = start();
		pois = ac.findViewById(R.id.main_poilist);
		assertEquals(1, pois.getAdapter().getCount());
		ac.onItemLongClick(pois, null, 0, 0);
		ok();
		assertEquals(0, m_svc.getCurrentRecordingPOIs().size());
		// 1002 opens the edit dialog and 1001 the delete confirmation for the road sign at
		// position 0.
		ac.onContextItemSelected(contextItem(1002, 0));
		Dialog ed = ShadowDialog.getLatestDialog();
		((EditText) ed.findViewById(R.id.dia_edit_edit)).setText("links");
		ed.findViewById(R.id.dia_edit_ok).performClick();
		assertEquals("links", m_svc.getCurrentRecordingRoadMaps().get(0).getText());
		ride(48.0 + 3 * STEP, 5f, 500, 500);
		// Pausing must work on a recording the new screen took over from the service, not only on
		// one it started itself.
		click(ac, R.id.main_pause_btn); // the restored recording can be paused
		assertTrue((Boolean) field(ac, "isPaused"));
		ac.onContextItemSelected(contextItem(1001, 0));
		ok();
		assertEquals(0, m_svc.getCurrentRecordingRoadMaps().size());
	}

	@Test
	public void autoPauseStopsAndResumesButLeavesTheUsersPause() throws Exception
	{
		// Enables automatic pause, so standing fixes pause the recording and a moving fix resumes
		// it.
		setPref("com.brisalor.configautomaticpause", true);
		MainAc ac = start();
		startRecording(ac);
		// Two fixes at speed 0 are enough to pause.
		ride(48.0, 0f, 500, 500);
		assertTrue((Boolean) field(ac, "isPaused"));
		ride(48.0, 5f, 500);
		assertFalse((Boolean) field(ac, "isPaused"));
		click(ac, R.id.main_pause_btn);
		Thread.sleep(5100); // slow for more than 5 s
		ride(48.0, 0f, 500);
		ride(48.0, 5f, 500);
		// A pause the user chose is not lifted by movement, even after more than 5 s have passed.
		assertTrue((Boolean) field(ac, "isPaused"));
	}

	/** Records a tour of 10 fixes 50 m apart with a POI and a road sign, as the service stores it. */
	private Track recordedTour()
	{
		m_svc.startLocationUpdates(null, null, null);
		m_svc.startRecording(1, 1, false, false);
		// Four fixes, the POI and sign at the fourth, then six more from one step further on: 10
		// fixes from 48.0 up to 48.0 + 9 × STEP = 48.00405.
		ride(48.0, 5f, 500, 500, 500, 500);
		m_svc.setPOI("Quelle");
		m_svc.setRoadMap(5);
		ride(48.0 + 4 * STEP, 5f, 500, 500, 500, 500, 500, 500);
		// Stopping through the service stores the tour under the name Tour without the naming
		// dialog.
		m_svc.stopRecording("Tour");
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		gw.resetTourCache();
		return gw.getOwnTracks().get(0);
	}

	/** The recorded tour, uploaded and picked elsewhere for navigation: MainAc navigates it from its start. */
	private ActivityController<MainAc> navigateUploadedTour()
	{
		Track t = recordedTour();
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		// Registering first gives the upload a logged-in user.
		register();
		assertTrue(gw.uploadTrack(t, gw.loadTrackdataFromSd(t.getId(), true), m_app)); // a server tour has an altitude profile
		gw.resetTourCache();
		t = gw.getOwnTracks().get(0);
		// intValue cuts the length to a whole number; MainAc reads this NavTour when it is
		// created.
		gw.setNavigateTour(new NavTour(t.getId(), t.getLength().intValue(), true, t.getTrackProfileImageUrl()));
		ActivityController<MainAc> c = controller();
		assertEquals("Navigationsrichtung", shadowOf(alert()).getTitle().toString());
		// Confirming the direction starts navigation on the service.
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(m_svc.isNavigating());
		return c;
	}

	/** Buys the GPS expansion with the profile button, then shows the profile and waits for its data. */
	private static AltitudeProfileImageView showProfile(MainAc _ac)
	{
		IabHelper.setSelling(true);
		// The first click completes the purchase; only the second shows the profile, whose data
		// then arrive in the background, hence the wait.
		click(_ac, R.id.map_altitudeprofiel_btn); // buys the GPS expansion
		click(_ac, R.id.map_altitudeprofiel_btn);
		AltitudeProfileImageView profile = _ac.findViewById(R.id.mapview_altitude_img);
		assertEquals(View.VISIBLE, profile.getVisibility());
		assertTrue(TestHost.waitUntil(() -> field(_ac, "m_trackProfileData") != null));
		return profile;
	}

	@Test
	public void tourPickedElsewhereIsNavigatedToTheFinishAndSurvivesRecreation() throws Exception
	{
		ActivityController<MainAc> c = navigateUploadedTour();
		MainAc ac = c.get();
		// Navigation brings in the tour's one POI and one road sign.
		assertEquals(1, ((ListView) ac.findViewById(R.id.main_poilist)).getAdapter().getCount());
		assertEquals(1, ((ListView) ac.findViewById(R.id.main_roadmap)).getAdapter().getCount());
		NavlineOverlay line = field(ac, "m_navLineOverlay");
		org.osmdroid.views.MapView map = field(ac, "m_mapView");
		assertFalse((Boolean) field(line, "isDisabled"));
		// Counting by identity shows the nav line overlay was added exactly once and not
		// duplicated.
		int lines = 0;
		for (Object o : map.getOverlayManager()) {
			lines += o == line ? 1 : 0;
		}
		assertEquals(1, lines);
		AltitudeProfileImageView profile = showProfile(ac);

		ride(48.0, 5f, 500, 500, 500);
		// After three fixes the profile marker has moved away from pixel 0.
		assertTrue((Integer) field(profile, "m_currentPixelLocation") > 0); // the marker follows the position
		assertTrue(((String) field(profile, "m_text")).endsWith("km 500hm"));
		assertEquals("0m ", text(ac, R.id.main_header_distance_track));
		assertTrue(text(ac, R.id.main_header_distance_finish).startsWith("/ 3"));
		c.pause().stop().destroy();
		// The new screen takes the running navigation over from the service and keeps the finish
		// distance visible.
		ac = start();
		assertTrue((Boolean) field(ac, "isNavigating"));
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_header_distance_finish).getVisibility());
		// Seven fixes from 48.0 + 3 × STEP end at 48.00405, the tour's last point, which brings up
		// the finish alert.
		ride(48.0 + 3 * STEP, 5f, 500, 500, 500, 500, 500, 500, 500);
		assertEquals("Ziel erreicht!", shadowOf(alert()).getTitle().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(m_svc.isNavigating());
		// Confirming the finish ends navigation in the service and disables the line overlay.
		assertTrue((Boolean) field(field(ac, "m_navLineOverlay"), "isDisabled"));
	}

	/** A stored tour whose GPX holds no track, only a waypoint, opens without navigating. */
	@Test
	public void aTourWithoutATrackIsNotNavigated()
	{
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		Track t = new Track();
		// The tour gets a temporary id and is saved locally only, never uploaded.
		t.setId(gw.getNewTempId());
		t.setIsOwn(true);
		com.zalledor.upmove.data.api.TrackData d = new com.zalledor.upmove.data.api.TrackData();
		d.setId(t.getId());
		d.setData(new String[] { "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"48.0\" lon=\"14.0\"/></gpx>" });
		assertTrue(gw.saveTourToSd(t, d, true, m_app));
		gw.setNavigateTour(new NavTour(t.getId(), 0, true, null));
		MainAc ac = start();
		// The direction alert still appears; after confirming, the tour has no track points, so
		// navigation does not begin.
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse((Boolean) field(ac, "isNavigating"));
	}

	/** On the maximised map the profile of the navigated tour draws its marker (native graphics, as the start command). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileMarkerIsDrawnOverTheMapWhileNavigating()
	{
		MainAc ac = navigateUploadedTour().get();
		click(ac, R.id.map_maximize_btn);
		AltitudeProfileImageView profile = showProfile(ac);
		ride(48.0, 5f, 500, 500, 500);
		assertTrue(TestHost.waitUntil(() -> profile.getHeight() > 0)); // the profile image has come
		View map = ac.findViewById(R.id.mapview_root);
		// The whole map root is drawn into an ARGB bitmap so its pixels can be read.
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		int marker = 0;
		for (int y = profile.getTop(); y < profile.getBottom(); y++) {
			for (int x = 0; x < map.getWidth(); x++) {
				// Only the profile's rows are scanned, and the alpha byte is masked off, so a
				// pixel counts when its RGB part is 0x0E9BD3 whatever its opacity.
				marker += (shot.getPixel(x, y) & 0xffffff) == 0x0E9BD3 ? 1 : 0;
			}
		}
		// More than 100 matching pixels shows a drawn marker rather than a few stray pixels.
		assertTrue(marker > 100);
	}

	@Test
	public void poiAndLongPressNavigateToAPoint() throws Exception
	{
		MainAc ac = start();
		startRecording(ac);
		ride(48.0, 5f, 500);
		EditText in = ac.findViewById(R.id.main_poiinput);
		in.setText("Quelle");
		ac.onEditorAction(in, EditorInfo.IME_ACTION_DONE, null);
		// Clicking a POI in the list starts navigation to it.
		shadowOf((ListView) ac.findViewById(R.id.main_poilist)).performItemClick(0);
		assertTrue((Boolean) field(ac, "isNavigating"));
		// The long-press target lies 30 steps north, about 30 × 50 m = 1.5 km away.
		ac.onMapLongPress(new GeoPoint(48.0 + 30 * STEP, 14.0));
		NavlineOverlay line = field(ac, "m_navLineOverlay");
		assertFalse((Boolean) field(line, "isDisabled"));
		ride(48.0, 5f, 500);
		// Measured from the fix at 48.0, 1.5 km remain to the long-press target, as the header
		// shows.
		assertEquals("/ 1.5km", text(ac, R.id.main_header_distance_finish));
	}

	@Test
	public void mapControlsProviderOrientationCentreMaximiseSwipeAndDownload() throws Exception
	{
		// Provider index 0 is stored first so the test starts from a known provider.
		setPref("com.brisalor.lastusedmapprovider", 0);
		MainAc ac = start();
		assertEquals("© 2012 Google", text(ac, R.id.map_provider_copyright_text));
		assertEquals(View.GONE, ac.findViewById(R.id.map_download_btn).getVisibility());
		click(ac, R.id.map_provider_btn);
		click(ac, R.id.map_provider_btn);
		// Three clicks move through the providers, passing over the winter map because it is not
		// bought.
		click(ac, R.id.map_provider_btn); // the winter map is skipped while unbought
		assertEquals("CycleMap", text(ac, R.id.map_provider_text));
		assertEquals("OpenCycleMap.org", text(ac, R.id.map_provider_copyright_text));
		setPref("com.brisalor.billing.wintermap", true);
		for (int i = 0; i < 4; i++) {
			click(ac, R.id.map_provider_btn);
		}
		// With the winter map bought, four more clicks end at provider index 3, and each choice is
		// stored in the preference.
		assertEquals(3, (int) UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.lastusedmapprovider", 0));
		click(ac, R.id.map_orientation_btn);
		assertEquals("Fahrt", text(ac, R.id.map_orientation_text));

		click(ac, R.id.map_center_btn); // the GPS expansion is not bought: the stand-in answers unpaid
		assertTrue(shadowOf(alert()).getMessage().toString().contains("nicht bezahlt"));
		IabHelper.setSelling(true);
		// With selling on, this click buys the GPS expansion.
		click(ac, R.id.map_center_btn);
		assertTrue(UpmoveApiGateway.getInstance().isGPSExpansionEnabled());
		ride(48.0, 5f, 500);
		// The long click shows the coordinates of the last fix, taken at latitude 48.0.
		ac.onLongClick(ac.findViewById(R.id.map_center_btn));
		assertTrue(text(ac, R.id.main_fsgeocords).startsWith("Lat: 48.0"));

		click(ac, R.id.map_maximize_btn);
		assertEquals(View.GONE, ac.findViewById(R.id.main_btn_container).getVisibility());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.map_info_btn).getVisibility());
		click(ac, R.id.map_download_btn); // buys the Wanderkarte, then downloads
		click(ac, R.id.map_download_btn);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadMapDialog);
		ShadowDialog.getLatestDialog().dismiss();
		click(ac, R.id.map_maximize_btn);
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_btn_container).getVisibility());

		// a swipe of 200 px turns the page, in a second screen as in the first (hdpi: 120 dp = 180 px)
		for (MainAc a : new MainAc[] { ac, start() }) {
			ViewFlipper f = a.findViewById(R.id.main_viewflipper);
			int before = f.getDisplayedChild();
			// Down at x 300 and up at x 100 make a 200 px leftward swipe, above the 180 px
			// threshold, so the flipper shows its next child.
			MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
			MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0);
			assertTrue(a.onFling(down, up, -2000, 0));
			assertEquals(before + 1, f.getDisplayedChild());
		}
	}

	@Test
	public void gpsHeartRateMenusAndBack() throws Exception
	{
		MainAc ac = start();
		click(ac, R.id.main_gps_btn);
		// Switching GPS off makes the next fix show no accuracy, "- m"; switching it on again
		// restores "5 m".
		assertTrue((Boolean) field(ac, "isGPSDisabledByUser"));
		ride(48.0, 5f, 500);
		assertEquals("- m", text(ac, R.id.main_header_accuracy));
		click(ac, R.id.main_gps_btn);
		ride(48.0, 5f, 500, 500);
		assertEquals("5 m", text(ac, R.id.main_header_accuracy));
		// The timeout handler is called directly rather than waited for, and it turns GPS off as
		// if the user had done so.
		ac.onGPSTimeout();
		assertEquals("GPS wurde automatisch ausgeschalten.", shadowOf(alert()).getMessage().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue((Boolean) field(ac, "isGPSDisabledByUser"));

		click(ac, R.id.main_ant_btn); // unbought: the purchase answers unpaid
		assertTrue(shadowOf(alert()).getMessage().toString().contains("nicht bezahlt"));
		IabHelper.setSelling(true);
		click(ac, R.id.main_ant_btn);
		click(ac, R.id.main_ant_btn); // no ANT radio here: the Bluetooth device list opens
		Intent i = shadowOf(m_app).getNextStartedActivity();
		// Other activities may have been started earlier, so started intents are skipped until the
		// device list appears.
		while (i != null && !DeviceListActivity.class.getName().equals(i.getComponent().getClassName())) {
			i = shadowOf(m_app).getNextStartedActivity();
		}
		assertNotNull(i);

		ac.onClick(ac.findViewById(R.id.main_menubutton)); // looked at before the looper runs on: the menu hides itself 10 s later
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_menu).getVisibility());
		click(ac, R.id.main_menu_more);
		assertEquals("com.zalledor.upmove.activities.MoreAc", shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
		RoboMenu menu = new RoboMenu(ac);
		ac.onCreateOptionsMenu(menu);
		// The options menu comes from onCreateOptionsMenu, so its items match the real ones; item
		// 1 is the tours entry.
		ac.onOptionsItemSelected(menu.findItem(1));
		assertEquals("Touren", menu.findItem(1).getTitle().toString());
		// Without a login, the tours entry shows a toast and opens the login dialog instead of the
		// tour list.
		assertEquals("Bitte zuerst einloggen!", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		String user = register();
		ac.onOptionsItemSelected(menu.findItem(2)); // Login
		Dialog ld = ShadowDialog.getLatestDialog();
		((EditText) ld.findViewById(R.id.login_username)).setText(user);
		((EditText) ld.findViewById(R.id.login_password)).setText("geheim");
		ld.findViewById(R.id.login_button).performClick();
		assertEquals("Login mit " + user + " erfolgreich.", ShadowToast.getTextOfLatestToast());
		// After the login, the same menu item starts TourAc.
		ac.onOptionsItemSelected(menu.findItem(1));
		assertEquals(TourAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());

		// The long press starts navigation, so the test can check that closing the app ends it.
		ac.onMapLongPress(new GeoPoint(48.01, 14.0));
		ac.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("App schließen?", shadowOf(alert()).getTitle().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse((Boolean) field(ac, "isNavigating"));
	}

	@Test
	public void closingBeforeTheServiceIsBoundOrWhileALapRunsKeepsServiceAndDatabase() throws Exception
	{
		// finished in onCreate and destroyed before the service connection arrives
		ActivityController<MainAc> c = Robolectric.buildActivity(MainAc.class).create();
		shadowOf(c.get()).setIsTaskRoot(false); // the activity log lies below
		c.destroy();
		// The wake lock is released even though the activity was destroyed before the service
		// connected.
		assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen may go off
		// This call still works after destroy, so destroying the screen left the database open.
		UpmoveApiGateway.getInstance().getCycloDB().getLastLapFitnessData(); // still open

		// A lap is running when the screen is torn down, and the check below shows the service is
		// not stopped.
		m_svc.startCycloStats(1);
		controller().pause().stop().destroy();
		UpmoveApiGateway.getInstance().getCycloDB().getLastLapFitnessData();
		org.junit.Assert.assertNull(shadowOf(m_app).getNextStoppedService());
	}
}
