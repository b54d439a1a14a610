/*
 * Feeds an Android list with tour rows, reusing the message row layout with its rating block
 * hidden and caching child views in a ViewHolder tag. Each row shows the tour name, a
 * postal-code-and-city line and a thumbnail cropped to fill, with a placeholder when no thumbnail
 * URL exists. setData replaces the array, turning null into an empty one, and notifies the list to
 * redraw.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class OnToursAdapter extends BaseAdapter
{
	// static types
	protected static class ViewHolder
	{
		public TextView m_title_txt;

		public TextView m_location_txt;

		public ImageView m_thumb_imgvw;

		public LinearLayout m_rating_layout;
	}

	// members
	private OnTour[] m_items = null;

	private LayoutInflater m_inflater = null;

	public OnToursAdapter(OnTour[] _items, LayoutInflater _inflater)
	{
		m_inflater = _inflater;

		m_items = _items == null ? new OnTour[0] : _items;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		return m_items.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public OnTour getItem(int _position)
	{
		OnTour result = null;

		// Positions at or past the end give null, and getView reads the result without a check, so
		// it depends on positions staying below getCount.
		if (_position < m_items.length)
		{
			result = m_items[_position];
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int _position)
	{
		// Ids equal positions, so they follow the array order rather than the tour.
		return _position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent)
	{
		ViewHolder holder = null;
		View view = _convertView;

		// New rows are inflated once and their child views kept in the holder; recycled rows reuse
		// that holder from the tag.
		if (_convertView == null)
		{
			view = m_inflater.inflate(R.layout.li_community_message, null);

			holder = new ViewHolder();
			holder.m_title_txt = (TextView) view.findViewById(R.id.li_comm_title);
			holder.m_location_txt = (TextView) view.findViewById(R.id.li_comm_message);
			holder.m_thumb_imgvw = (ImageView) view.findViewById(R.id.li_comm_avatar);
			holder.m_rating_layout = (LinearLayout) view.findViewById(R.id.rating_lay_ref);
			holder.m_rating_layout.setVisibility(View.GONE);

			view.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// get the tour
		OnTour item = getItem(_position);

		String title = item.getName();
		title = title == null ? "" : title;
		holder.m_title_txt.setText(title);

		POILocation pl = item.getLocation();
		String cityPostalCode = "";
		// With postal code P and city C the line reads "P C"; with only C it reads "C", with only
		// P it reads "P " with a trailing space, and with no location it is empty.
		if (pl != null)
		{
			if (pl.getPostalCode() != null)
			{
				cityPostalCode += pl.getPostalCode() + " ";
			}
			if (pl.getCity() != null)
			{
				cityPostalCode += pl.getCity();
			}
		}
		holder.m_location_txt.setText(cityPostalCode);

		// A recycled row must always get an image here, or it would keep the previous tour's
		// thumbnail.
		if (item.getThumbnailUrl() != null)
		{
			UpmoveApiGateway.getInstance().downloadImage(item.getThumbnailUrl(), holder.m_thumb_imgvw,
					R.drawable.ic_missing, ScaleType.CENTER_CROP);
		}
		else
		{
			holder.m_thumb_imgvw.setImageResource(R.drawable.ic_missing);
		}

		return view;
	}

	/**
	 * Null becomes an empty array, so the list then shows no rows.
	 */
	public void setData(OnTour[] _items)
	{
		m_items = _items == null ? new OnTour[0] : _items;

		notifyDataSetChanged();
	}
}
