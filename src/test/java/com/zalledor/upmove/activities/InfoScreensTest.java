/*
 * Robolectric tests for three small screens: the heart-rate settings screen, the imprint screen
 * and the dialog reached from a pushed message. Each test starts from the state TestHost.prepare
 * sets up, builds the activity or intent service directly, drives it through its widgets and
 * checks what it shows or stores. The push test follows one message through the intent service,
 * the notification it posts, that notification's pending intent and the dialog activity the intent
 * starts.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalledor.upmove.GCMIntentService;
import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/** Heart-rate settings, the imprint and the push message. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest
{
	private Application m_app;
	/**
	 * Gives access to the shared preferences the settings screen writes its value to.
	 */
	private UpmoveApiGateway m_gw;

	@Before
	public void setUp()
	{
		// Prepared before every test, so each test starts from the host's state rather than from
		// what an earlier test left behind.
		m_app = TestHost.prepare();
		m_gw = TestHost.gateway();
	}

	@Test
	public void maximumHeartRateIsSavedOnDoneOnlyWithinItsRange()
	{
		HeartRateSettingsAc a = Robolectric.buildActivity(HeartRateSettingsAc.class).setup().get();
		EditText mhf = a.findViewById(R.id.hrsetting_mhf);
		// The field opens with 195, the same default the getInt checks below pass.
		assertEquals("195", mhf.getText().toString());

		mhf.setText("251");
		mhf.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("MHF außerhalb des sinnvollen Bereichs!", ShadowToast.getTextOfLatestToast());
		// The rejected entry leaves the stored value at 195, or leaves it unwritten; since the
		// default is also 195, both cases pass.
		assertEquals(195, m_gw.getShared().getInt("com.brisalor.maxheartrate", 195));

		mhf.setText("20");
		mhf.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// 20 is accepted and stored, so the lower end of the accepted range lies at or below 20,
		// while 251 lies above the upper end.
		assertEquals(20, m_gw.getShared().getInt("com.brisalor.maxheartrate", 195));
	}

	@Test
	public void impressumShowsTheAppVersion()
	{
		ImpressumAc a = Robolectric.buildActivity(ImpressumAc.class).setup().get();
		// The trailing newline makes the check match the whole version line, not a longer number
		// that merely begins the same way.
		assertTrue(((TextView) a.findViewById(R.id.impressum_text)).getText().toString().contains("Version 1.0\n"));
		assertEquals(View.GONE, a.findViewById(R.id.impressum_drei).getVisibility());
	}

	@Test
	public void pushedMessageOpensGCMDialogFromItsNotification() throws Exception
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(m_app, GCMIntentService.class)
				.putExtra("message", "Neue Touren in deiner Nähe");
		// handleIntent runs the service's work on the test thread, so the notification already
		// exists when the next lines read it.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Sending the content intent starts its activity on the application; the started intent,
		// extras included, is then used to build GCMDialog.
		n.contentIntent.send();
		Intent started = shadowOf(m_app).getNextStartedActivity();
		GCMDialog d = Robolectric.buildActivity(GCMDialog.class, started).setup().get();
		assertEquals("Neue Touren in deiner Nähe", ((TextView) d.findViewById(R.id.gcmdia_message)).getText().toString());

		d.findViewById(R.id.gcmdia_close).performClick();
		// The close click is checked only after the main looper has run its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isFinishing());
	}
}
