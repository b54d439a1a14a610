/*
 * Drives the welcome, registration and login screens and the two login dialogs by typing into
 * their fields and clicking, then checks the message shown and the gateway's login state. All
 * tests run against the one server the JVM shares, so m_tag makes every nickname and address
 * unique to the test. Results that come back through background work are polled with waitFor,
 * which idles the main looper between tries.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.dialog.ChooseLoginDialog;
import com.zalledor.upmove.dialog.LoginDialog;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import apiserver.ApiServer;

/** Welcome, registration and login, run as a user runs them against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest
{
	/** The member account of the server's catalogue. */
	private static final String MEMBER = "gipfel@example.org", MEMBER_PASSWORD = "alpen123";

	private Application m_app;
	private UpmoveApiGateway m_gw;
	/**
	 * Eight characters of a random UUID, new for every test instance. The server keeps its
	 * accounts across tests, so names built from this tag never collide with accounts made
	 * earlier.
	 */
	private final String m_tag = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * startServer comes before gateway(), whose init reads the server address that startServer
	 * stores.
	 */
	@Before
	public void setUp()
	{
		TestHost.startServer();
		m_app = TestHost.prepare();
		m_gw = TestHost.gateway();
	}

	/**
	 * Returns the first result that is neither null nor Boolean.FALSE, so it works both for
	 * objects (a message, an adapter) and for boolean conditions.
	 */
	private static <T> T waitFor(Supplier<T> _result)
	{
		// 400 tries 25 ms apart, about 10 s of wall time. The main looper is idled before every
		// try so that results posted from background work arrive.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T r = _result.get();
			if (r != null && !Boolean.FALSE.equals(r)) {
				return r;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Fails the test rather than returning null once the tries run out.
		throw new AssertionError("nothing arrived");
	}

	private static void type(Object _owner, int _id, String _text)
	{
		// Looks the field up in an Activity or a Dialog; any other owner fails on the cast.
		EditText et = _owner instanceof Activity ? ((Activity) _owner).findViewById(_id) : ((Dialog) _owner).findViewById(_id);
		et.setText(_text);
	}

	private static String startedBy(Activity _ac)
	{
		// Takes the activity off the shadow's queue, so a second call sees the next one. Fails
		// with a NullPointerException if nothing was started.
		return shadowOf(_ac).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void welcomeOpensLoginOrRegistrationOrCloses()
	{
		// A fresh activity for each button, because the login and demo buttons finish the activity
		// they are on.
		WelcomeAc login = Robolectric.buildActivity(WelcomeAc.class).setup().get();
		login.findViewById(R.id.welcome_login).performClick();
		assertEquals(LoginAc.class.getName(), startedBy(login));
		assertTrue(login.isFinishing());

		WelcomeAc register = Robolectric.buildActivity(WelcomeAc.class).setup().get();
		register.findViewById(R.id.welcome_register).performClick();
		assertEquals(RegisterAc.class.getName(), startedBy(register));

		WelcomeAc later = Robolectric.buildActivity(WelcomeAc.class).setup().get();
		later.findViewById(R.id.welcome_demo).performClick();
		// The demo button starts nothing and only finishes the activity.
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());
	}

	private RegisterAc registerScreen()
	{
		RegisterAc ac = Robolectric.buildActivity(RegisterAc.class).setup().get();
		Spinner country = ac.findViewById(R.id.register_country);
		// The form is used only after the country spinner has received its adapter, which happens
		// after start-up work has run.
		waitFor(() -> country.getAdapter());
		return ac;
	}

	/** Fills the form, taps "register" and accepts the terms if they are asked for; returns the message shown. */
	private String submit(RegisterAc _ac, String _nick, String _email, String _email2, String _pass, String _pass2)
	{
		type(_ac, R.id.register_username, _nick);
		type(_ac, R.id.register_email, _email);
		type(_ac, R.id.register_email_again, _email2);
		type(_ac, R.id.register_password, _pass);
		type(_ac, R.id.register_password_again, _pass2);
		// Remembered so that an alert left over from an earlier submit on the same screen is not
		// taken as this submit's answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		_ac.findViewById(R.id.register_btn).performClick();
		Dialog agb = ShadowDialog.getLatestDialog();
		// If the latest dialog is showing and has the terms checkbox, the box is ticked and the
		// dialog confirmed; otherwise this step is skipped.
		if (agb != null && agb.isShowing() && agb.findViewById(R.id.agb_checkbox) != null) {
			((CheckBox) agb.findViewById(R.id.agb_checkbox)).setChecked(true);
			agb.findViewById(R.id.agb_btn_yes).performClick();
		}
		return waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are AlertDialogs too, but they carry no result message, so they are
			// passed over.
			if (d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing()) {
				return shadowOf(d).getMessage().toString();
			}
			// When no message dialog appears but the screen is finishing, the latest toast holds
			// the message; otherwise null keeps waitFor polling.
			return _ac.isFinishing() ? ShadowToast.getTextOfLatestToast() : null;
		});
	}

	@Test
	public void registrationCreatesTheAccountAndLogsIn()
	{
		// Country and sport are set explicitly. registrationWithoutCountriesAsksForOne shows that
		// a submit without a country is refused.
		RegisterAc ac = registerScreen();
		((Spinner) ac.findViewById(R.id.register_country)).setSelection(1);
		((Spinner) ac.findViewById(R.id.register_kindofsport)).setSelection(2);
		String email = m_tag + "@example.org";

		assertEquals("Registrierung erfolgreich", submit(ac, "Neu" + m_tag, email, email, "geheim", "geheim"));
		assertTrue(m_gw.isLoggedIn());
		assertEquals(email, m_gw.getUsername());
		// The nickname also logs in, while getUsername above reports the email address.
		assertTrue(m_gw.changeUserLogin(m_app, "Neu" + m_tag, "geheim"));
	}

	@Test
	public void registrationRefusesWithItsOwnMessagesAndCreatesNoAccount()
	{
		// Registers directly through the gateway first, expecting the result 0, so that the
		// nickname and the address built from "Da"/"da" plus m_tag are taken; the refusals below
		// reuse them.
		assertEquals(0, m_gw.registerUser(m_app, new RegisterParameter("da" + m_tag + "@example.org", 0, false, "Da" + m_tag, "pw", null, 1)));
		RegisterAc ac = registerScreen();
		String email = "neu" + m_tag + "@example.org";

		// All five submits reuse one screen. Each must bring a new alert message, which submit()
		// tells apart from the previous one.
		assertEquals("Die beiden eingegebenen Email Adressen stimmen nicht überein!", submit(ac, "Neu" + m_tag, email, "x" + email, "pw", "pw"));
		assertEquals("Die beiden eingegebenen Passwörter stimmen nicht überein!", submit(ac, "Neu" + m_tag, email, email, "pw", "pw2"));
		assertEquals("Leider ist der ausgewählte Nickname bereits vergeben.", submit(ac, "Da" + m_tag, email, email, "pw", "pw"));
		assertEquals("Mit dieser Emailadresse ist schon jemand registriert.", submit(ac, "Neu" + m_tag, "da" + m_tag + "@example.org",
				"da" + m_tag + "@example.org", "pw", "pw"));
		// The address has no @ and no domain, so it is refused as malformed.
		assertEquals("Bitte eine korrekte Emailadresse eingeben", submit(ac, "Neu" + m_tag, "neu" + m_tag, "neu" + m_tag, "pw", "pw"));
		// Neither the new address nor the new nickname can log in, so none of the refused submits
		// created an account.
		assertFalse(m_gw.changeUserLogin(m_app, email, "pw"));
		assertFalse(m_gw.changeUserLogin(m_app, "Neu" + m_tag, "pw"));
	}

	@Test
	public void registrationWithoutCountriesAsksForOne()
	{
		// A second server is started only to obtain a loopback address where nothing listens: its
		// URL is stored and the server stopped, so the gateway built next reaches no server.
		ApiServer gone = ApiServer.start();
		m_app.getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE).edit().putString("com.brisalor.apiurl", gone.getUrl()).commit();
		gone.stop();
		// The gateway is initialised again so that it reads the dead address. The next test's
		// setUp rewrites the setting through startServer.
		m_gw = TestHost.gateway();
		RegisterAc ac = registerScreen();
		String email = m_tag + "@example.org";

		type(ac, R.id.register_email, email);
		type(ac, R.id.register_email_again, email);
		ac.findViewById(R.id.register_btn).performClick();
		assertEquals("Land muss ausgewählt werden.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginScreenLogsInWithTheAccountDataAndRefusesAWrongPassword()
	{
		LoginAc ac = Robolectric.buildActivity(LoginAc.class).setup().get();
		type(ac, R.id.loginac_username, MEMBER);
		type(ac, R.id.loginac_password, "falsch");
		ac.findViewById(R.id.loginac_button).performClick();
		assertEquals("Login fehlgeschlagen", ShadowToast.getTextOfLatestToast());
		assertFalse(m_gw.isLoggedIn());
		// A failed login leaves the screen open; the second attempt below reuses it with the right
		// password.
		assertFalse(ac.isFinishing());

		type(ac, R.id.loginac_password, MEMBER_PASSWORD);
		ac.findViewById(R.id.loginac_button).performClick();
		assertEquals("Login mit " + MEMBER + " erfolgreich.", ShadowToast.getTextOfLatestToast());
		assertTrue(ac.isFinishing());
		assertTrue(m_gw.isLoggedIn());
		assertTrue(m_gw.isUpMover());
	}

	@Test
	public void loginDialogLogsIn()
	{
		// The dialog needs a host activity; a fully set-up WelcomeAc serves as one.
		LoginDialog dialog = new LoginDialog(Robolectric.buildActivity(WelcomeAc.class).setup().get());
		dialog.show();
		type(dialog, R.id.login_username, MEMBER);
		type(dialog, R.id.login_password, MEMBER_PASSWORD);
		dialog.findViewById(R.id.login_button).performClick();
		assertEquals("Login mit " + MEMBER + " erfolgreich.", ShadowToast.getTextOfLatestToast());
		// A successful login dismisses the dialog.
		assertFalse(dialog.isShowing());
		assertTrue(m_gw.isLoggedIn());
		assertEquals(MEMBER, m_gw.getUsername());
	}

	@Test
	public void chooseLoginDialogOpensLoginOrRegistration()
	{
		WelcomeAc host = Robolectric.buildActivity(WelcomeAc.class).setup().get();
		ChooseLoginDialog login = new ChooseLoginDialog(host);
		login.show();
		login.findViewById(R.id.login_button).performClick();
		assertEquals(LoginAc.class.getName(), startedBy(host));
		assertFalse(login.isShowing());

		// A new dialog for the second button, since the first one's click dismissed it. Both start
		// activities from the same host, which startedBy reads in order.
		ChooseLoginDialog register = new ChooseLoginDialog(host);
		register.show();
		register.findViewById(R.id.register_button).performClick();
		assertEquals(RegisterAc.class.getName(), startedBy(host));
	}
}
