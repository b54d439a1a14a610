/*
 * Opens ConfigAc against a bound tracking service and checks what its controls show and what ends
 * up in the gateway's shared preferences. Most settings are written back only when the screen
 * closes, although the algorithm choice is stored at once. So most tests open the screen, change
 * something, close it, and only then read the preferences. Whether the service was given a
 * pressure sensor decides how the barometer controls appear. Each step idles the main looper for
 * 100 ms so that the binding and any posted updates take effect.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;

/** Settings, the altitude algorithm, the barometer and its reference point, with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAcTest
{
	private Application m_app;
	private UpmoveApiGateway m_gw;
	/**
	 * The gateway's shared preferences, the same store that ConfigAc reads and writes, so tests
	 * seed and check settings here.
	 */
	private SharedPreferences m_shared;

	@Before
	public void setUp()
	{
		TestHost.startServer();
		m_app = TestHost.prepare();
		m_gw = TestHost.gateway();
		m_shared = m_gw.getShared();
		// the altitude sets as the start-up's LoadConfigurationTask stores them from the server
		m_gw.saveAltitudeConfiguration(m_app, m_gw.loadAltitudeConfigurationParams());
	}

	private static void idle()
	{
		// Advances the main looper by 100 ms and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private ILocationAndTrackService service(boolean _pressureSensor)
	{
		// The sensor is added before the service starts, as TestHost requires, so the service sees
		// a pressure sensor.
		if (_pressureSensor) {
			TestHost.addPressureSensor();
		}
		// Idling lets the service's start-up work run before the screen is opened.
		ILocationAndTrackService s = TestHost.startService();
		idle();
		return s;
	}

	private static ActivityController<ConfigAc> open()
	{
		// setup() takes the activity through its whole start-up up to resume.
		ActivityController<ConfigAc> c = Robolectric.buildActivity(ConfigAc.class).setup();
		idle();
		return c;
	}

	private static void close(ActivityController<ConfigAc> _c)
	{
		// Pause, stop and destroy in order; most settings are stored only during this teardown.
		_c.pause().stop().destroy();
		idle();
	}

	private static String selected(ConfigAc _a, int _id)
	{
		// Reads the label of the spinner's current item, as the user sees it.
		return ((Spinner) _a.findViewById(_id)).getSelectedItem().toString();
	}

	private static void choose(ConfigAc _a, int _id, int _position)
	{
		((Spinner) _a.findViewById(_id)).setSelection(_position);
		// Lets the spinner's selection listener run before the test reads anything.
		idle();
	}

	@Test
	public void settingsAreShownSavedOnCloseAndTheServiceIsTold()
	{
		ILocationAndTrackService s = service(true);
		// Seeded after the service starts but before the screen opens, so the spinners show these
		// values: 20 as "20 m" and 10 as "10 Minuten". The interval is not seeded and shows 5
		// seconds.
		m_shared.edit().putInt("com.brisalor.configdistance", 20).putInt("com.brisalor.configgpstimeout", 10).commit();
		ActivityController<ConfigAc> c = open();
		ConfigAc a = c.get();
		assertEquals("20 m", selected(a, R.id.config_distance));
		assertEquals("10 Minuten", selected(a, R.id.config_timeout));
		assertEquals("5 Sekunden", selected(a, R.id.config_time));

		// Positions 3, 0 and 3 for distance, interval and GPS warning; after close they are stored
		// as 50, 1000 and 100.
		choose(a, R.id.config_distance, 3);
		choose(a, R.id.config_time, 0);
		choose(a, R.id.config_gpswarningsignal, 3);
		a.findViewById(R.id.config_energy).performClick();
		a.findViewById(R.id.config_barometer).performClick();
		// Nothing is stored while the screen is open: distance is still 20 and the barometer still
		// off.
		assertEquals(20, m_shared.getInt("com.brisalor.configdistance", 0));
		assertFalse(m_shared.getBoolean("com.brisalor.barometer", false));
		close(c);

		assertEquals(50, m_shared.getInt("com.brisalor.configdistance", 0));
		assertEquals(1000, m_shared.getInt("com.brisalor.configintervall", 0));
		assertEquals(100, m_shared.getInt("com.brisalor.configgpswarning", 0));
		assertTrue(m_shared.getBoolean("com.brisalor.saveenergy", false));
		assertTrue(m_shared.getBoolean("com.brisalor.barometer", false));
		// told, the service now reads the pressure sensor
		TestHost.pressure(950f);
		idle();
		assertNotNull(s.getCurrentBarometerData());
	}

	@Test
	public void algorithmChosenIsAppliedAndTheBarometerSwitchesToItsSetAndBack()
	{
		service(true);
		// Algorithm id 3 with auto-set on; the spinner shows that entry's label.
		m_shared.edit().putInt("upmove.altalgo.id", 3).putBoolean("upmove.altalgo.isautoset", true).commit();
		ActivityController<ConfigAc> c = open();
		ConfigAc a = c.get();
		assertEquals("GT-I9300", selected(a, R.id.config_altitudealgorithm));

		// Choosing position 3 stores id 4 at once. Closing then turns auto-set off, because the
		// choice was made by hand.
		choose(a, R.id.config_altitudealgorithm, 3);
		assertEquals(4, m_shared.getInt("upmove.altalgo.id", 0));
		close(c);
		assertFalse(m_shared.getBoolean("upmove.altalgo.isautoset", true));

		a = (c = open()).get();
		// Switching the barometer on selects id 1 immediately, and closing remembers the previous
		// id 4 under beforebaro.
		a.findViewById(R.id.config_barometer).performClick();
		assertEquals(1, m_shared.getInt("upmove.altalgo.id", 0));
		close(c);
		assertEquals(4, m_shared.getInt("upmove.altalgo.beforebaro", 0));

		a = (c = open()).get();
		// Switching it off again restores id 4 from beforebaro.
		a.findViewById(R.id.config_barometer).performClick();
		assertEquals(4, m_shared.getInt("upmove.altalgo.id", 0));
		close(c);
	}

	@Test
	public void openingAndClosingTheScreenChangesNoAltitudeSetting()
	{
		service(true);
		m_shared.edit().putBoolean("upmove.altalgo.isautoset", true).putInt("upmove.altalgo.beforebaro", 2)
				.putBoolean("com.brisalor.barometer", true).commit();
		// With no algorithm id stored (the -1 default shows the key stays absent), an open and
		// close writes none and leaves auto-set on.
		close(open());
		assertEquals(-1, m_shared.getInt("upmove.altalgo.id", -1));
		assertTrue(m_shared.getBoolean("upmove.altalgo.isautoset", false));

		// The same again with id 3 stored: id, auto-set and beforebaro 2 all come back unchanged.
		m_shared.edit().putInt("upmove.altalgo.id", 3).commit();
		close(open());
		assertEquals(3, m_shared.getInt("upmove.altalgo.id", 0));
		assertTrue(m_shared.getBoolean("upmove.altalgo.isautoset", false));
		assertEquals(2, m_shared.getInt("upmove.altalgo.beforebaro", 0));
	}

	@Test
	public void withoutAPressureSensorTheBarometerControlsGiveWay()
	{
		// No pressure sensor is added, so the screen shows the disabled notice and hides both the
		// switch and the reference-point button.
		service(false);
		ConfigAc a = open().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.config_barometer_disabled).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.config_barometer).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.config_barometer_referencepoint).getVisibility());
	}

	@Test
	public void referencePointIsStoredWithTheCurrentPressure()
	{
		// The barometer is switched on in the settings before the service starts, so the first
		// reading already yields barometer data.
		m_shared.edit().putBoolean("com.brisalor.barometer", true).commit();
		ILocationAndTrackService s = service(true);
		TestHost.pressure(950f);
		idle();
		assertNotNull(s.getCurrentBarometerData());
		ActivityController<ConfigAc> c = open();
		c.get().findViewById(R.id.config_barometer_referencepoint).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		EditText alt = d.findViewById(R.id.reference_altitude);
		// The dialog's starting value is the current barometric height, truncated to an int by the
		// cast.
		assertEquals(String.valueOf((int) s.getCurrentBarometerData().getHeight()), alt.getText().toString());

		// 8000 is refused with a toast and the dialog stays open; 512 is accepted and closes it.
		alt.setText("8000");
		d.findViewById(R.id.reference_btn).performClick();
		assertEquals("Bitte einen korrekten Höhenmeter Wert angeben.", ShadowToast.getTextOfLatestToast());
		alt.setText("512");
		d.findViewById(R.id.reference_btn).performClick();
		assertFalse(d.isShowing());
		close(c);
		// Stored on close: the altitude as typed, and the pressure of the last reading, 950 hPa.
		assertEquals(512f, m_shared.getFloat("com.brisalor.barometer.def.alitutde", 0), 0);
		assertEquals(950f, m_shared.getFloat("com.brisalor.barometer.def.pressure", 0), 0.001);
	}

	@Test
	public void referencePointWithoutAReadingSaysSoAndShowsNoDialog()
	{
		TestHost.addPressureSensor();
		open().get().findViewById(R.id.config_barometer_referencepoint).performClick(); // no service bound yet
		assertEquals("Barometrische Höhenmessung noch nicht aktiv.", ShadowToast.getTextOfLatestToast());
		// The sensor was already added above, so service(false) adds no second one. No reading has
		// been sent, so there is no barometer data yet.
		service(false);
		ConfigAc a = open().get();
		a.findViewById(R.id.config_barometer_referencepoint).performClick();
		idle();
		assertEquals("Barometrische Höhenmessung noch nicht aktiv.", ShadowToast.getTextOfLatestToast());
		// The same toast again, and no reference dialog was ever created.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
