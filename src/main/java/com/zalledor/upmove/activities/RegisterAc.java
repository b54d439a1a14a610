/*
 * Collects account details, checks them on the device and registers a new user through the
 * gateway. onCreate starts loading the country list in the background into the country spinner. A
 * tap on the register button checks that both emails match, that both passwords match and that a
 * country is picked, then stores a RegisterParameter and shows the terms dialog. Only when that
 * dialog's checkbox is ticked does it run RegisterTask, whose result code either closes the screen
 * on 0 or is turned into an alert by handleError.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class RegisterAc extends Activity implements View.OnClickListener {

	private EditText	m_username	= null;
	private EditText	m_email		= null;
	private EditText	m_email2	= null;
	private EditText	m_password	= null;
	private EditText	m_password2	= null;
	private Spinner		m_sport		= null; 
	private Spinner		m_country	= null;
	
	private Button		m_registerBtn	= null;

	/**
	 * Device id from the telephony service, read once in onCreate and sent with the registration.
	 */
	private String			m_udid = null;
	/**
	 * Set by onClick just before the terms dialog opens and read by that dialog when it starts
	 * RegisterTask, so it holds the last validated input.
	 */
	private RegisterParameter m_registerParameter = null;
	
	@Override
    protected void onCreate( Bundle _savedInstanceState ) {
    	
    	super.onCreate( _savedInstanceState );
    	setContentView( R.layout.ac_register );
    	
    	TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );    	
    	m_udid = tm.getDeviceId();     
    	
    	m_username	= (EditText)findViewById( R.id.register_username );
    	m_email		= (EditText)findViewById( R.id.register_email );
    	m_email2	= (EditText)findViewById( R.id.register_email_again );
    	m_password	= (EditText)findViewById( R.id.register_password );
    	m_password2	= (EditText)findViewById( R.id.register_password_again );
    	m_sport		= (Spinner)findViewById( R.id.register_kindofsport );
    	m_country	= (Spinner)findViewById(	R.id.register_country );
    	
    	m_registerBtn = (Button)findViewById( R.id.register_btn );
    	m_registerBtn.setOnClickListener( this );
    	
    	// Until this task finishes, the country spinner has no adapter, so a register tap in the
    	// meantime finds no selected country.
    	new LoadCountryList().execute();
    }	
    
    @Override
	public void onClick( View _v ) {
    	if( _v == m_registerBtn ) {
    		
			String nickname = m_username.getText().toString();
			String email = m_email.getText().toString();
			String email2 = m_email2.getText().toString();
			String pass = m_password.getText().toString();
			String pass2 = m_password2.getText().toString();
			
    		// The comparisons are exact and case-sensitive, so two entries that differ only in
    		// letter case count as a mismatch. The email check runs first, so a password mismatch
    		// is only reported once the emails agree.
    		if( !email.equals( email2 ) ) {
    			final AlertDialog dialog = new AlertDialog.Builder( this )
    			.setTitle( "Achtung" ).setMessage( "Die beiden eingegebenen Email Adressen stimmen nicht überein!" )
    			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {			
    				// The empty listener only lets OK close the dialog.
    				public void onClick( DialogInterface dialog, int which ) { }}).create();
    			dialog.show();
    			
    		} else {
    			if( !pass.equals( pass2 ) ) {
    				final AlertDialog dialog = new AlertDialog.Builder( this )
        			.setTitle( "Achtung" ).setMessage( "Die beiden eingegebenen Passwörter stimmen nicht überein!" )
        			.setPositiveButton( "OK", new DialogInterface.OnClickListener() {			
        				public void onClick( DialogInterface dialog, int which ) { }}).create();
        			dialog.show();
    			} else {

    				// getSelectedItem is null when the spinner has no items, e.g. before the
    				// country list has loaded.
    				Country tmpCountry = (Country)m_country.getSelectedItem();
    				if( tmpCountry == null ) {
    					Toast.makeText( this, "Land muss ausgewählt werden.", Toast.LENGTH_LONG ).show();
    				} else {    					
    					// The sport is passed as its spinner position and the country as the id of
    					// the selected Country.
    					m_registerParameter = new RegisterParameter( email, m_sport.getSelectedItemPosition(), false, nickname, pass, m_udid, tmpCountry.getId() );
    					new AGBDialog( this ).show();
    				}
    			}
    		}   		
    	}
    	
    }
    
    /**
     * Sends the registration off the UI thread while a progress dialog shows. The parameter is
     * captured at construction, so a later reassignment of m_registerParameter does not touch a
     * running request.
     */
    class RegisterTask extends AsyncTask<Void, Void, Integer> {
    	
		private ProgressDialog m_progress = null;
		private RegisterParameter rp = null;
		
		public RegisterTask( RegisterParameter _rp ) {
			rp = _rp;
		}
		
		@Override
		protected void onPreExecute() {
			
			m_progress = new ProgressDialog( RegisterAc.this );
			m_progress.setTitle( "Registrieren" );
			m_progress.show();
		}
    	
		@Override
		protected Integer doInBackground( Void... _params ) {
			return UpmoveApiGateway.getInstance().registerUser( RegisterAc.this, rp );
		}
		
		@Override
		protected void onPostExecute( Integer _returnVal ) {
		
			m_progress.dismiss();
			// 0 means success. Any other code, including codes handleError does not list, shows
			// the error alert and keeps the form open.
			if( _returnVal == 0 ) {
				// success
				Toast.makeText( RegisterAc.this, "Registrierung erfolgreich", Toast.LENGTH_LONG ).show();
				RegisterAc.this.finish();
			} else {
				
				handleError( _returnVal );
			}
		}
    }
    
    /**
     * Maps the gateway's result code to a German title and message. Codes other than -1 and 1 to 3
     * keep the defaults Error and Unbekannter Fehler; e.g. 7 shows that generic text.
     */
    void handleError( int _error ) {
    	String title = "Error";
    	String text = "Unbekannter Fehler";
    	switch( _error ) {
    	case -1:
    		title = "Fehler";
    		text = "Leider trat bei der Registrierung ein Fehler auf.";
    		break;
    	case 1:
    		title = "Nickname vergeben";
			text = "Leider ist der ausgewählte Nickname bereits vergeben.";
    		break;
    	case 2:
    		title = "Emailadresse vorhanden";
			text = "Mit dieser Emailadresse ist schon jemand registriert.";
    		break;
    	case 3:
    		title = "Problem mit Email";
    		text = "Bitte eine korrekte Emailadresse eingeben";
    		break;
    	}
    	
		final AlertDialog dialog = new AlertDialog.Builder( this )
		.setTitle( title ).setMessage( text )
		.setPositiveButton( "OK", new DialogInterface.OnClickListener() {			
		public void onClick( DialogInterface dialog, int which ) { }}).create();
		dialog.show();
    }
    
    /**
     * Fetches the countries off the UI thread and fills the country spinner. ArrayAdapter shows
     * each Country through its toString.
     */
    class LoadCountryList extends AsyncTask<Void, Void, Country[]> {
    	private ProgressDialog m_progress = null;
		
    	@Override    	
		protected void onPreExecute() {			
			m_progress = new ProgressDialog( RegisterAc.this );
			m_progress.show();
		}
    	
		@Override
		protected Country[] doInBackground( Void... _params ) {			
			return UpmoveApiGateway.getInstance().getCountryList();
		}
		
		@Override
		protected void onPostExecute( Country[] _countryList ) {
			m_progress.dismiss();
			ArrayAdapter<Country> ad = new ArrayAdapter<Country>(  
					RegisterAc.this, android.R.layout.simple_spinner_item, _countryList );
			ad.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			m_country.setAdapter( ad );
		}
    }
    
    /**
     * Terms-acceptance dialog over this activity. It reads m_registerParameter, so it is only
     * shown after onClick has set that field.
     */
    class AGBDialog extends Dialog implements android.view.View.OnClickListener {
    	
    	private Button m_regAgbBtn = null;
    	private CheckBox m_agbCheckbox = null;
    	
		public AGBDialog( Context _context ) {
			
			super( _context );
			// Window features must be requested before setContentView, so this call has to come
			// first.
			requestWindowFeature( Window.FEATURE_NO_TITLE );

			setContentView( R.layout.dia_agb );
			
			m_regAgbBtn = (Button)findViewById( R.id.agb_btn_yes );
			m_agbCheckbox = (CheckBox)findViewById( R.id.agb_checkbox );
			
			m_regAgbBtn.setOnClickListener( this );
		}

		@Override
		public void onClick( View _v ) {
			if( _v == m_regAgbBtn ) {
				// An unchecked box keeps this dialog open and shows a notice. A checked box starts
				// registration and then dismisses the dialog, leaving RegisterTask's progress
				// dialog on the activity.
				if( m_agbCheckbox.isChecked() ) {
					new RegisterTask( m_registerParameter ).execute();
					dismiss();
				} else {
					final AlertDialog dialog = new AlertDialog.Builder( RegisterAc.this ).setTitle( "AGB" )
						.setMessage( "Du musst die allgemeinen Geschäftsbedingungen akzeptieren um fortfahren zu können." )
						.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) { }}).create();
					dialog.show();
				}
			}
		}
	}
}
