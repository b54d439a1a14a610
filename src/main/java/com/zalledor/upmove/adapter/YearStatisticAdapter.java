/*
 * Feeds a list view with one row per yearly fitness summary: the year, distance, tour count,
 * climb, descent and net duration. setData takes the caller's Vector, reverses its order in place
 * and invalidates the list. getView then reads each YearStatistic and its FitnessData to fill a
 * row. It reuses recycled rows whose TextViews are cached in a ViewHolder stored as the view's
 * tag.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.YearStatistic;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.utilities.Util;

import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

public class YearStatisticAdapter extends BaseAdapter {
	/**
	 * Starts empty so getCount is 0 before setData; afterwards it holds the caller's own Vector,
	 * since assignment copies only the reference.
	 */
	private Vector<YearStatistic> m_yearStatsVec = new Vector<YearStatistic>();
	private LayoutInflater m_inflater = null;

	public YearStatisticAdapter(LayoutInflater inflater) {

		m_inflater = inflater;

	}

	public void setData(Vector<YearStatistic> yearStatsVec) {
		m_yearStatsVec = yearStatsVec;
		// Collections.reverse reorders the caller's Vector itself, so the caller sees the reversed
		// order too, and passing the same Vector to setData twice restores the first order.
		Collections.reverse(m_yearStatsVec);
		// Invalidated rather than changed, telling the list that the previous data set is no
		// longer valid.
		notifyDataSetInvalidated();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {

		return m_yearStatsVec.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public YearStatistic getItem(int position) {

		return m_yearStatsVec.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {

		// The id is just the position, so ids do not follow an item across setData calls.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; its holder goes into the tag so
		// later binds skip the findViewById lookups.
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.li_yearstats, null);
			holder = new ViewHolder();
			holder.m_time = (TextView) convertView.findViewById(R.id.li_yearstats_time);
			holder.m_distance = (TextView) convertView.findViewById(R.id.li_yearstats_distance);
			holder.m_starttime = (TextView) convertView.findViewById(R.id.li_yearstats_starttime);
			holder.m_altitudeUp = (TextView) convertView.findViewById(R.id.li_yearstats_altitude_up);
			holder.m_duration = (TextView) convertView.findViewById(R.id.li_yearstats_duration);
			holder.m_altitudeDown = (TextView) convertView.findViewById(R.id.li_yearstats_altitude_down);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		if ((m_yearStatsVec != null) && !m_yearStatsVec.isEmpty()) {

			YearStatistic ys = m_yearStatsVec.get(position);
			FitnessData fd = ys.getFitnessData();

			Date date = new Date(fd.timestamp);
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			NumberFormat nf = NumberFormat.getInstance();

			// At most two decimals in the default locale's number format, with no forced trailing
			// zeros: a length of 12340 shows as 12.34 km and 5000 as 5 km.
			nf.setMaximumFractionDigits(2);

			holder.m_time.setText(Integer.toString(ys.getYear()));
			holder.m_distance.setText(nf.format(fd.length / 1000.0) + " km");

			// Only counts above one take the plural, so 0 and 1 both read as Tour.
			if (ys.getLapCount() > 1) {
				holder.m_starttime.setText(ys.getLapCount() + " Touren");

			} else {
				holder.m_starttime.setText(ys.getLapCount() + " Tour");
			}

			holder.m_altitudeUp.setText(nf.format(fd.elevationUp) + " hm \u21E7");

			// calculate duration hours, minutes and seconds
			String durationSec = Util.formatIntWithLeadingZeros(2, fd.durationNetto % 60);
			String durationMin = Util.formatIntWithLeadingZeros(2, (fd.durationNetto / 60) % 60);
			String durationHour = Integer.toString(((fd.durationNetto / 60) / 60));

			// durationNetto is treated as seconds: for 3725, seconds are 3725 % 60 = 5, minutes
			// (3725 / 60) % 60 = 2 and hours 3725 / 3600 = 1. Seconds and minutes go through the
			// helper with width 2; hours are neither padded nor wrapped.
			holder.m_duration.setText(durationHour + ":" + durationMin + ":" + durationSec + " h");
			holder.m_altitudeDown.setText(nf.format(fd.elevationDown) + " hm \u21E9");
		}

		return convertView;
	}

	/**
	 * Holds the row's six TextViews so one lookup per inflated row serves every later bind.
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
