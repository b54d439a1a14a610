/*
 * Robolectric tests of MoreAc, the list screen of further entries. Each test builds the screen
 * through open() and taps a list row or a bottom-menu view. It then reads the Intent that the
 * shadow of m_app recorded as the next started activity. setUp prepares the host and gateway
 * before every test, so each screen is built in the same starting state.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;

/** The "More" screen: its six entries, the feedback mail and its bottom menu in this build. */
@RunWith(RobolectricTestRunner.class)
public class MoreAcTest
{
	/**
	 * The application from TestHost.prepare. Its shadow queues every started activity, and
	 * getNextStartedActivity takes them off one at a time, so each assertion sees the intent of
	 * the latest tap that started anything.
	 */
	private Application m_app;

	@Before
	public void setUp()
	{
		m_app = TestHost.prepare();
		TestHost.gateway();
	}

	private static MoreAc open()
	{
		MoreAc a = Robolectric.buildActivity(MoreAc.class).setup().get();
		// Idling the main looper runs work the activity posted during setup, so the list adapter
		// is filled before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps the row at _position and returns the screen it started, or null. */
	private Intent tapRow(MoreAc _a, int _position)
	{
		ListView list = _a.getListView();
		// performItemClick needs the row view, so a fresh one is built through the adapter just
		// for this call, with the position also passed as the row id.
		list.performItemClick(list.getAdapter().getView(_position, null, list), _position, _position);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the tap started no activity; the login row relies on this, because it shows a
		// dialog instead.
		return shadowOf(m_app).getNextStartedActivity();
	}

	@Test
	public void sixEntriesOpenTheirScreens()
	{
		MoreAc a = open();
		ListView list = a.getListView();
		String[] labels = new String[list.getAdapter().getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.li_more_text)).getText().toString();
		}
		// This order fixes the positions tapped below: 0 opens the settings, 1 the pulse screen, 3
		// the imprint and 5 the upgrade.
		assertArrayEquals(new String[] { "Einstellungen", "Pulsmessung", "Anmeldung", "Impressum", "Feedback senden", "Upgrade" }, labels);

		assertEquals(ConfigAc.class.getName(), tapRow(a, 0).getComponent().getClassName());
		// Only the settings row is checked for finishing the screen; every later tap uses a
		// freshly opened screen.
		assertTrue(a.isFinishing());
		assertEquals(HeartRateSettingsAc.class.getName(), tapRow(open(), 1).getComponent().getClassName());
		assertEquals(ImpressumAc.class.getName(), tapRow(open(), 3).getComponent().getClassName());
		assertEquals(UpgradeALStandalonAc.class.getName(), tapRow(open(), 5).getComponent().getClassName());

		a = open();
		// Row 2 starts nothing at once; its dialog's register button is what starts RegisterAc.
		assertEquals(null, tapRow(a, 2));
		Dialog choose = ShadowDialog.getLatestDialog();
		assertTrue(choose.isShowing());
		choose.findViewById(R.id.register_button).performClick();
		assertEquals(RegisterAc.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsAMailToTheFeedbackAddressWithVersionOsAndDevice()
	{
		// Row 4 yields a chooser that wraps the actual ACTION_SEND mail as its EXTRA_INTENT.
		Intent chooser = tapRow(open(), 4);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@company.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must hold the version, the OS release and maker plus model with exactly this
		// spacing and these line breaks; the text itself is the failure message.
		assertTrue(text, text.contains("AppVersion: 1.0 \n OS: " + Build.VERSION.RELEASE + " \n Phone: " + Build.MANUFACTURER + " " + Build.MODEL));
	}

	@Test
	public void bottomMenuOfTheActivityLogBuild()
	{
		MoreAc a = open();
		// In this build the tour and community entries are hidden and the GPS entry is labelled
		// ActivityLog.
		assertEquals(View.GONE, a.findViewById(R.id.menu_tour).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.menu_community).getVisibility());
		assertEquals("ActivityLog", ((TextView) a.findViewById(R.id.menu_gps_txt)).getText().toString());

		a.findViewById(R.id.menu_upgrade).performClick();
		assertEquals(UpgradeALStandalonAc.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
		// The GPS entry is only checked for finishing the screen, not for starting another one.
		a.findViewById(R.id.menu_gps).performClick();
		assertTrue(a.isFinishing());
	}
}
