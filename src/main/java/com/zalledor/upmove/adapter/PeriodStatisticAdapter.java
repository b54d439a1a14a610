/*
 * Feeds a list of per-period statistics, where each PeriodStatistic holds a FitnessData and a lap
 * count. setData installs the vector reversed and records the period type. getView recycles rows
 * through a ViewHolder and builds the period label from that type. It then fills in distance, lap
 * count, climb, descent and net duration.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.PeriodStatistic;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.utilities.Util;

import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

/**
 * adapter fuer die PeriodStatistics ListView
 * 
 * 
 */
public class PeriodStatisticAdapter extends BaseAdapter {

	/**
	 * period type
	 */
	private int m_periodType = 0;

	/**
	 * inhaltsvektor mit den monatsdaten
	 */
	private Vector<PeriodStatistic> m_monthStatsVec = new Vector<PeriodStatistic>();

	/**
	 * inflater
	 */
	private LayoutInflater m_inflater = null;

	/**
	 * These are the period type codes checked in getView; any other value falls through to the
	 * default label format.
	 */
	public static final int WEEK = 3;
	public static final int MONTH = 4;

	/**
	 * default konstruktor
	 */
	public PeriodStatisticAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater;
	}

	/**
	 * schreibt daten in vector
	 */
	public void setData(Vector<PeriodStatistic> _yearStatsVec, int _periodType) {
		// The passed vector itself is reversed in place, so the caller's list changes order as
		// well.
		m_monthStatsVec = _yearStatsVec;
		Collections.reverse(m_monthStatsVec);
		notifyDataSetInvalidated();
		// getView reads this on each call, so rows built after this line use the new label format.
		m_periodType = _periodType;
	}

	/**
	 * liefert anzahl elemente in liste
	 */
	@Override
	public int getCount() {
		return m_monthStatsVec.size();
	}

	/**
	 * liefert elemnt an bestimmter position
	 */
	@Override
	public PeriodStatistic getItem(int _position) {
		return m_monthStatsVec.get(_position);
	}

	/**
	 * liefert item id
	 */
	@Override
	public long getItemId(int _position) {
		return _position;
	}

	/**
	 * liefert view fuer bestimmte position im adapter
	 */
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		ViewHolder holder;
		if (_convertView == null) {
			// Every period type uses the li_yearstats row layout, and the holder caches its six
			// TextViews on the row's tag.
			_convertView = m_inflater.inflate(R.layout.li_yearstats, null);
			holder = new ViewHolder();
			holder.m_time = (TextView) _convertView
					.findViewById(R.id.li_yearstats_time);
			holder.m_distance = (TextView) _convertView
					.findViewById(R.id.li_yearstats_distance);
			holder.m_starttime = (TextView) _convertView
					.findViewById(R.id.li_yearstats_starttime);
			holder.m_altitudeUp = (TextView) _convertView
					.findViewById(R.id.li_yearstats_altitude_up);
			holder.m_duration = (TextView) _convertView
					.findViewById(R.id.li_yearstats_duration);
			holder.m_altitudeDown = (TextView) _convertView
					.findViewById(R.id.li_yearstats_altitude_down);
			_convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) _convertView.getTag();
		}

		// An empty vector leaves the row without fresh text.
		if (m_monthStatsVec != null && !m_monthStatsVec.isEmpty()) {
			final PeriodStatistic ms = m_monthStatsVec.get(_position);
			final FitnessData fd = ms.getFitnessData();
			Date d = new Date(fd.timestamp);

			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);

			// The label is the description plus the year, joined by "." for MONTH and ", " for
			// WEEK, so description D and year Y give D.Y or D, Y.
			switch (m_periodType) {
			case MONTH: {
				holder.m_time.setText(ms.getPeriodDescription() + "."
						+ ms.getYear());
				break;
			}
			case WEEK: {
				holder.m_time.setText(ms.getPeriodDescription() +", "
						+ ms.getYear());
				break;
			}
			// Any other type, including the initial 0, joins them with "|".
			default: {
				holder.m_time.setText(ms.getPeriodDescription() + "|"
						+ ms.getYear());
				break;
			}
			}
			// Metres become kilometres with at most two fraction digits, e.g. 12340 gives 12.34 km
			// in a locale using a dot.
			holder.m_distance.setText(nf.format(fd.length / 1000.0) + " km");
			// Only counts above 1 take the plural, so 0 and 1 both read Tour.
			if (ms.getLapCount() > 1) {
				holder.m_starttime.setText(ms.getLapCount() + " Touren");
			} else {
				holder.m_starttime.setText(ms.getLapCount() + " Tour");
			}
			holder.m_altitudeUp.setText(nf.format(fd.elevationUp) + " hm "
					+ ((char) 8679));

			/*
			 * Tour-Dauer als h:mm:ss
			 */			

			final String durationSec = Util.formatIntWithLeadingZeros(2,
					fd.durationNetto % 60);
			// For 7384 seconds: 7384 % 60 = 4, then 7384 / 60 = 123 and 123 % 60 = 3, so minutes 3
			// and seconds 4 fill the mm and ss parts.
			final String durationMin = Util.formatIntWithLeadingZeros(2,
					fd.durationNetto / 60 % 60);
			// Hours are 7384 / 3600 = 2 here and are never wrapped at 24, so long periods show
			// totals such as 30:00:00 h for 108000 seconds.
			final String durationHour = Integer.toString(fd.durationNetto / 60
					/ 60);

			holder.m_duration.setText(durationHour + ":" + durationMin + ":"
					+ durationSec + " h");
			// Descent follows the same pattern as the climb line, with its own trailing symbol
			// character.
			holder.m_altitudeDown.setText(nf.format(fd.elevationDown)
					+ " hm " + ((char) 8681));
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
