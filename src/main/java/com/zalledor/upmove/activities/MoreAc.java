/*
 * Shows a menu screen with a fixed list of entries and a bar of menu buttons, and starts another
 * screen for whichever is tapped. onCreate fills two parallel vectors, the row labels and the
 * intent each row opens, and hands only the labels to SimAdapter. onListItemClick then finds the
 * intent by the same row position. Whether the gateway reports ActivityLog standalone mode changes
 * which buttons show, which upgrade screen opens and what the GPS button does.
 */
package com.zalledor.upmove.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityAc;
import com.zalledor.upmove.dialog.ChooseLoginDialog;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.Vector;

public class MoreAc extends ListActivity implements View.OnClickListener  {

	private static final String TAG = MoreAc.class.getSimpleName();
    
	private RelativeLayout	m_menu_gps, m_menu_tour, m_menu_more, m_menu_upgrade, m_menu_community;
	LayoutInflater			m_inflater		= null;	
    /**
     * Row labels. Position i here must match position i in m_listIntentData, so both vectors have
     * to be extended and reordered together.
     */
    private Vector<String>	m_listData		= null;	
    /**
     * One intent per row. A null entry marks the row that opens the login dialog instead of a new
     * screen.
     */
    private Vector<Intent>	m_listIntentData= null;
    
	@Override
    protected void onCreate( Bundle _savedInstanceState ) {
    	Log.v( TAG, "onCreate" );
    	
        super.onCreate( _savedInstanceState );
        setContentView( R.layout.ac_more );

        m_menu_gps = (RelativeLayout)findViewById( R.id.menu_gps );
        m_menu_tour = (RelativeLayout)findViewById( R.id.menu_tour );
        m_menu_more = (RelativeLayout)findViewById( R.id.menu_more );
        m_menu_community = (RelativeLayout)findViewById( R.id.menu_community );
        m_menu_upgrade = (RelativeLayout)findViewById( R.id.menu_upgrade );

        // In standalone mode the tour and community buttons are hidden and the GPS button is
        // relabelled. The same check later picks the upgrade screen and the GPS click behaviour.
        if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
        	m_menu_tour.setVisibility( View.GONE );
        	m_menu_community.setVisibility( View.GONE );
        	((TextView)m_menu_gps.findViewById( R.id.menu_gps_txt )).setText( "ActivityLog" );
        }
        

        m_menu_gps.setOnClickListener( this );
        m_menu_tour.setOnClickListener( this );
        m_menu_more.setOnClickListener( this );
        m_menu_community.setOnClickListener( this );
        m_menu_upgrade.setOnClickListener( this );
        
        m_inflater = getLayoutInflater();
        
        // setup vector
        m_listData = new Vector<String>();
        m_listData.add( "Einstellungen" );	
        m_listData.add( "Pulsmessung" );	
        m_listData.add( "Anmeldung" );
        m_listData.add( "Impressum" );
        
        m_listData.add( "Feedback senden" );
        m_listData.add( "Upgrade" );
        
        // setup intents, one per list entry above
        m_listIntentData = new Vector<Intent>();
        m_listIntentData.add( new Intent( this, ConfigAc.class ) ); // Einstellungen			
        
        m_listIntentData.add( new Intent( this, HeartRateSettingsAc.class ) ); // Pulsmessung
        m_listIntentData.add( null ); // Anmeldung, opens the login dialog		
        
        m_listIntentData.add( new Intent( this, ImpressumAc.class ) ); // Impressum
        
        // Feedback goes through a send chooser. The body starts with blank lines for the user's
        // text, followed by a footer with the app version from the gateway, the OS release and the
        // device maker and model.
        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        emailIntent.setType( "text/html" );        
        emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@company.example" } );
        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, "Feedback Upmove Android App" );
        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT,  "\n\n\n ------------------ \n"+
        		" AppVersion: " + UpmoveApiGateway.getInstance().m_versionNumber + " \n" + 
        		" OS: " + Build.VERSION.RELEASE + " \n" +
        		" Phone: " + Build.MANUFACTURER + " " + Build.MODEL );
        m_listIntentData.add( Intent.createChooser(emailIntent, "Send Email") ); // Feedback
        // Each branch adds exactly one intent, so the list keeps six intents matching the six
        // labels in either mode.
        if( UpmoveApiGateway.getInstance().isActivityLogStandalone() )
        	m_listIntentData.add( new Intent( this, UpgradeALStandalonAc.class ) ); 
        else
        m_listIntentData.add( new Intent( this, UpgradeAc.class ) ); // Upgrade
               
        SimAdapter sa = new SimAdapter( m_listData );
        setListAdapter( sa );
    }
	
    @Override 
    public void onListItemClick( ListView _l, View _v, int _position, long _id ) {
    	// The row position indexes the intent vector directly; e.g. tapping the third row,
    	// Anmeldung, gives index 2, which holds null.
    	Intent i = m_listIntentData.get( _position );  
		if( i == null ) {
			new ChooseLoginDialog( this ).show();
			
		} else {
			// Every other row, the feedback chooser included, starts its target and closes this
			// menu, so going back does not return here.
			startActivity( i );
			finish();
		}
    }

    @Override 
    public void onClick( View _v ) {
    	// Only the GPS button in standalone mode finishes this screen. The other buttons start
    	// their target on top and this menu stays on the stack. A click on m_menu_more matches no
    	// branch and does nothing.
    	if( _v == m_menu_gps ) {        	
    		if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
    			// activity log standalone..... go back to gps tracker
    			finish();
    		} else {
    			Intent i = new Intent( this, MainAc.class );
    			startActivity( i );
    		}
    	} else if( _v == m_menu_tour ) {
    		Intent i = new Intent( this, TourAc.class );        	
    		startActivity( i );
    	} else if( _v == m_menu_community ) {
    		// no activity log standalone here
    		Intent i = new Intent( this, CommunityAc.class );        	
    		startActivity( i );    	
    	} else if( _v == m_menu_upgrade ) {    		
    		if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
    			Intent i = new Intent( this, UpgradeALStandalonAc.class );
    			startActivity( i );
    		}
    		else {
		    	Intent i = new Intent( this, UpgradeAc.class );
		    	startActivity( i );
    		}
    	}    	
    }
	
	/**
	 * Keeps the row's title view in the row's tag, so recycled rows skip findViewById.
	 */
	protected static class ViewHolder {
		public TextView 	m_title;
	}	
	
	/**
	 * Adapts the label vector to the list, one li_more row per label, with the position itself as
	 * the item id.
	 */
	class SimAdapter extends BaseAdapter {
		private Vector<String> m_data = null;
		
		SimAdapter( Vector<String> _data ) {
			m_data = _data;
		}
		
		public int getCount() {
			return m_data.size();
		}
	
		public Object getItem( int _position ) {
			return m_data.get( _position );
		}
	
		public long getItemId( int _position ) {
			return _position;
		}
	
		public View getView( int _position, View _convertView, ViewGroup _parent ) {
			ViewHolder holder;
				
			// A null convert view means there is no row to recycle, so one is inflated and given a
			// new holder; otherwise the holder stored in its tag is reused. The title is set in
			// both cases because a recycled row still shows its old label.
			if( _convertView == null ) { 		
				_convertView = m_inflater.inflate( R.layout.li_more, null );			
		            				
				holder = new ViewHolder();
				
				holder.m_title = (TextView)_convertView.findViewById( R.id.li_more_text );	               
				_convertView.setTag( holder );
			} else {					
				holder = (ViewHolder)_convertView.getTag();
			}
			
			holder.m_title.setText( m_data.get( _position ) );
	        
			return _convertView;
		}
	}	
			
}
