/*
 * Opens the two upgrade activities, taps their buttons and reads the message of the alert dialog
 * that answers, then checks the purchase flags through the gateway. IabHelper.setSelling decides
 * whether a purchase succeeds; tearDown turns it off, so no test leaves it on for the next. The
 * flags live in the gateway's shared preferences, so tests preset or remove keys there to make a
 * product count as bought or lost.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import billing.IabHelper;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/** The two upgrade screens: purchases through the billing stand-in, owned products, restore. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest
{
	private UpmoveApiGateway m_gw;

	@Before
	public void setUp()
	{
		TestHost.startServer();
		m_gw = TestHost.gateway();
	}

	@After
	public void tearDown()
	{
		IabHelper.setSelling(false);
	}

	private static void idle()
	{
		// Runs posted main-thread work, so the screen has reacted before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T open(Class<T> _class)
	{
		T a = Robolectric.buildActivity(_class).setup().get();
		idle();
		return a;
	}

	private static String tap(Activity _a, int _id)
	{
		_a.findViewById(_id).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null means no dialog came up or it was dismissed, which is how a successful purchase
		// shows. The latest dialog can be an older one, so only a dialog that is showing counts.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void standaloneUpgradeAnswersUnpaidAndSaysSo()
	{
		UpgradeALStandalonAc a = open(UpgradeALStandalonAc.class);
		assertTrue(tap(a, R.id.upgrade_heartrate).contains("nicht bezahlt"));
		assertFalse(m_gw.isHeartRateEnabled());
	}

	@Test
	public void standaloneUpgradeThatSellsSetsTheFeatures()
	{
		IabHelper.setSelling(true);
		UpgradeALStandalonAc a = open(UpgradeALStandalonAc.class);
		// A purchase that sells ends with no dialog showing.
		assertEquals(null, tap(a, R.id.upgrade_heartrate));
		tap(a, R.id.upgrade_ocm);
		assertTrue(m_gw.isHeartRateEnabled());
		assertTrue(m_gw.isALOCMEnabled());

		// the activity log now offers the heart rate: its button looks for a belt
		TestHost.startService();
		CyclometerAc log = Robolectric.buildActivity(CyclometerAc.class).setup().get();
		TestHost.deliverPushIntents();
		assertTrue(TestHost.waitUntil(() -> {
			TestHost.passTime(100);
			return log.findViewById(R.id.main_splashscreen).getVisibility() == View.GONE;
		}));
		// Clearing the activities started earlier makes the next started one the activity that the
		// button opens.
		shadowOf(TestHost.prepare()).clearNextStartedActivities();
		log.findViewById(R.id.cyclo_ant_btn).performClick();
		assertEquals(DeviceListActivity.class.getName(), shadowOf(TestHost.prepare()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upgradeRefusesAProductAlreadyBought()
	{
		// Marking the product as bought in the preferences before the screen opens makes the
		// button refuse it.
		m_gw.getShared().edit().putBoolean("com.brisalor.billing.gpsexpansion", true).commit();
		UpgradeAc a = open(UpgradeAc.class);
		assertEquals("Produkt bereits gekauft.", tap(a, R.id.upgrade_gps));
	}

	@Test
	public void downloadSubscriptionOnlyForALoggedInLiteUser()
	{
		String email = UUID.randomUUID().toString().substring(0, 8) + "@example.org";
		assertEquals(0, m_gw.registerUser(TestHost.prepare(), new RegisterParameter(email, 0, false, "u" + email.substring(0, 8), "geheim", null, 1)));
		m_gw.loadAccountData(TestHost.prepare());
		// With the stored login data removed and a fresh gateway, the app counts as logged out
		// while the account still exists on the server.
		m_gw.getShared().edit().remove("com.brisalor.username").remove("com.brisalor.password").commit();
		m_gw = TestHost.gateway();
		UpgradeAc a = open(UpgradeAc.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_downloads).getVisibility());
		assertEquals("Um diese Subscription kaufen zu können, musst du eingeloggt sein.", tap(a, R.id.upgrade_downloads));

		// After logging in again with selling on, the purchase goes through and sets the
		// subscription flag.
		assertTrue(m_gw.changeUserLogin(a, email, "geheim"));
		IabHelper.setSelling(true);
		tap(a, R.id.upgrade_downloads);
		assertTrue(m_gw.getShared().getBoolean("com.brisalor.billing.downloadsub", false));
	}

	@Test
	public void restoreUnlocksTheInventoryAndShowsTheButtonAgain()
	{
		IabHelper.setSelling(true);
		tap(open(UpgradeAc.class), R.id.upgrade_wanderkarte);
		// Dropping the flag after a real purchase leaves a bought product that only a restore can
		// bring back.
		m_gw.getShared().edit().remove("com.brisalor.billing.wanderkarte").commit();

		UpgradeAc a = open(UpgradeAc.class);
		assertFalse(m_gw.isWanderkarteEnabled());
		a.findViewById(R.id.restore).performClick();
		// The button hides as soon as the restore starts; it comes back only after the looper has
		// run the restore to its end.
		assertEquals(View.GONE, a.findViewById(R.id.restore).getVisibility());
		idle();
		assertTrue(m_gw.isWanderkarteEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.restore).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
	}
}
