/*
 * Upgrade store screen where each image buys one add-on or a subscription, or restores earlier
 * purchases, through the billing helper inherited from BillingActivity. onCreate wires the buttons
 * and uses the gateway and the network operator to decide which offers appear. onClick refuses
 * every tap until billing setup is done and reports products the gateway already marks as enabled.
 * Otherwise it shows the wait screen and launches the purchase. The restore button instead swaps
 * itself for the progress view and queries the inventory, with results going to the inherited
 * inventory listener.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;

public class UpgradeAc extends BillingActivity implements View.OnClickListener  {

	private static final String TAG = UpgradeAc.class.getSimpleName();
	
	/**
	 * The progress view, the restore view and the refreshed flag are static, so all instances
	 * share them and each onCreate overwrites the views with the newest screen's. m_refreshed is
	 * set true on restore and never cleared here.
	 */
	public static View			m_progress;
	public static boolean 		m_refreshed = false;
	static View 				m_restore;
	
	private ImageView	m_gps;
	private ImageView	m_email;
	private ImageView	m_wanderkarte;
	private ImageView	m_ocm;
	private ImageView	m_wintermap;
	private ImageView	m_cyclometer;
	private ImageView	m_nobanner;
	private ImageView	m_downloads = null;

   	@Override
    protected void onCreate( final Bundle _savedInstanceState ) {
    	Log.v( TAG, "onCreate" );
        super.onCreate( _savedInstanceState );
        setContentView( R.layout.ac_upgrade );
        
        m_restore = findViewById( R.id.restore );
        m_progress = findViewById( R.id.progress );
        
        m_gps = (ImageView)findViewById( R.id.upgrade_gps );
        m_email = (ImageView)findViewById( R.id.upgrade_email );
        m_wanderkarte = (ImageView)findViewById( R.id.upgrade_wanderkarte );
        m_ocm = (ImageView)findViewById( R.id.upgrade_ocm);
        m_wintermap = (ImageView)findViewById( R.id.upgrade_wintermap );
        m_cyclometer = (ImageView)findViewById( R.id.upgrade_cyclometer );
        m_nobanner = (ImageView)findViewById( R.id.upgrade_nobanner );
        m_downloads = (ImageView)findViewById(R.id.upgrade_downloads);
        
        // m_downloads is not wired here; it gets its listener further down, and only when the
        // downloads offer stays visible.
        m_restore.setOnClickListener( this );
        m_gps.setOnClickListener( this );
        m_email.setOnClickListener( this );
        m_wanderkarte.setOnClickListener( this );
        m_ocm .setOnClickListener( this );
        m_wintermap.setOnClickListener( this );
        m_cyclometer.setOnClickListener( this );
        m_nobanner.setOnClickListener( this );
        

        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );
        String networkOperator = tm.getNetworkOperator();
        
        // mcc+mnc of the current network operator
        int mnc = 0;
        if (networkOperator != null) {
            try {
                mnc = Integer.valueOf(networkOperator);
            } catch (NumberFormatException e) {
                Log.e(TAG, "couldnt parse mcc+mnc");
            }
        }
        
        // The downloads subscription is offered only to lite users whose operator value is neither
        // of the two listed numbers. A 0 from a failed parse counts as not listed, so those users
        // see it.
        if(  UpmoveApiGateway.getInstance().isLiteUser()&&
              mnc != 23205 &&
              mnc != 23210){
        	m_downloads.setOnClickListener(this);
        } else {
        	m_downloads.setVisibility(View.GONE);
        }
        
        // Ski app builds hide the winter map offer.
        if( UpmoveApiGateway.getInstance().isSkiApp() ) {        	
        	m_wintermap.setVisibility( View.GONE );
        }
        
        UpmoveApiGateway.getInstance().trackPageView( "pageview_upgrade" );        
    }  
    
    @Override
    public void onClick( final View _v ) {
    	// The setup check comes before every button, restore included, so without billing setup a
    	// tap only shows the notice.
    	if( !mHelper.checkSetupDone() ) {
    		AlertDialog.Builder bld = new AlertDialog.Builder( this );
    		bld.setMessage( "Google Play Services nicht erreichbar oder nicht auf dem neuesten Stand. Bitte aktualisieren um InApp Käufe tätigen zu können." );
    		bld.setNeutralButton( "OK", null );
    		bld.create().show();
    	} else    	
    	if( _v == m_gps ) {
    		// Each product follows the same pattern: if the gateway already marks it enabled, the
    		// user gets a complaint and no purchase starts. Otherwise the wait screen shows and
    		// the flow starts for that product id with request code 10001 and the shared finish
    		// listener.
    		if( UpmoveApiGateway.getInstance().isGPSExpansionEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {	
    			setWaitScreen( true );
	            mHelper.launchPurchaseFlow( this, "upmove.billing.gpsexpansion", 10001,                    
	                    mPurchaseFinishedListener, "" );
    		}
    	} else if( _v == m_email ) {
    		if( UpmoveApiGateway.getInstance().isShareEmailEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {
		    	setWaitScreen( true );
		        mHelper.launchPurchaseFlow( this, "upmove.billing.shareemail", 10001,                    
		                mPurchaseFinishedListener, "" );
    		}
    	} else if( _v == m_wanderkarte ) {
    		if( UpmoveApiGateway.getInstance().isWanderkarteEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {
		    	setWaitScreen( true );
		        mHelper.launchPurchaseFlow( this, "upmove.billing.wanderkarte", 10001,                    
		                mPurchaseFinishedListener, "" );
    		}
    	} else if( _v == m_ocm ) {
    		if( UpmoveApiGateway.getInstance().isOCMEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {
		    	setWaitScreen( true );
		        mHelper.launchPurchaseFlow( this, "upmove.billing.opencyclemap", 10001,                    
		                mPurchaseFinishedListener, "" );
    		}
    	} else if( _v == m_wintermap ) {
    		if( UpmoveApiGateway.getInstance().isWinterMapEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {
		    	setWaitScreen( true );
		        mHelper.launchPurchaseFlow( this, "upmove.billing.wintermap", 10001,                    
		                mPurchaseFinishedListener, "" );
    		}
    	} else if( _v == m_cyclometer ) {
    		if( UpmoveApiGateway.getInstance().isCycloCompEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {
		    	setWaitScreen( true );
		        mHelper.launchPurchaseFlow( this, "upmove.billing.cyclocomp", 10001,                    
		                mPurchaseFinishedListener, "" );
    		}
    	} else if( _v == m_nobanner ) {
    		if( UpmoveApiGateway.getInstance().isNoBannerEnabled() )
    			complain( "Produkt bereits gekauft." );
    		else {
		    	setWaitScreen( true );
		        mHelper.launchPurchaseFlow( this, "upmove.billing.nobanner", 10001,                    
		                mPurchaseFinishedListener, "" );
    		}
    	} else if(_v == m_downloads) { 
    		// The subscription needs a logged-in user and uses the subscription flow rather than
    		// the one-time purchase flow.
    		if( UpmoveApiGateway.getInstance().isLoggedIn() ) {
    			setWaitScreen( true );
    	        mHelper.launchSubscriptionPurchaseFlow( this, "upmove.billing.downloadsub", 10001,                    
    	                mPurchaseFinishedListener, "" );
    		} else {
    			Util.showAlert( this, "Bitte einloggen", "Um diese Subscription kaufen zu können, musst du eingeloggt sein." );
    		}
    	} else if( _v == m_restore ) {
    		// Restore hides its own button and shows the progress view before the async inventory
    		// query starts.
    		m_progress.setVisibility( View.VISIBLE );
    		m_restore.setVisibility( View.GONE );
    		m_refreshed = true;
    		Log.d( TAG, "Setup successful. Querying inventory (restore)." );
            mHelper.queryInventoryAsync( mGotInventoryListener );                
    	}
    }
      
}
