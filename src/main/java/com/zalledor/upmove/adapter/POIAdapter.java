package com.zalledor.upmove.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.utilities.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * List adapter for points of interest; m_poiListData is what is shown, m_navList holds the last
 * navigation POIs and m_recList the ones recorded through recordPOI.
 */
public class POIAdapter extends BaseAdapter {

	/**
	 * originale Poi Liste
	 */
	private Vector<PointOfInterest> m_poiListData = new Vector<PointOfInterest>();
	/**
	 * Navigation POI list
	 */
	private Vector<PointOfInterest> m_navList = new Vector<PointOfInterest>();
	/**
	 * Recorded POI
	 */
	private Vector<PointOfInterest> m_recList = new Vector<PointOfInterest>();

	/**
	 * inflater
	 */
	private LayoutInflater m_inflater = null;

	/**
	 * node index of ride with the selected Poi
	 */
	private int m_selectedItem = -1;

	/**
	 * default konstruktor
	 */
	public POIAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater;
	}

	/**
	 * schreibt daten in adapter
	 * 
	 * @param _reverseList
	 *            whether to reverse the passed list
	 * @param _tourDistance
	 *            distance of the tour, only required when reverse = true
	 */
	public void setData(PointOfInterest[] _poiList, boolean _reverseList,
			int _tourDistance) {
		if (_poiList != null) {
			// The array is wrapped, not deep-copied, so the list holds the caller's
			// PointOfInterest objects.
			m_navList = new Vector<PointOfInterest>(Arrays.asList(_poiList));
		} else {
			m_navList = new Vector<PointOfInterest>();
		}

		m_poiListData = new Vector<PointOfInterest>();
		m_poiListData.addAll(m_navList);

		if (_reverseList) {
			// When reversed, each distance is mirrored against the tour length, e.g. tour 10000
			// and POI at 2500 becomes 7500. setDistance changes the shared objects, so m_navList
			// and the caller's array see the new value as well.
			Collections.reverse(m_poiListData);
			for (int i = 0; i < m_poiListData.size(); i++) {
				final int tmpdist = _tourDistance
						- m_poiListData.get(i).getDistance();
				m_poiListData.get(i).setDistance(tmpdist);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * fuegt Poi hinzu
	 */
	public void setData(Vector<PointOfInterest> _pois) {
		// The items belong to the running recording, so they can be deleted and edited as
		// recorded ones.
		m_recList.addAll(_pois);
		m_poiListData.addAll(_pois);
		notifyDataSetChanged();
	}

	/**
	 * liefert reverse liste
	 */
	public Vector<PointOfInterest> getData() {
		return m_poiListData;
	}
	
	/**
	 * loescht alle POI aus Liste
	 */
	public void clearData() {
		// Only the shown list is emptied; m_navList and m_recList keep their entries.
		m_poiListData = new Vector<PointOfInterest>();
		notifyDataSetChanged();
	}

	/**
	 * remove navigation POI;s from list
	 */
	public void clearNavData() {
		// Removes every shown entry equal to one in m_navList, leaving recorded POIs in place.
		m_poiListData.removeAll(m_navList);
		notifyDataSetChanged();
	}

	/**
	 * adds POI to list
	 * 
	 * @param _poi
	 */
	public void recordPOI(PointOfInterest _poi) {
		// Recorded POIs are kept in m_recList as well, so deletePOI can report their index there.
		m_recList.add(_poi);

		m_poiListData.add(_poi);
		notifyDataSetChanged();
	}

	/**
	 * removes Poi from list
	 * 
	 * @param _position
	 *            position of element
	 * @return position of element in the recorded Poi list
	 */
	public int deletePOI(int _position) {
		// The recorded entry is found by equal distance and name, not by identity; the first match
		// is removed. If nothing matches, the shown list stays unchanged and -1 is returned.
		final PointOfInterest removeRM = m_poiListData.get(_position);

		for (int i = 0; i < m_recList.size(); i++) {
			final PointOfInterest tmpRM = m_recList.get(i);

			if (tmpRM.getDistance() == removeRM.getDistance()
					&& tmpRM.getName().equals(removeRM.getName())) {
				m_recList.remove(i);
				m_poiListData.remove(_position);
				notifyDataSetChanged();
				return i;
			}
		}
		notifyDataSetChanged();
		return -1;
	}

	/**
	 * liefert anzahl elemente in liste
	 */
	@Override
	public int getCount() {
		return m_poiListData.size();
	}

	/**
	 * liefert elemnt an bestimmter position
	 */
	@Override
	public PointOfInterest getItem(int _position) {
		return m_poiListData.get(_position);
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
		final PointOfInterest poi = m_poiListData.get(_position);

		ViewHolder holder;
		if (_convertView == null) {
			_convertView = m_inflater.inflate(R.layout.li_poi, null);
			holder = new ViewHolder();
			holder.m_root = (LinearLayout) _convertView
					.findViewById(R.id.li_poi_root);
			holder.m_title = (TextView) _convertView
					.findViewById(R.id.li_poi_title);
			holder.m_subtitle = (TextView) _convertView
					.findViewById(R.id.li_poi_subtitle);

			_convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) _convertView.getTag();
		}

		// The background is set in both branches because recycled rows may still carry the
		// highlight of another position.
		if (_position == this.m_selectedItem) {
			holder.m_root.setBackgroundColor(Color.parseColor("#00C3ED"));
		} else {
			holder.m_root.setBackgroundDrawable(null);
		}

		// Metres to kilometres, rounded to one decimal, e.g. 2500 gives "2.5 km".
		final float km = Util.round((float) poi.getDistance() / 1000f, 1);

		holder.m_title.setText(poi.getName());

		holder.m_subtitle.setText(km + " km");

		return _convertView;
	}

	/**
	 * sets the position of the selected poi
	 * 
	 * @param _currentSelectedRoadmap
	 */
	public void setSelection(int _currentSelectedRoadmap) {
		// Does not refresh the list; the highlight shows on the next getView. -1 selects nothing.
		m_selectedItem = _currentSelectedRoadmap;
	}

	/**
	 * View Holder Klasse zur beschleunigung der ListView
	 */
	protected static class ViewHolder {
		public LinearLayout m_root;
		public TextView m_title;
		public TextView m_subtitle;
	}

}
