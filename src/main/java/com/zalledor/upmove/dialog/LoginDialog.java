/*
 * Shows a cancelable dialog with no title bar that asks for a username and a password. Clicking
 * its button passes both texts to the gateway's changeUserLogin and reports the outcome in a
 * German toast. The dialog closes after the attempt, whether it succeeded or failed.
 */
package com.zalledor.upmove.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Dialog to log in with username and password.
 */
public class LoginDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = LoginDialog.class.getSimpleName();

	private EditText m_usernameField;
	private EditText m_passwordField = null;
	private Button m_loginBtn = null;

	public LoginDialog(Context _context) {
		super(_context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_login);

		setCancelable(true);

		// These lookups only find the fields after setContentView has inflated the layout.
		m_usernameField = (EditText) findViewById(R.id.login_username);
		m_passwordField = (EditText) findViewById(R.id.login_password);
		m_loginBtn = (Button) findViewById(R.id.login_button);

		m_loginBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View _v) {

		if (_v == m_loginBtn) {
			final String username = m_usernameField.getText().toString();
			final String password = m_passwordField.getText().toString();

			// The call runs inside the click handler, so the toast and dismissal wait for its
			// boolean result, and a false result means the login failed.
			if (!UpmoveApiGateway.getInstance().changeUserLogin(
					getContext(), username, password)) {
				Toast.makeText(getContext(), "Login fehlgeschlagen",
						Toast.LENGTH_LONG).show();
				dismiss();

			} else {
				// TODO: request for trails of this user and show in trail
				// listview
				Toast.makeText(getContext(),
						"Login mit " + username + " erfolgreich.",
						Toast.LENGTH_LONG).show();
				dismiss();
			}
			// Logging runs after dismissal on both paths and records only the username.
			Log.d(TAG, "try login with username: " + username);
		}
	}
}
