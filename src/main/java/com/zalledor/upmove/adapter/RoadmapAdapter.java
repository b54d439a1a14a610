package com.zalledor.upmove.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * List adapter for roadmaps. m_roadmapList is what is shown, m_navList holds the last navigation
 * roadmaps and m_recList the ones recorded through recordRoadMap.
 */
public class RoadmapAdapter extends BaseAdapter {

	/**
	 * originale roadmaps liste
	 */
	private Vector<RoadMap> m_roadmapList = new Vector<RoadMap>();
	/**
	 * Navigation roadmaps list
	 */
	private Vector<RoadMap> m_navList = new Vector<RoadMap>();
	/**
	 * Recorded roadmaps
	 */
	private Vector<RoadMap> m_recList = new Vector<RoadMap>();

	/**
	 * inflater
	 */
	private LayoutInflater m_inflater = null;

	/**
	 * node index of ride with the selected roadmap
	 */
	private int m_selectedItem = -1;

	/**
	 * default konstruktor
	 */
	public RoadmapAdapter(LayoutInflater _inflater, Resources _res) {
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
	public void setData(RoadMap[] _navList, boolean _reverseList,
			int _tourDistance) {
		if (_navList != null) {
			// The array is wrapped, not deep-copied, so the list holds the caller's RoadMap
			// objects.
			m_navList = new Vector<RoadMap>(Arrays.asList(_navList));
		} else {
			m_navList = new Vector<RoadMap>();
		}

		m_roadmapList = new Vector<RoadMap>();
		m_roadmapList.addAll(m_navList);

		if (_reverseList) {
			// Distances are mirrored against the tour length, e.g. tour 10000 and roadmap at 2500
			// becomes 7500. setDistance changes the shared objects, which m_navList also holds.
			Collections.reverse(m_roadmapList);
			for (int i = 0; i < m_roadmapList.size(); i++) {
				final int tmpdist = _tourDistance
						- m_roadmapList.get(i).getDistance();
				m_roadmapList.get(i).setDistance(tmpdist);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * fuegt einen Roadmapvektor hinzu
	 */
	public void setData(Vector<RoadMap> _roadMaps) {
		// The items belong to the running recording, so they can be deleted and edited as
		// recorded ones.
		m_recList.addAll(_roadMaps);
		m_roadmapList.addAll(_roadMaps);
		notifyDataSetChanged();
	}

	/**
	 * liefert reverse liste
	 */
	public Vector<RoadMap> getData() {
		return m_roadmapList;
	}

	/**
	 * adds roadmap to list
	 * 
	 * @param _roadMap
	 */
	public void recordRoadMap(RoadMap _roadMap) {
		m_recList.add(_roadMap);

		m_roadmapList.add(_roadMap);
		notifyDataSetChanged();
	}

	/**
	 * removes Roadmap from list
	 * 
	 * @param _position
	 *            position of element
	 * @return position of element in the recorded roadmap list
	 */
	public int deleteRoadMap(int _position) {
		// The recorded entry is matched by equal distance and altitude, not by identity; the first
		// match wins. If nothing matches, nothing is removed and -1 is returned.
		final RoadMap removeRM = m_roadmapList.get(_position);

		for (int i = 0; i < m_recList.size(); i++) {
			final RoadMap tmpRM = m_recList.get(i);
			if (tmpRM.getDistance() == removeRM.getDistance()
					&& tmpRM.getAltitude() == removeRM.getAltitude()) {
				m_recList.remove(i);
				m_roadmapList.remove(_position);
				notifyDataSetChanged();
				return i;
			}
		}
		notifyDataSetChanged();
		return -1;

	}

	/**
	 * updates the text of a recorded roadmap
	 * 
	 * @return position of element in the recorded roadmap list, -1 if not found
	 */
	public int editRoadMap(int _position, String _text) {
		// Same distance and altitude match as deleteRoadMap. The text is set on both objects,
		// because the shown entry and the recorded one need not be the same instance.
		final RoadMap editRm = m_roadmapList.get(_position);

		for (int i = 0; i < m_recList.size(); i++) {
			final RoadMap tmpRM = m_recList.get(i);
			if (tmpRM.getDistance() == editRm.getDistance()
					&& tmpRM.getAltitude() == editRm.getAltitude()) {
				tmpRM.setText(_text);
				editRm.setText(_text);
				notifyDataSetChanged();
				return i;
			}
		}
		notifyDataSetChanged();
		return -1;

	}

	/**
	 * sets the position of the selected roadmap
	 * 
	 * @param _currentSelectedRoadmap
	 */
	public void setSelection(int _currentSelectedRoadmap) {
		m_selectedItem = _currentSelectedRoadmap;
		// Unlike POIAdapter, this refreshes at once, so the highlight moves right away.
		this.notifyDataSetChanged();
	}

	/**
	 * loescht alle elemente aus Liste
	 */
	public void clearData() {
		// Only the shown list is emptied; m_navList and m_recList are kept.
		m_roadmapList = new Vector<RoadMap>();
		notifyDataSetChanged();
	}

	/**
	 * remove navigation roadmaps from list
	 */
	public void clearNavData() {
		m_roadmapList.removeAll(m_navList);
		notifyDataSetChanged();
	}

	/**
	 * liefert anzahl elemente in liste
	 */
	@Override
	public int getCount() {
		return m_roadmapList.size();
	}

	/**
	 * liefert elemnt an bestimmter position
	 */
	@Override
	public RoadMap getItem(int _position) {
		return m_roadmapList.get(_position);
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
		final RoadMap roadmap = m_roadmapList.get(_position);

		ViewHolder holder;
		if (_convertView == null) {
			_convertView = m_inflater.inflate(R.layout.li_roadmap, null);
			holder = new ViewHolder();
			holder.m_root = (RelativeLayout) _convertView
					.findViewById(R.id.li_roadmap_root);
			holder.m_img = (ImageView) _convertView
					.findViewById(R.id.li_roadmap_img);
			holder.m_info = (TextView) _convertView
					.findViewById(R.id.li_roadmap_info);
			holder.m_text = (TextView) _convertView
					.findViewById(R.id.li_roadmap_text);

			_convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) _convertView.getTag();
		}

		// Both branches set the background because recycled rows may still show the highlight of
		// another position.
		if (_position == this.m_selectedItem) {
			holder.m_root.setBackgroundColor(Color.parseColor("#00C3ED"));
		} else {
			holder.m_root.setBackgroundDrawable(null);
		}

		// Metres to kilometres with one decimal, e.g. 2500 gives "2.5 km | ... Hm".
		final float km = Util.round((float) roadmap.getDistance() / 1000f, 1);

		holder.m_img.setImageResource(UpmoveApiGateway.getInstance()
				.getRoadMapResourceId(roadmap.getIconId()));
		holder.m_info.setText(km + " km | " + roadmap.getAltitude() + " Hm");

		// A null text is shown as empty, so a recycled row does not keep the text of another
		// roadmap.
		if (roadmap.getText() != null) {
			holder.m_text.setText(roadmap.getText());
		} else {
			holder.m_text.setText("");
		}

		return _convertView;
	}

	/**
	 * View Holder Klasse zur beschleunigung der ListView
	 */
	protected static class ViewHolder {
		public RelativeLayout m_root;
		public ImageView m_img;
		public TextView m_info;
		public TextView m_text;
	}

}
