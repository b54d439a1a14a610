/*
 * Shows a welcome screen whose header, body and three button labels are built from small HTML
 * snippets, and lets the user log in, register or skip. onCreate binds the views, makes this
 * activity the single click listener for all three buttons, renders the texts and records a page
 * view through the shared gateway singleton. onClick then routes the choice, and every handled
 * button closes this screen.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class WelcomeAc extends Activity implements View.OnClickListener {
	
	
	private TextView m_headerTxt;
	private Button m_loginBtn, m_registerBtn;
	
	private TextView m_welcomeTxt = null;
	
	private Button m_continueBtn = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.ac_welcome);
		
		m_headerTxt = (TextView) findViewById(R.id.welcome_header);
		m_welcomeTxt = (TextView) findViewById(R.id.welcome_text);		
		m_loginBtn = (Button) findViewById(R.id.welcome_login);
		m_registerBtn = (Button) findViewById(R.id.welcome_register);
		m_continueBtn = (Button) findViewById(R.id.welcome_demo);
		
		m_loginBtn.setOnClickListener(this);
		m_registerBtn.setOnClickListener(this);
		m_continueBtn.setOnClickListener(this);

		// Only font color and br tags are used. Html.fromHtml turns them into colored spans and
		// line breaks, so these strings must go through fromHtml rather than straight into
		// setText.
		String headlineText = "Herzlich Willkommen bei <font color='#1197D6'>up</font>move deiner mountain sports community";
		String otherText = ""
				+ "<font color='#1197D6'>up</font>move präsentiert auf <br><br>der Android App für Bergsportfans - <br>"
				+ "<font color='#1197D6'>My</font>Sportsportal, welches als Interessensvertretung für MTB und Tourenski antritt"
				+ "und als Qualitätstourenportal und Wegbegleiter im Gelände Emotionen weckt"
				+ "und den Sportsgeist inspiriert!"
				+ "<br><br>It is "
				+ "<br><font color='#1197D6'>My</font>Sportscommunity</font>"
				+ "<br><font color='#1197D6'>My</font>Sportpartnership"
				+ "<br><font color='#1197D6'>My</font>Tourguiding"
				+ "<br><font color='#1197D6'>My</font>Benefit";
		String loginBtn = "bestehender <font color='#1197D6'>up</font>mover";
		String registerBtn = "Jetzt <font color='#1197D6'>kostenlos</font> registrieren";
		String continueBtn = "Später registrieren";
		m_headerTxt.setText(Html.fromHtml(headlineText));
		m_welcomeTxt.setText(Html.fromHtml(otherText));
		m_loginBtn.setText(Html.fromHtml(loginBtn));
		m_registerBtn.setText(Html.fromHtml(registerBtn));
		m_continueBtn.setText(Html.fromHtml(continueBtn));
		
		UpmoveApiGateway.getInstance().trackPageView("pageview_welcomevc");
				
	}

	
	
	@Override
	public void onClick(View _v) {
		// Stays null for the skip button, so only login and register reach startActivity below.
		Intent intent = null;
		if (_v == m_loginBtn) {
			intent = new Intent(this, LoginAc.class);
		} else if (_v == m_registerBtn) {
			intent = new Intent(this, RegisterAc.class);
		} else if (_v == m_continueBtn) {
			// Skipping only closes this screen and shows whatever activity sits beneath it in the
			// back stack.
			finish();
		}
		if (intent != null) {
			// Finishing after starting the next screen removes the welcome screen from the back
			// stack, so Back from login or registration does not return here.
			startActivity(intent);
			finish();
		}
		
	}
}
