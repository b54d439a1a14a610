/*
 * Runs the launcher activity CyclometerAc end to end on top of TestHost. setUp prepares the app,
 * starts or reuses the server and registers the tracking service for binding. Each test then
 * builds the activity, lets the splash end by advancing the looper clock, and acts through clicks,
 * key events, flings, GPS fixes, sensor readings and Bluetooth bytes. Results are read from views,
 * from the gateway singleton and, by reflection, from the server's private counters. The billing
 * helper's selling switch is static and is reset after every test. Native graphics mode gives real
 * bitmaps, so colour() can read pixels.
 */
package com.zalledor.upmove.activities;

import static com.zalledor.upmove.TestHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.os.AsyncTask;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gcm.GCMRegistrar;
import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.adapter.StatisticAdapter;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.UpmoveMapView;

import apiserver.ApiServer;
import billing.IabHelper;

/** The activity log (the launcher), run as a user runs it with the server and the service the host starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyclometerAcTest
{
	private Application m_app;
	private ApiServer m_server;

	@Before
	public void setUp()
	{
		// prepare, startServer and startService run before any activity is built, so the
		// activity's bindService finds this service instance.
		m_app = TestHost.prepare();
		m_server = TestHost.startServer();
		TestHost.startService();
	}

	@After
	public void tearDown()
	{
		// Selling is a static switch that some tests turn on. Turning it off lets later tests see
		// purchases answered as unpaid again.
		IabHelper.setSelling(false);
	}

	private CyclometerAc start()
	{
		CyclometerAc ac = Robolectric.buildActivity(CyclometerAc.class).setup().get();
		// Delivers the push-registration intents that the start-up queued; the push-token test
		// depends on this.
		TestHost.deliverPushIntents();
		return ac;
	}

	/** Starts the app and lets the splash end; the WelcomeAc it opens for a new user is taken. */
	private CyclometerAc started()
	{
		CyclometerAc ac = start();
		View splash = ac.findViewById(R.id.main_splashscreen);
		// Advances the looper 100 ms per try until the splash is gone. The WelcomeAc started for a
		// user who is not logged in is then cleared from the queue, so tests read only what they
		// start themselves.
		assertTrue(TestHost.waitUntil(() -> {
			TestHost.passTime(100);
			return splash.getVisibility() == View.GONE;
		}));
		shadowOf(m_app).clearNextStartedActivities();
		return ac;
	}

	private static int colour(ImageView _v)
	{
		Drawable d = _v.getDrawable();
		// Reads pixel (1,1) with alpha masked off. The -1 returned for anything that is not a
		// bitmap drawable never equals an RGB value, so waits on a colour simply keep polling.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(1, 1) & 0xFFFFFF : -1;
	}

	private Intent nextStarted()
	{
		return shadowOf(m_app).getNextStartedActivity();
	}

	private static String text(android.app.Activity _ac, int _id)
	{
		return ((TextView) _ac.findViewById(_id)).getText().toString();
	}

	private <T> T server(String _field)
	{
		// The ApiServer keeps its state in a private m_service object; this reads one of that
		// object's fields by reflection.
		return field(field(m_server, "m_service"), _field);
	}

	@Test
	public void startUpShowsTheSplashAdThenWelcomeOnceAndSendsThePushToken() throws Exception
	{
		CyclometerAc ac = start();
		View splash = ac.findViewById(R.id.main_splashscreen);
		ImageView ad = (ImageView) ac.findViewById(R.id.main_splashscreen_img);
		// Waits until the splash ad image has loaded, recognised by its pixel colour.
		assertTrue(TestHost.waitUntil(() -> colour(ad) == 0x2E8B57));
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.main_splashscreen_close).getVisibility());

		// 5 s on the looper clock ends the splash and starts WelcomeAc. 10 s more start nothing,
		// so it happens only once.
		TestHost.passTime(5000);
		assertEquals(View.GONE, splash.getVisibility());
		assertEquals(WelcomeAc.class.getName(), nextStarted().getComponent().getClassName());
		TestHost.passTime(10000);
		assertNull(nextStarted());

		String regId = GCMRegistrar.getRegistrationId(m_app);
		assertFalse(regId.isEmpty());
		// The server's token map is read under its own lock, since server threads write to it
		// while this test polls.
		Map<String, Object[]> tokens = server("m_pushTokens");
		assertTrue(TestHost.waitUntil(() -> {
			synchronized (tokens) {
				// Entries are keyed by the ANDROID_ID that TestHost put into the settings; the
				// stored token must equal this registration id.
				Object[] t = tokens.get(TestHost.ANDROID_ID);
				return t != null && regId.equals(field(t[0], "pushToken"));
			}
		}));
	}


	/** Closed before the service's connection came: the service, which may be recording, goes on. */
	@Test
	public void closingBeforeTheServiceConnectionCameLeavesTheServiceRunning()
	{
		// Only create() is run, so the activity is destroyed before it ever gets the connection to
		// the service.
		org.robolectric.android.controller.ActivityController<CyclometerAc> c = Robolectric.buildActivity(CyclometerAc.class).create();
		assertNull(c.get().m_loctracService);
		c.destroy();
		// No stopService reached the shadow: closing early leaves the service alone.
		assertNull(shadowOf(m_app).getNextStoppedService());
	}

	@Test
	public void theSplashCloseButtonEndsStartUpOnce()
	{
		CyclometerAc ac = start();
		ImageView ad = (ImageView) ac.findViewById(R.id.main_splashscreen_img);
		assertTrue(TestHost.waitUntil(() -> colour(ad) == 0x2E8B57));
		ac.findViewById(R.id.main_splashscreen_close).performClick();
		// The close button hides the splash at once, without any time passing.
		assertEquals(View.GONE, ac.findViewById(R.id.main_splashscreen).getVisibility());
		assertEquals(WelcomeAc.class.getName(), nextStarted().getComponent().getClassName());
		TestHost.passTime(10000);
		assertNull(nextStarted());
	}

	@Test
	public void bannersRotateAreCountedOpenTheirLinkOnTapAndGoOnAfterAOneTimeBanner() throws Exception
	{
		// Views of banner 1 counted on the server so far. The map persists across tests, so the
		// checks below are relative to this value.
		Map<Integer, Integer> views = server("m_bannerViews");
		int before;
		synchronized (views) {
			before = views.get(1);
		}
		CyclometerAc ac = start();
		ImageView banner = (ImageView) ac.findViewById(R.id.main_bannerad);
		// The first banner loads; 5 s later the rotation shows the next one, and a view of banner
		// 1 has been counted.
		assertTrue(TestHost.waitUntil(() -> colour(banner) == 0x1197D6));
		TestHost.passTime(5000);
		assertTrue(TestHost.waitUntil(() -> colour(banner) == 0xF28C28));
		assertTrue(TestHost.waitUntil(() -> {
			synchronized (views) {
				return views.get(1) == before + 1;
			}
		}));

		shadowOf(m_app).clearNextStartedActivities();
		// A tap starts an ACTION_VIEW intent for the shown banner's link.
		banner.performClick();
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.org/angebot2", link.getDataString());

		// A tap on the one-time banner in the last slot: the rotation goes on with banner 1.
		TestHost.passTime(5000);
		// Another 5 s brings the banner in the last slot. Its tap opens its own link and brings
		// banner 1 back at once, and the next rotation counts a second view of banner 1.
		assertTrue(TestHost.waitUntil(() -> colour(banner) == 0x7B3FA0));
		banner.performClick();
		assertEquals("https://www.example.org/angebot4", nextStarted().getDataString());
		assertTrue(TestHost.waitUntil(() -> colour(banner) == 0x1197D6));
		TestHost.passTime(5000);
		assertTrue(TestHost.waitUntil(() -> colour(banner) == 0xF28C28));
		assertTrue(TestHost.waitUntil(() -> {
			synchronized (views) {
				return views.get(1) == before + 2;
			}
		}));
	}

	@Test
	public void statsPanelsToggleAndTheFourthShowsTheTotalDistance()
	{
		CyclometerAc ac = started();
		// Expected numbers are formatted with the default locale's NumberFormat, so the decimal
		// separator matches what the activity shows.
		NumberFormat nf = NumberFormat.getInstance();
		// Raw values are passed straight to the activity. 4.4 shows as "4 m", and 2500 and 7500
		// show as 2.5 and 7.5 on panel 4.
		ac.onStatsUpdate(512, 120, 80, 600, 400, 5, 9, -7, 4, -3, 10, 15, 2, 8, 2500, 7500, 4.4f, 61000);
		assertEquals("4 m", text(ac, R.id.cyclo_header_accuracy));
		assertEquals(nf.format(36), text(ac, R.id.cyclo_stats3_img_text));

		View panel4 = ac.findViewById(R.id.cyclo_stats4_root);
		assertEquals(nf.format(2.5), text(ac, R.id.cyclo_stats4_img_text));
		// Each tap on panel 4 toggles between its two values. The alternate value also shows the
		// left image, which goes away on the second tap.
		panel4.performClick();
		assertEquals(nf.format(7.5), text(ac, R.id.cyclo_stats4_img_text));
		assertNotNull(((ImageView) ac.findViewById(R.id.cyclo_stats4_img_left)).getDrawable());
		panel4.performClick();
		assertEquals(nf.format(2.5), text(ac, R.id.cyclo_stats4_img_text));
		assertNull(((ImageView) ac.findViewById(R.id.cyclo_stats4_img_left)).getDrawable());

		ac.findViewById(R.id.cyclo_stats1_root).performClick();
		assertEquals("120", text(ac, R.id.cyclo_stats1_img_text));
		ac.findViewById(R.id.cyclo_main_stats).performClick();
		assertEquals("0:01", text(ac, R.id.cyclo_mainstats_top));
		assertEquals("01", text(ac, R.id.cyclo_mainstats_bot));
	}

	private static void fling(CyclometerAc _ac, float _fromX, float _toX)
	{
		// Down at _fromX and up at _toX on the same row, 100 ms later. The velocity passed is ten
		// times the distance, so 400→100 gives -3000.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, _fromX, 300, 0);
		MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, _toX, 300, 0);
		_ac.onFling(down, up, (_toX - _fromX) * 10, 0);
	}

	@Test
	public void swipingSkipsTheMapPageUntilTheMapUpgradeIsBought()
	{
		CyclometerAc ac = started();
		ViewFlipper pages = (ViewFlipper) ac.findViewById(R.id.cyclo_viewflipper);
		int last = pages.getChildCount() - 1;
		// The log opens on page 1; the map is page 0.
		assertEquals(1, pages.getDisplayedChild());
		// A left swipe shows the next page. Two right swipes from page 2 pass page 1 and, skipping
		// the map page, wrap to the last page; a left swipe from the last page wraps back to page
		// 1.
		fling(ac, 400, 100);
		assertEquals(2, pages.getDisplayedChild());
		fling(ac, 100, 400);
		fling(ac, 100, 400);
		assertEquals(last, pages.getDisplayedChild());
		fling(ac, 400, 100);
		assertEquals(1, pages.getDisplayedChild());

		IabHelper.setSelling(true);
		// With selling on, the purchase succeeds. The wait lasts until the gateway reports the map
		// as unlocked, after which a right swipe from page 1 lands on page 0.
		ac.mHelper.launchPurchaseFlow(ac, "upmove.billing.ocm", 10001, ac.mPurchaseFinishedListener, "");
		TestHost.waitUntil(() -> UpmoveApiGateway.getInstance().isALOCMEnabled());
		fling(ac, 100, 400);
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.map_swipe_btn).getVisibility());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.map_orientation_btn).getVisibility());

		ac.findViewById(R.id.map_orientation_btn).performClick();
		assertEquals("Fahrt", text(ac, R.id.map_orientation_text));
		ac.findViewById(R.id.map_swipe_btn).performClick();
		// One touch event is dispatched twice: after the first button tap the map consumes it, and
		// after the second tap it does not.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
		assertTrue(ac.findViewById(R.id.mapview).dispatchTouchEvent(touch));
		ac.findViewById(R.id.map_swipe_btn).performClick();
		assertFalse(ac.findViewById(R.id.mapview).dispatchTouchEvent(touch));
	}

	/** In Fahrt the map turns with the compass reading, as the arrow does. */
	@Test
	public void theMapTurnsWithTheCompassInFahrt()
	{
		// Added before the activity starts, so its listener finds a compass sensor.
		TestHost.addSensor(Sensor.TYPE_ORIENTATION);
		m_app.getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE).edit().putBoolean("com.brisalor.billing.ocm", true).commit(); // the map bought
		CyclometerAc ac = started();
		fling(ac, 100, 400);
		assertEquals(0, ((ViewFlipper) ac.findViewById(R.id.cyclo_viewflipper)).getDisplayedChild());
		ac.findViewById(R.id.map_orientation_btn).performClick();
		assertEquals("Fahrt", text(ac, R.id.map_orientation_text));
		// One compass reading of 70, then 100 ms on the looper to let it through.
		TestHost.sense(Sensor.TYPE_ORIENTATION, 70);
		TestHost.passTime(100);
		UpmoveMapView map = ac.findViewById(R.id.mapview);
		// A frame is drawn into an offscreen bitmap of the map's size before the orientation is
		// read. The map is expected at -70, the reading negated.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(-70, map.getMapOrientation(), 0.01);
	}

	@Test
	public void theHeartRateButtonWhileUnboughtStartsThePurchaseWhichAnswersUnpaid()
	{
		CyclometerAc ac = started();
		// With selling off, the purchase answers unpaid: an alert says so, heart rate stays locked
		// and nothing is started.
		ac.findViewById(R.id.cyclo_ant_btn).performClick();
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("nicht bezahlt"));
		assertFalse(UpmoveApiGateway.getInstance().isHeartRateEnabled());
		assertNull(nextStarted());
	}

	@Test
	public void theMenuKeyOpensTheMenuAndBackAsksBeforeClosing()
	{
		CyclometerAc ac = started();
		View menu = ac.findViewById(R.id.menu_ref);
		// onKeyDown returns true when it handles the menu key.
		assertTrue(ac.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(View.VISIBLE, menu.getVisibility());
		ac.findViewById(R.id.menu_upgrade).performClick();
		assertEquals(UpgradeALStandalonAc.class.getName(), nextStarted().getComponent().getClassName());
		// 10 s later the menu is no longer shown.
		TestHost.passTime(10000);
		assertFalse(menu.getVisibility() == View.VISIBLE);

		ac.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("App schließen?", shadowOf(ask).getTitle().toString());
		// The negative button keeps the app open; asking again and confirming with the positive
		// button finishes it.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(ac.isFinishing());
		ac.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestHost.waitUntil(() -> ac.isFinishing()));
	}

	private static ListView listIn(View _v)
	{
		// Depth-first search for the first ListView in the view tree; returns null when there is
		// none.
		if (_v instanceof ListView) {
			return (ListView) _v;
		}
		if (_v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) _v).getChildCount(); i++) {
				ListView l = listIn(((ViewGroup) _v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** Starts a lap in the first category, rides north in _fixes fixes 50 m apart and stops it. */
	private static void lap(CyclometerAc _ac, int _fixes)
	{
		// Waits for the service connection and at least one cached category before tapping start,
		// which then offers the category list.
		assertTrue(TestHost.waitUntil(() -> _ac.m_loctracService != null
				&& !UpmoveApiGateway.getInstance().getCachedCategories(_ac).isEmpty()));
		ListView laps = (ListView) _ac.findViewById(R.id.cyclo_statistic_day_list);
		int before = laps.getAdapter().getCount();
		_ac.findViewById(R.id.cyclo_start_btn).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		// The category chooser's list is found in the dialog's view tree. Clicking its first item
		// starts the lap and closes the dialog.
		shadowOf(listIn(choose.getWindow().getDecorView())).performItemClick(0);
		assertFalse(choose.isShowing());
		long time = System.currentTimeMillis();
		for (int i = 0; i < _fixes; i++) {
			// Fixes are 6 s apart in Location time and 50 m apart, 50 / 111195.0 degrees of
			// latitude each, with altitude rising 1 m per fix. Eleven fixes span 10 gaps, or 500
			// m; nine span 400 m.
			time += 6000;
			TestHost.fix(48.0 + i * 50 / 111195.0, 14.0, 300 + i, 5f, time);
		}
		_ac.findViewById(R.id.cyclo_stop_btn).performClick();
		// The lap counts as stored once the day list has one row more.
		assertTrue(TestHost.waitUntil(() -> laps.getAdapter().getCount() == before + 1));
	}

	@Test
	public void aLapStartedFedAndStoppedAppearsOnTheStatisticPages()
	{
		CyclometerAc ac = started();
		NumberFormat nf = NumberFormat.getInstance();
		lap(ac, 11);
		// The 500 m lap shows as 0.5 km on panel 4 and in the last-lap list.
		assertEquals(nf.format(0.5), text(ac, R.id.cyclo_stats4_img_text));
		assertFalse("00".equals(text(ac, R.id.cyclo_mainstats_bot)));

		ListView last = (ListView) ac.findViewById(R.id.cyclo_statistic_list);
		View row = last.getAdapter().getView(0, null, last);
		assertEquals("Kilometer", ((TextView) row.findViewById(R.id.li_stats_title)).getText().toString());
		assertEquals(nf.format(0.5) + " km", ((TextView) row.findViewById(R.id.li_stats_day_value)).getText().toString());
		// The week, month and year lists each hold one entry whose distance contains 0.5.
		for (int id : new int[] { R.id.cyclo_statistic_week_list, R.id.cyclo_statistic_month_list, R.id.cyclo_statistic_year_list }) {
			ListView l = (ListView) ac.findViewById(id);
			assertEquals(1, l.getAdapter().getCount());
			assertTrue(((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.li_yearstats_distance)).getText()
					.toString().contains(nf.format(0.5)));
		}
		// the next reload hands its data to the shown list, which keeps its rows
		((StatisticAdapter) last.getAdapter()).setData(TestHost.field(ac, "m_fitnessDataLastLap"), TestHost.field(ac, "m_fitnessDataToday"));
		assertEquals(14, last.getCount());
	}

	@Test
	public void aBluetoothBeltChosenInTheDeviceListShowsItsRate() throws Exception
	{
		CyclometerAc ac = started();
		// With selling on, the first tap on the heart-rate button buys the upgrade; the second tap
		// opens the device picker.
		IabHelper.setSelling(true);
		ac.findViewById(R.id.cyclo_ant_btn).performClick();
		assertTrue(TestHost.waitUntil(() -> UpmoveApiGateway.getInstance().isHeartRateEnabled()));

		String address = "00:11:22:33:44:55";
		BluetoothSocket belt = TestHost.belt(address);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The belt is made the only bonded device, so it is item 0 in the picker's paired list.
		shadowOf(bt).setBondedDevices(Collections.singleton(bt.getRemoteDevice(address)));
		ac.findViewById(R.id.cyclo_ant_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(ac).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(list.isFinishing());
		assertEquals(address, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		// The picker's result code and intent are handed back to the activity through its shadow.
		shadowOf(ac).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		for (int i = 0; i < 5; i++) {
			// Five identical frames, each waited on until the app has read it.
			TestHost.send(belt, new byte[] { (byte) 0xfe, 8, (byte) 0xf7, 1, (byte) 0xf1, (byte) 120, 0, 0, 0, 0 });
		}
		// Two taps move the main panel to the view that shows the rate on its bottom line. The
		// button image becomes an animation while the belt is sending.
		ac.findViewById(R.id.cyclo_main_stats).performClick();
		ac.findViewById(R.id.cyclo_main_stats).performClick();
		assertTrue(TestHost.waitUntil(() -> "120".equals(text(ac, R.id.cyclo_mainstats_bot))));
		assertTrue(((ImageView) ac.findViewById(R.id.cyclo_ant_btn)).getDrawable() instanceof AnimationDrawable);
	}

	@Test
	public void syncAsksForALoginThenUploadsTheDayOnceAndTodayCoversEverySyncedActivity() throws Exception
	{
		CyclometerAc ac = started();
		assertTrue(TestHost.waitUntil(() -> ac.m_loctracService != null));
		// Without a login, sync sends the user to WelcomeAc.
		ac.findViewById(R.id.cyclo_sync_btn).performClick();
		assertEquals(WelcomeAc.class.getName(), nextStarted().getComponent().getClassName());

		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		assertTrue(gw.changeUserLogin(m_app, "gipfel@example.org", "alpen123"));
		lap(ac, 11);
		// A stopped lap waits in the temporary directory until it is synced. A successful sync
		// empties the directory while the day list keeps its row.
		assertEquals(1, gw.loadActivitiesFromTmpDirectory(true).size());
		ac.findViewById(R.id.cyclo_sync_btn).performClick();
		assertTrue(TestHost.waitUntil(() -> "Deine Aktivitäten wurden erfolgreich synchronisiert!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, gw.loadActivitiesFromTmpDirectory(true).size());
		ListView laps = (ListView) ac.findViewById(R.id.cyclo_statistic_day_list);
		assertEquals(1, laps.getAdapter().getCount());

		Thread.sleep(1000); // the next activity starts a second later: an activity's date is in seconds
		// The second lap of 9 fixes covers 400 m.
		lap(ac, 9);
		int toasts = ShadowToast.shownToastCount();
		ac.findViewById(R.id.cyclo_sync_btn).performClick();
		// Waits for any new toast rather than a particular text.
		assertTrue(TestHost.waitUntil(() -> ShadowToast.shownToastCount() > toasts));
		// the statistics that the sync reloads are shown once the tasks before this one are done
		AtomicBoolean reloaded = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
		// AsyncTask queued before it. passTime(0) then delivers their posted results to the views.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> reloaded.set(true));
		assertTrue(TestHost.waitUntil(reloaded::get));
		TestHost.passTime(0);
		NumberFormat nf = NumberFormat.getInstance();
		ListView last = (ListView) ac.findViewById(R.id.cyclo_statistic_list);
		View row = last.getAdapter().getView(0, null, last);
		// The last lap is 0.4 km and today's total 0.9 km: the 500 m and 400 m laps together, even
		// though the first was synced before the second was recorded.
		assertEquals(nf.format(0.4) + " km", ((TextView) row.findViewById(R.id.li_stats_day_value)).getText().toString());
		assertEquals(nf.format(0.9) + " km", ((TextView) row.findViewById(R.id.li_stats_total_value)).getText().toString());
	}

	@Test
	public void aLoggedInUserIsAskedToSwitchGpsOnAfterStartUpAndOnEveryReturn()
	{
		// GPS is switched off and the user logged in before the activity is built.
		TestHost.setGpsEnabled(false);
		assertTrue(TestHost.gateway().changeUserLogin(m_app, "gipfel@example.org", "alpen123"));
		org.robolectric.android.controller.ActivityController<CyclometerAc> c = Robolectric.buildActivity(CyclometerAc.class).setup();
		CyclometerAc ac = c.get();
		View splash = ac.findViewById(R.id.main_splashscreen);
		assertTrue(TestHost.waitUntil(() -> {
			TestHost.passTime(100);
			return splash.getVisibility() == View.GONE;
		}));
		// Once logged in, the start-up opens no WelcomeAc and asks to switch GPS on instead.
		assertNull(nextStarted());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS deaktiviert", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.waitUntil(() -> !ask.isShowing());
		// the weekly refresh of the altitude configuration is remembered
		assertTrue(m_app.getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE)
				.getLong("upmove.altalgo.refreshtimestamp", 0) > 0);

		// Pausing and resuming asks again, with a new dialog.
		c.pause().resume();
		assertTrue(ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
	}
}
