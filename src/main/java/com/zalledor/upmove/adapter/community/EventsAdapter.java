/*
 * Shows events in the community message row layout: the name as title, a start and end date line,
 * and a thumbnail. The layout's rating area is hidden. The two date labels are read from resources
 * once, when the adapter is built, and one date format instance is shared by every bind. A null
 * array from the constructor or setData becomes an empty one. Thumbnails load through the shared
 * UpmoveApiGateway, cropped to fill the view.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventsAdapter extends BaseAdapter {

	private Event[] m_items = null;
	private LayoutInflater m_inflater = null;
	/**
	 * Day, month and two-digit year separated by dots.
	 */
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("dd.MM.yy");
	private String m_startLabel = "";
	private String m_endLabel = "";

	public EventsAdapter(Event[] items, LayoutInflater inflater) {
		m_inflater = inflater;
		// The labels come from the inflater's context, so the inflater must be set before these
		// lookups.
		m_startLabel = m_inflater.getContext().getResources().getString(R.string.start_label);
		m_endLabel = m_inflater.getContext().getResources().getString(R.string.end_label);
		m_items = (items == null) ? new Event[0] : items;

	}

	public void setData(Event[] events) {
		m_items = (events == null) ? new Event[0] : events;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_items.length;
	}

	@Override
	public Event getItem(int position) {
		return (position < m_items.length) ? m_items[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.li_community_message, null);
			holder = new ViewHolder();
			holder.m_title_txt = (TextView) convertView.findViewById(R.id.li_comm_title);
			holder.m_info_txt = (TextView) convertView.findViewById(R.id.li_comm_message);
			holder.m_event_imgvw = (ImageView) convertView.findViewById(R.id.li_comm_avatar);
			holder.m_rating_layout = (LinearLayout) convertView.findViewById(R.id.rating_lay_ref);
			// Hidden once at inflation; recycled rows come back from this adapter, so the rating
			// area stays hidden on every later bind.
			holder.m_rating_layout.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Event item = getItem(position);
		
		String title =  item.getName();
		if(title == null){
			title = "";
		}
		holder.m_title_txt.setText(title);
		
		// With both dates the line reads start label, date, a bar, end label, date. With only a
		// start date the trailing " | " remains, with only an end date just the end part shows,
		// and with neither the line is empty.
		StringBuilder infoBuilder = new StringBuilder("");
		Date date =  item.getDateStart();
		if(date != null){
			String dateStr = m_dateFormat.format(date);
			if(dateStr != null){
				infoBuilder.append(m_startLabel).append(" ").append(dateStr).append(" | ");
			}
		}
		date =  item.getDateEnd();
		if(date != null){
			String dateStr = m_dateFormat.format(date);
			if(dateStr != null){
				infoBuilder.append(m_endLabel).append(" ").append(dateStr);
			}
		}
		// Without a thumbnail URL the image is reset to the missing drawable, so a recycled row
		// does not show another event's picture.
		if(item.getThumbnailUrl() != null){
			UpmoveApiGateway.getInstance().downloadImage(item.getThumbnailUrl(), holder.m_event_imgvw,
					R.drawable.ic_missing, ImageView.ScaleType.CENTER_CROP);
		}else{
			holder.m_event_imgvw.setImageResource(R.drawable.ic_missing);
		}
		
		holder.m_info_txt.setText(infoBuilder.toString());

		return convertView;
	}

	/**
	 * m_rating_layout is kept only to hide it at inflation time.
	 */
	protected static class ViewHolder {
		public ImageView m_event_imgvw;
		public TextView m_title_txt;
		public TextView m_info_txt;
		public LinearLayout m_rating_layout;

	}
}
