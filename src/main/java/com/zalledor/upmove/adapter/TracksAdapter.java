package com.zalledor.upmove.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;

import java.util.Vector;

/** The Class TracksAdapter. */
public class TracksAdapter extends BaseAdapter 
{

	//  Own Member Variables
	/** The m_list data. */
	private Vector<Track> m_listData = null;

	/** The m_inflater. */
	// Member variables
	private LayoutInflater m_inflater = null;

	private Context m_context = null;
	/**
	 * Instantiates a new tracks adapter.
	 *
	 * @param _context the _context
	 * @param _inflater the _inflater
	 * @param _track the _track
	 */
	public TracksAdapter(Context _context, LayoutInflater _inflater, Vector<Track> _track)
	{
		// Store context
		m_context = _context;
		// Initialize member variables
		m_inflater = _inflater;
		// A null list is replaced by an empty one, so getCount and getView never dereference null.
		m_listData = _track==null ? new Vector<Track>():_track;
	}

	/**
	 * Sets the data.
	 *
	 * @param _track the new data
	 */
	public void setData(Vector<Track> _track) 
	{
		m_listData = _track==null ? new Vector<Track>():_track;
		this.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() 
	{
		return m_listData.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Track getItem(int _position)
	{
		return m_listData.get(_position); 
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int _position) 
	{
        // A track without an id gets id 0.
        Integer id = m_listData.get(_position).getId();
        return id != null ? id : 0;
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) 
	{
		// Define helper variables
		Track track = m_listData.get(_position);
		View v = _convertView;
		ViewHolder holder;

		if (v == null) 
		{
			v = m_inflater.inflate(R.layout.li_track, null);
			holder = new ViewHolder();

			holder.m_image = (ImageView) v.findViewById(R.id.li_track_img);
			holder.m_basicInfo = (TextView) v.findViewById(R.id.li_track_basic_info);
			holder.m_extendedInfo = (TextView) v.findViewById(R.id.li_track_extended_info);

			v.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) v.getTag();
		}
		// Initialise nicely the length value
		// For 120000 this will give 120. For 12345 this leads to 12.3 
		int lengthInt = track.getLength() != null ? (int)track.getLength(): 0;
		// A missing length stays 0.0 rather than being rounded.
		float lengthTmp  = 0.0F;
		if (track.getLength() != null){
			lengthTmp = Util.round((float)lengthInt/1000, 1);
		}
		final float length = lengthTmp;
		// Set image
		holder.m_image.setImageResource(R.drawable.ic_missing);
		// Tracks with a negative id may carry a local image URI instead of a web URL
		if (track.getId() != null && track.getId() < 0 && track.getThumbnailUrl() != null) {
			// The substring "http:" or "https:" selects a download. Any other thumbnail string is
			// parsed as a local URI and read through the media store.
			if (track.getThumbnailUrl().contains("http:") || track.getThumbnailUrl().contains("https:")){
				UpmoveApiGateway.getInstance().downloadImage(
						track.getThumbnailUrl(), holder.m_image, R.drawable.ic_missing, null);
			} else {
				Bitmap yourSelectedImage = loadBitmapFromMediaStore(Uri.parse(track.getThumbnailUrl()));		
				holder.m_image.setImageBitmap(yourSelectedImage);
			}
		} else if (track.getThumbnailUrl() != null) {
			UpmoveApiGateway.getInstance().downloadImage(
					track.getThumbnailUrl(), holder.m_image, R.drawable.ic_missing, null);
		} 
		// Set values
		if (track.getName() != null){
			holder.m_basicInfo.setText(track.getName());
		} else {
			// Cleared explicitly so a recycled row does not keep the previous track's name.
			holder.m_basicInfo.setText("");
		}
		if (track.getDuration() != null){
			// Duration is split as whole minutes and minutes are padded: 125 gives "2:05 h:m".
			final int hours = (track.getDuration() / 60);
			final int minutes =(track.getDuration() % 60);
			holder.m_extendedInfo.setText((length) + " km | " + track.getElevationDifference() + " hm | " + hours + ":" + Util.formatIntWithLeadingZeros(2, minutes) + " h:m");
		} else {
			holder.m_extendedInfo.setText("");
		}
		return v;
	}

	/**
	 * Round.
	 *
	 * @param Rval the r val
	 * @param Rpl the rpl
	 * @return the float
	 */
	public float Round(float Rval, int Rpl) 
	{
		float p = (float) Math.pow(10, Rpl);
		Rval = Rval * p;
		float tmp = Math.round(Rval);
		return tmp / p;
	}

	/**
	 * The Class ViewHolder.
	 */
	protected static class ViewHolder 
	{
		/** The m_image. */
		public ImageView m_image;

		/** The m_basic info. */
		public TextView m_basicInfo;
		
		/** The m_extended info. */
		public TextView m_extendedInfo;
	}

	/**
	 * Loads a bitmap from a given URI.
	 *
	 * @param _selectedImage the selected image
	 * @return the bitmap
	 */
	private Bitmap loadBitmapFromMediaStore(Uri _selectedImage) {
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = m_context.getContentResolver().query(_selectedImage, filePathColumn, null, null, null);
		String picturePath = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		// Falls back to the URI's own path when the query returns no cursor or no row.
		if (picturePath == null) {
			picturePath = _selectedImage.getPath();
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inSampleSize 4 decodes at a quarter of the width and height, one sixteenth of the
		// pixels. decodeFile returns null if the path cannot be decoded, which leaves the image
		// view empty.
		opt.inSampleSize = 4;
		return BitmapFactory.decodeFile(picturePath, opt);
	}
}
