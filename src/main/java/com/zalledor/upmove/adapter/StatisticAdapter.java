/*
 * Feeds a list with a fixed 14 rows, each showing one fitness measure twice: the value from the
 * last-lap FitnessData in the day column and the value from the today FitnessData in the total
 * column. The two objects come from the constructor or from setData, and setData makes the list
 * redraw. getView reuses recycled rows through a ViewHolder kept in each view's tag. It then picks
 * the measure by row position and formats it with a NumberFormat created anew on each call.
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

import java.text.NumberFormat;

/** The Class StatisticAdapter. */
public class StatisticAdapter extends BaseAdapter 
{

	//  Own Member Variables
	/** The m_fitness last lap. */
	private FitnessData m_fitnessLastLap = null;
	/** The m_fitness today. */
	private FitnessData m_fitnessToday = null;

	/** The m_inflater. */
	// Member variables
	private LayoutInflater m_inflater = null;

	/**
	 * Instantiates a new statistic adapter.
	 *
	 * @param _inflater the _inflater
	 * @param _fitnessLastLap the _fitness last lap
	 * @param _fitnessToday the _fitness today
	 */
	public StatisticAdapter(LayoutInflater _inflater, FitnessData _fitnessLastLap, FitnessData _fitnessToday)
	{
		// Initialize member variables
		m_inflater = _inflater;
		m_fitnessLastLap = _fitnessLastLap;
		m_fitnessToday = _fitnessToday;
	}

	 /**
 	 * Sets the data.
 	 *
 	 * @param _fdLastLap the _fd last lap
 	 * @param _fdToday the _fd today
 	 */
 	public void setData(FitnessData _fdLastLap, FitnessData _fdToday) 
	 {
		 // Both references are stored as given, so a null for either one makes getView skip all
		 // row texts until data for both arrives.
		 m_fitnessLastLap = _fdLastLap;
		 m_fitnessToday = _fdToday;
		 // The rows change; the count stays 14.
		 this.notifyDataSetChanged();
	 }

	 /* (non-Javadoc)
 	 * @see android.widget.Adapter#getCount()
 	 */
 	@Override
	 public int getCount() 
	 {
		 // 13 + 1
		 return 14;
	 }

	 /* (non-Javadoc)
 	 * @see android.widget.Adapter#getItem(int)
 	 */
 	@Override
	 public Object getItem(int _position) 
	 {
		 // Return null;
		 return null;
	 }

	 /* (non-Javadoc)
 	 * @see android.widget.Adapter#getItemId(int)
 	 */
 	@Override
	 public long getItemId(int _position) 
	 {
		 // Return current position in list
		 return _position;
	 }

	 /* (non-Javadoc)
 	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
 	 */
 	@Override
	 public View getView(int _position, View _convertView, ViewGroup _parent) 
	 {
		 // Define helper variables
		 View v = _convertView;
		 // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
		 // when a row is first inflated.
		 ViewHolder holder;

		 if (v == null) 
		 {
			 v = m_inflater.inflate(R.layout.li_stats, null);
			 holder = new ViewHolder();

			 holder.m_title = (TextView) v.findViewById(R.id.li_stats_title);
			 holder.m_valueDay = (TextView) v.findViewById(R.id.li_stats_day_value);
			 holder.m_valueTotal = (TextView) v.findViewById(R.id.li_stats_total_value);

			 // The else branch reads the holder back from this tag; without it the holder would be
			 // null and the first setText would throw.
			 v.setTag(holder);
		 } 
		 else 
		 {
			 holder = (ViewHolder) v.getTag();
		 }

		 // Get number format
		 NumberFormat nf = NumberFormat.getInstance();

		 // With either object null the switch is skipped, so a recycled row keeps the texts of
		 // whatever row it showed before.
		 if (m_fitnessLastLap != null && m_fitnessToday != null)
		 {
			 // Positions 0 to 13 match getCount; any other position matches no case and leaves the
			 // row texts unchanged.
			 switch (_position)
			 {
				 // Kilometer
				 case 0:
					 // Set max fraction digits
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("Kilometer");

					 // Split in km
					 double distance = m_fitnessLastLap.length / 1000.0;
					 // Length is divided by 1000: 12345 gives 12.345, shown with one fraction
					 // digit as 12.3 km (12,3 in a locale using a decimal comma).
					 double distanceToday = m_fitnessToday.length / 1000.0;

					 holder.m_valueDay.setText(nf.format(distance) + " km");
					 holder.m_valueTotal.setText(nf.format(distanceToday) + " km");
					 break;

				 // Time Netto
				 case 1:
					 holder.m_title.setText("Zeit netto");
					 // Seconds
					 String duration_sec = Util.formatIntWithLeadingZeros(2, m_fitnessLastLap.durationNetto % 60);
					 // durationNetto is split as seconds. For 3725, the seconds are 3725 % 60 =
					 // 25, the minutes are (3725 / 60) % 60 = 2, padded to 02, and the hours are
					 // 62 / 60 = 1, shown as 1:02:25 h.
					 String duration_min = Util.formatIntWithLeadingZeros(2, (m_fitnessLastLap.durationNetto / 60) % 60);
					 // Hours are neither padded nor wrapped, so 90000 seconds shows as 25:00:00 h.
					 String duration_hour = Integer.toString((m_fitnessLastLap.durationNetto / 60) / 60);

					 holder.m_valueDay.setText(duration_hour + ":" + duration_min + ":" + duration_sec + " h");

					 // Seconds
					 duration_sec = Util.formatIntWithLeadingZeros(2, m_fitnessToday.durationNetto % 60);
					 // The same string variables are reused for the today value once the day text
					 // has been set.
					 duration_min = Util.formatIntWithLeadingZeros(2, (m_fitnessToday.durationNetto / 60) % 60);
					 duration_hour = Integer.toString((m_fitnessToday.durationNetto / 60) / 60);

					 holder.m_valueTotal.setText(duration_hour + ":" + duration_min + ":" + duration_sec + " h");
					 break;

				 // Time Brutto
				 case 2:
					 holder.m_title.setText("Zeit brutto");
					 // Seconds
					 String durationB_sec = Util.formatIntWithLeadingZeros(2, m_fitnessLastLap.durationBrutto % 60);
					 // Brutto time uses the same split into hours, padded minutes and padded
					 // seconds as the netto row.
					 String durationB_min = Util.formatIntWithLeadingZeros(2, (m_fitnessLastLap.durationBrutto / 60) % 60);
					 String durationB_hour = Integer.toString((m_fitnessLastLap.durationBrutto / 60) / 60);

					 holder.m_valueDay.setText(durationB_hour + ":" + durationB_min + ":" + durationB_sec + " h");

					 // Seconds
					 durationB_sec = Util.formatIntWithLeadingZeros(2, m_fitnessToday.durationBrutto % 60);
					 durationB_min = Util.formatIntWithLeadingZeros(2, (m_fitnessToday.durationBrutto / 60) % 60);
					 durationB_hour = Integer.toString((m_fitnessToday.durationBrutto / 60) / 60);

					 holder.m_valueTotal.setText(durationB_hour + ":" + durationB_min + ":" + durationB_sec + " h");
					 break;

				 // HM up
				 case 3:
					 // Because the formatter is new on each call, each case sets its own fraction
					 // digits; elevations show none, so 123.6 becomes 124.
					 nf.setMaximumFractionDigits(0);
					 holder.m_title.setText("HM \u21E7");
					 // The default locale's grouping applies here, so 1234 may show as 1,234 hm or
					 // 1.234 hm.
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.elevationUp) + " hm");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.elevationUp) + " hm");
					 break;

				 // HM down
				 case 4:
					 nf.setMaximumFractionDigits(0);
					 holder.m_title.setText("HM \u21E9");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.elevationDown) + " hm");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.elevationDown) + " hm");
					 break;

				 // HM max.
				 case 5:
					 nf.setMaximumFractionDigits(0);
					 holder.m_title.setText("HM max.");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.elevationMax) + " hm");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.elevationMax) + " hm");
					 break;

				 // HM min.
				 case 6:
					 nf.setMaximumFractionDigits(0);
					 holder.m_title.setText("HM min.");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.elevationMin) + " hm");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.elevationMin) + " hm");
					 break;

				 // km/h average
				 case 7:
					 nf.setMaximumFractionDigits(1);
					 // Speeds keep one fraction digit, so 23.46 shows as 23.5 km/h.
					 holder.m_title.setText("km/h \u00D8");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.speedAvg) + " km/h");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.speedAvg) + " km/h");
					 break;

				 // km/h max.
				 case 8:
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("km/h max.");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.speedMax) + " km/h");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.speedMax) + " km/h");
					 break;

				 // km/h min.
				 case 9:
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("km/h min.");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.speedMin) + " km/h");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.speedMin) + " km/h");
					 break;

				 // % up average
				 case 10:
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("% \u21E7 \u00D8");
					 // The percent rows append an empty string, so the value shows without a unit
					 // sign.
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.upAvg) + "");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.upAvg) + "");
					 break;

				 // % down average
				 case 11:
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("% \u21E9 \u00D8");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.downAvg) + "");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.downAvg) + "");
					 break;

				 // % up max.
				 case 12:
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("% \u21E7 max.");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.upMax) + "");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.upMax) + "");
					 break;

				 // % down max.
				 case 13:
					 nf.setMaximumFractionDigits(1);
					 holder.m_title.setText("% \u21E9 max.");
					 holder.m_valueDay.setText(nf.format(m_fitnessLastLap.downMax) + "");
					 holder.m_valueTotal.setText(nf.format(m_fitnessToday.downMax) + "");
					 break;
			 }
		 }

		 // The same view is returned whether or not any text was set.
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
		 // Scales by 10 to the power Rpl, rounds to the nearest whole number and scales back:
		 // Round(12.345f, 1) gives 123.45, then 123, then about 12.3. A negative Rpl rounds to
		 // tens, so Round(123f, -1) gives about 120.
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
		 /** The m_title. */
		 public TextView m_title;
		 
		 /** The m_value day. */
		 public TextView m_valueDay;
		 
		 /** The m_value total. */
		 public TextView m_valueTotal;
	 }
}
