/*
 * Upgrade screen for the standalone mode, where each of two images starts an in-app purchase
 * through the billing helper inherited from BillingActivity. onCreate wires both images and
 * records a page view under the same key UpgradeAc uses. onClick first checks the helper's setup
 * and only then launches the flow for the tapped product.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class UpgradeALStandalonAc extends BillingActivity implements View.OnClickListener  {
	
	private static final String TAG = UpgradeALStandalonAc.class.getSimpleName();
	
	private ImageView	m_ocm;
	private ImageView	m_heartrate = null;

   	@Override
    protected void onCreate( final Bundle _savedInstanceState ) {
    	Log.v( TAG, "onCreate" );
        super.onCreate( _savedInstanceState );
        setContentView( R.layout.ac_upgrade_alstandalone );
             
        m_ocm = (ImageView)findViewById( R.id.upgrade_ocm );
        m_heartrate = (ImageView)findViewById( R.id.upgrade_heartrate );

        m_ocm.setOnClickListener( this );
        m_heartrate.setOnClickListener( this );

        UpmoveApiGateway.getInstance().trackPageView( "pageview_upgrade" );        
    }  
    
    @Override
    public void onClick( final View _v ) {
    	// If billing setup is not done, a tap only shows the notice asking to update Google Play
    	// Services, and no purchase starts.
    	if( !mHelper.checkSetupDone() ) {
    		AlertDialog.Builder bld = new AlertDialog.Builder( this );
    		bld.setMessage( "Google Play Services nicht erreichbar oder nicht auf dem neuesten Stand. Bitte aktualisieren um InApp Käufe tätigen zu können." );
    		bld.setNeutralButton( "OK", null );
    		bld.create().show();    		    		 
    	} else {
    		if( _v == m_ocm ) {
    	    	// The wait screen goes up before the flow starts. Both products use request code
    	    	// 10001 and the shared finish listener, with no already-bought check as in
    	    	// UpgradeAc.
    	    	setWaitScreen( true );
    	        mHelper.launchPurchaseFlow( this, "upmove.billing.ocm", 10001,                    
    	                mPurchaseFinishedListener, "" );
    		} else if( _v == m_heartrate ) { 
    	    	setWaitScreen( true );
    	        mHelper.launchPurchaseFlow( this, "upmove.billing.heartrate", 10001,                    
    	                mPurchaseFinishedListener, "" );
    		}    		    		
    	}    	
    }
      
}
