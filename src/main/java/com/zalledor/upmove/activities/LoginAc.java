/*
 * Lets the user enter or change login credentials, prefilled from the username and password the
 * gateway holds. The login button hands both fields to the gateway's changeUserLogin. On failure a
 * message is shown and the form stays open; on success the username is confirmed and the activity
 * closes.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class LoginAc extends Activity implements View.OnClickListener {

  private EditText m_usernameEt;
  private EditText m_passwordEt = null;
  private Button m_loginBtn = null;

  @Override
  protected void onCreate(Bundle _savedInstanceState)
  {
    super.onCreate(_savedInstanceState);

    setContentView(R.layout.ac_login);

    m_usernameEt = (EditText) findViewById(R.id.loginac_username);
    m_passwordEt    = (EditText) findViewById(R.id.loginac_password);
    m_loginBtn = (Button) findViewById(R.id.loginac_button);

    String username = UpmoveApiGateway.getInstance().getUsername();
    if (username != null) {
      m_usernameEt.setText(username);
    }
    String password = UpmoveApiGateway.getInstance().getPassword();
    if (password != null) {
      m_passwordEt.setText(password);
    }

    m_loginBtn.setOnClickListener(this);
  }

  /**
   * Both fields are passed exactly as typed, empty ones included; the gateway's boolean result
   * alone decides which message appears and whether the activity finishes.
   */
  public void onClick(View _v) {
    if (_v == m_loginBtn) {
      String username = m_usernameEt.getText().toString();
      String password = m_passwordEt.getText().toString();
      if (!UpmoveApiGateway.getInstance().changeUserLogin(this, username, password)) {
        Toast.makeText(this, "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, "Login mit " + username + " erfolgreich.", Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }
}
