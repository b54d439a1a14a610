package com.zalledor.upmove.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;

import java.util.Vector;

public class TracksSectionAdapter extends AmazingAdapter {

	//  Own Member Variables
	private static final int DISTANCE_10K = 10000;
	private static final int DISTANCE_20K = 20000; 
	private static final int DISTANCE_50K = 50000;

	private Vector<Track> m_0kTracks = new Vector<Track>();
	private Vector<Track> m_10kTracks = new Vector<Track>();
	private Vector<Track> m_20kTracks = new Vector<Track>();
	private Vector<Track> m_50kTracks = new Vector<Track>();	

	// List sizes
	private int m_0ksize = 0;
	private int m_10ksize = 0;
	private int m_20ksize = 0;
	private int m_50ksize = 0;

	/**	 list data. */
	private Vector<Track> m_listData = null;
	/** inflater. */
	private LayoutInflater m_inflater = null;
	/** context. */
	private Context m_context = null;

	/**
	 * Instantiates a new tracks adapter.
	 *
	 * @param _context the _context
	 * @param _inflater the _inflater
	 * @param _track the _track
	 */
	public TracksSectionAdapter(Context _context, LayoutInflater _inflater, Vector<Track> _track) {
		// Store context
		m_context = _context;
		// Initialize member variables
		m_inflater = _inflater;
		setVector(_track);
	}

	/**
	 * Sets the data.
	 *
	 * @param _track the new data
	 */
	public void setData(Vector<Track> _track) {
		setVector(_track);
		notifyDataSetChanged();
	}

	/**
	 * Resets the cached data.
	 */
	public void resetCachedData() {
		// Clears the buckets in place. setVector refills them and recomputes the sizes, and
		// getItem and getAmazingView index by those sizes.
		m_0kTracks.removeAllElements();		
		m_10kTracks.removeAllElements();		
		m_20kTracks.removeAllElements();		
		m_50kTracks.removeAllElements();		
		// Remove also the caches sizes
		m_0ksize = 0;
		m_10ksize = 0;
		m_20ksize = 0;
		m_50ksize = 0;
	}

	/**
	 * Sets the data.
	 *
	 * @param _track the new data
	 */
	private void setVector(Vector<Track> _track){
		// Vector sorted by distance to current position
		m_listData = _track == null ? new Vector<Track>() : _track;
		// Reset all cached values
		resetCachedData();
		// Loop only once over all items and fill the corresponding vector for a given range
		for (Track track :  m_listData){
			// Track object should never be null so I leave this sanity checks out
			if (track.getDistanceToCurrentPosition() > DISTANCE_50K){
				m_50kTracks.add(track);
			} else if (track.getDistanceToCurrentPosition() > DISTANCE_20K) { 
				m_20kTracks.add(track);
			} else if (track.getDistanceToCurrentPosition() > DISTANCE_10K) { 
				m_10kTracks.add(track);
			} else { 
				// All smaller than 10 km go into this bucket
				m_0kTracks.add(track);
			} 
		}
		// List sizes
		m_0ksize = m_0kTracks.size();
		m_10ksize = m_10kTracks.size();
		m_20ksize = m_20kTracks.size();
		m_50ksize = m_50kTracks.size();
	}

	@Override
	public int getCount() {
		return m_listData.size();
	}

	@Override
	public Track getItem(int _position) {
		// Initialise with dummy value
		Track track = null;
		// Check all indices
		if (_position < m_0ksize) {
			track = m_0kTracks.get(_position); 
		} else if(_position < m_0ksize + m_10ksize) {
			track = m_10kTracks.get(_position - m_0ksize); 
		} else if(_position < m_0ksize + m_10ksize + m_20ksize) {
			track = m_20kTracks.get(_position - m_0ksize - m_10ksize); 
		} else if(_position < m_0ksize + m_10ksize + m_20ksize + m_50ksize) {
			track = m_50kTracks.get(_position - m_0ksize - m_10ksize - m_20ksize); 
		} else {
			// Out-of-range positions are logged and return null.
			Log.e(TAG, "position out of track size bounds");
		}
		return track; 
	}

	@Override
	public long getItemId(int _position) {
		// Initialise with dummy value
		Integer id = 0;
		// Check all indices
		if (_position < m_0ksize) {
			id = m_0kTracks.get(_position).getId();
		} else if(_position < m_0ksize + m_10ksize) {
			id = m_10kTracks.get(_position - m_0ksize).getId();
		} else if(_position < m_0ksize + m_10ksize + m_20ksize) {
			id = m_20kTracks.get(_position - m_0ksize - m_10ksize).getId();
		} else if(_position < m_0ksize + m_10ksize + m_20ksize + m_50ksize) {
			id = m_50kTracks.get(_position - m_0ksize - m_10ksize - m_20ksize).getId();
		} else {
			// Out-of-range positions are logged and return id 0.
			Log.e(TAG, "position out of track size bounds");
		}
		// A track without an id gets id 0.
		return id != null ? id : 0;
	}

	/**
	 * Round.
	 *
	 * @param Rval the r val
	 * @param Rpl the rpl
	 * @return the float
	 */
	public float Round(float Rval, int Rpl) {
		float p = (float) Math.pow(10, Rpl);
		Rval = Rval * p;
		float tmp = Math.round(Rval);
		return tmp / p;
	}

	/**
	 * The Class ViewHolder.
	 */
	protected static class ViewHolder {
		/** Image of the track. */
		public ImageView m_image;
		/** The basic information as name. */
		public TextView m_basicInfo;
		/** The extended info as distance, duration and elevation. */
		public TextView m_extendedInfo;
	}


	@Override
	public int getPositionForSection(int _section) {
		// Initialise with dummy value
		int position = 0;
		// Check all indices
		if (_section == 0) {
			position = 0;
		} else if (_section == 1) {
			// Each section starts at the sum of the sizes of the buckets before it. Sections
			// outside 0 to 3 return 0.
			position = m_0ksize;
		} else if (_section == 2) {
			position = m_0ksize + m_10ksize;
		} else if (_section == 3) {
			position = m_0ksize + m_10ksize + m_20ksize;
		}
		return position;		
	}

	@Override
	public int getSectionForPosition(int _position) {
		int section = 0;
		// Reads the row as getItem orders it (by bucket). The thresholds here must stay identical
		// to those in setVector.
		if (getItem(_position).getDistanceToCurrentPosition() > DISTANCE_50K){
			section = 3;
		} else if (getItem(_position).getDistanceToCurrentPosition() > DISTANCE_20K) { 
			section = 2;
		} else if (getItem(_position).getDistanceToCurrentPosition() > DISTANCE_10K) { 
			section = 1;
		} else { 
			// All smaller than 10 km go into this bucket
			section = 0;
		}
		return section;
	}

	@Override
	public String[] getSections() {
		// Be aware to synchronise this list with the indexed if statements
		// in getSectionForPosition
		String res[] = {"0 - 10km", "10 - 20km", "20 - 50km", "50 - ::km"};
		return(res);
	}

	@Override
	protected void onNextPageRequested(final int page) {
	}

	@Override
	public View getAmazingView(final int _position, View _convertView, ViewGroup _parent) {
		// Initialise vector empty reference
		Track track = new Track();
		// Check all indices
		if (_position < m_0ksize) {
			track = m_0kTracks.get(_position); 
		} else if(_position < m_0ksize + m_10ksize) {
			track = m_10kTracks.get(_position - m_0ksize); 
		} else if(_position < m_0ksize + m_10ksize + m_20ksize) {
			track = m_20kTracks.get(_position - m_0ksize - m_10ksize); 
		} else if(_position < m_0ksize + m_10ksize + m_20ksize + m_50ksize) {
			track = m_50kTracks.get(_position - m_0ksize - m_10ksize - m_20ksize); 
		} else {
			// An out-of-range position is logged, and the row is bound from a freshly constructed
			// Track.
			Log.e(TAG, "position out of track size bounds");
		}
		// Define helper variables
		View v = _convertView;
		ViewHolder holder;

		if (v == null) {
			v = m_inflater.inflate(R.layout.li_track_sectioned, null);
			holder = new ViewHolder();

			holder.m_image = (ImageView) v.findViewById(R.id.li_tracksec_img);
			holder.m_basicInfo = (TextView) v.findViewById(R.id.li_tracksec_basic_info);
			holder.m_extendedInfo = (TextView) v.findViewById(R.id.li_tracksec_extended_info);
			v.setTag(holder);
		} 
		else {
			holder = (ViewHolder) v.getTag();
		}
		// Initialise nicely the length value
		// For 120000 this will give 120. For 12345 this leads to 12.3 
		final float length = Util.round((float)track.getLength()/1000, 1);
		// Set image
		holder.m_image.setImageResource(R.drawable.ic_missing);
		// The placeholder set just above replaces a recycled row's previous image until the
		// download finishes.
		if (track.getThumbnailUrl() != null) {
			UpmoveApiGateway.getInstance().downloadImage(
					track.getThumbnailUrl(), holder.m_image, R.drawable.ic_missing, null);
		} 
		// Set values
		holder.m_basicInfo.setText(track.getName());
		// getDuration and getLength are unboxed here without a null check, so both must be set.
		// Duration is taken as whole minutes and minutes are padded: 125 gives "2:05 h:m".
		final int hours = (track.getDuration() / 60);
		final int minutes =(track.getDuration() % 60);
		holder.m_extendedInfo.setText(length + " km | " + track.getElevationDifference() + " hm | " + hours + ":" + Util.formatIntWithLeadingZeros(2, minutes) + " h:m");

		return v;
	}

	@Override
	protected void bindSectionHeader(View _view, int _position, boolean displaySectionHeader) {
		 if (displaySectionHeader) {
			 // Set view visible
			 _view.findViewById(R.id.li_track_sectioned_header).setVisibility(View.VISIBLE);
			 // Convert view to text view
			 TextView lSectionTitle = (TextView) _view.findViewById(R.id.li_track_sectioned_header);
			 // The header text comes from the section of this position.
			 lSectionTitle.setText(getSections()[getSectionForPosition(_position)]);
		 } else {
			 // Set view gone
			 _view.findViewById(R.id.li_track_sectioned_header).setVisibility(View.GONE);
		 }
	}

	@Override
	public void configurePinnedHeader(View header, final int position, final int alpha) {
		 // Convert view to text view
		 TextView lSectionHeader = (TextView) header;
		 lSectionHeader.setText("test header"+position);
		 // alpha is shifted into the top byte of the ARGB colour, so it must be 0 to 255. Alpha
		 // 255 gives background 0xFFBBFFBB and opaque black text.
		 lSectionHeader.setBackgroundColor(alpha << 24 | (0xbbffbb));
		 lSectionHeader.setTextColor(alpha << 24);
	}
}
