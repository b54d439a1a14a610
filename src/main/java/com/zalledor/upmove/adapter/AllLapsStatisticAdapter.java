/*
 * Fills the rows of a lap statistics list from a vector of FitnessData, shown in the reverse of
 * the order the caller passed. setData swaps in the data and invalidates the list. getView then
 * inflates or recycles a row, caches its six TextViews in a ViewHolder, and turns the entry's
 * timestamp, distance, climb, descent and net duration into text.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.utilities.Util;

import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

/**
 * adapter fuer (all) laps statistics ListView 
 * 
 * 
 */
public class AllLapsStatisticAdapter extends BaseAdapter {
	
	/**
	 * inhaltsvektor der statistics
	 */
	private Vector<FitnessData>				m_fitnessDataVector					= new Vector<FitnessData>();	
	
	/**
	 * inflater
	 */
	private LayoutInflater 			m_inflater 							= null;	
	
	/**
	 * default konstruktor
	 */
	public AllLapsStatisticAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater; 		
	}
	
	/**
	 * schreibt daten in vector
	 */
	public void setData(Vector<FitnessData> _fitnessDataVector) {		
		// The caller's vector is kept, not copied, and Collections.reverse flips it in place, so
		// the caller sees the reversed order too, and passing the same vector twice restores its
		// first order.
		m_fitnessDataVector = _fitnessDataVector;
		Collections.reverse(m_fitnessDataVector);
		notifyDataSetInvalidated();
	}			

	/**
	 * liefert anzahl elemente in liste
	 */
	@Override
	public int getCount() {		
		return m_fitnessDataVector.size();
	}

	/**
	 * liefert elemnt an bestimmter position
	 */
	@Override
	public FitnessData getItem(int _position) {
		return m_fitnessDataVector.get(_position);
	}

	/**
	 * liefert item id
	 */
	@Override
	public long getItemId(int _position) {
		// Ids are positions, so an id no longer names the same entry after setData reorders the
		// list.
		return _position;
	}

	/**
	 * liefert view fuer bestimmte position im adapter
	 */
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		ViewHolder holder;
		if (_convertView == null) {
			// The row is inflated without a parent, and the ViewHolder is stored as its tag so
			// recycled rows skip the findViewById lookups.
			_convertView = m_inflater.inflate(R.layout.li_daystats, null);
			holder = new ViewHolder();
			holder.m_time 				= (TextView) _convertView.findViewById(R.id.li_daystats_time);
			holder.m_distance			= (TextView) _convertView.findViewById(R.id.li_daystats_distance);
			holder.m_starttime			= (TextView) _convertView.findViewById(R.id.li_daystats_starttime);
			holder.m_altitudeUp		= (TextView) _convertView.findViewById(R.id.li_daystats_altitude_up);
			holder.m_duration			= (TextView) _convertView.findViewById(R.id.li_daystats_duration);
			holder.m_altitudeDown	= (TextView) _convertView.findViewById(R.id.li_daystats_altitude_down);
			_convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) _convertView.getTag();
		}	
		
		// With no data the row is returned as inflated or recycled, without new text.
		if(m_fitnessDataVector != null && !m_fitnessDataVector.isEmpty()) {
			FitnessData fd = m_fitnessDataVector.get(_position);
			Date d = new Date(fd.timestamp);
			
			SimpleDateFormat sdfDay 	= new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat sdfTime 	= new SimpleDateFormat("HH:mm");
			NumberFormat 	 nf 		= NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);		
			
			holder.m_time.setText(sdfDay.format(d));	
			// Length is divided by 1000 and shown with at most two fraction digits in the default
			// locale, e.g. 5250 gives 5.25 km (or 5,25 km).
			holder.m_distance.setText( "" + nf.format(fd.length / 1000.0 ) + " km"); 			
			holder.m_starttime.setText( sdfTime.format(d)); 
			holder.m_altitudeUp.setText(nf.format(fd.elevationUp) + " hm " + ((char) 8679)); 			
			
			// For 3725: seconds are 3725 % 60 = 5, minutes are 3725 / 60 = 62 and 62 % 60 = 2, and
			// hours are 1, so the text reads 1:02:05 h, with seconds and minutes passed at width
			// 2.
			String durationSec 		= Util.formatIntWithLeadingZeros(2, fd.durationNetto % 60);
			String durationMin 		= Util.formatIntWithLeadingZeros(2, fd.durationNetto / 60 % 60);
			// Hours are not wrapped at 24, so 90000 seconds shows as 25:00:00 h.
			String durationHour		= Integer.toString(fd.durationNetto / 60 / 60);			
			
			holder.m_duration.setText(durationHour + ":" + durationMin + ":" + durationSec + " h"); 
			holder.m_altitudeDown.setText(nf.format(fd.elevationDown) + " hm " + ((char) 8681)); 	
		}		
		
		return _convertView;
	}	
	
	/**
	 * View Holder Klasse zur beschleunigung der ListView
	 */
	protected static class ViewHolder {
	    public TextView m_time;
	    public TextView m_distance;
	    public TextView m_starttime;
	    public TextView m_altitudeUp;
	    public TextView m_duration;
	    public TextView m_altitudeDown;
	}
}
