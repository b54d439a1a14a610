package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.CategorieRoadType;

import java.util.Vector;

/**
 * adapter fuer roadtype liste 
 * 
 *
 */
public class RoadtypeAdapter extends BaseAdapter  {	
	
	/**
	 * inhaltsvektor der kategorien
	 */
	private Vector<CategorieRoadType> 	m_roadtypeList 					= new Vector<CategorieRoadType>();
	
	/**
	 * inflater
	 */
	private LayoutInflater 				m_inflater 						= null;
	
	/**
	 * position des selektierten elements
	 */
	private int m_selectedPosition = 0;
		
	/**
	 * default konstruktor
	 */
	public RoadtypeAdapter(LayoutInflater _inflater, Vector<CategorieRoadType> _roadtypeList) {
		m_inflater = _inflater;
		
		// A null list keeps the empty default, so getCount never sees null.
		if(_roadtypeList != null) {
			m_roadtypeList = _roadtypeList;
		}
	}	
	
	/**
	 * schreibt daten in vector
	 */
	public void setData(Vector<CategorieRoadType> _roadtypeList) {		
		// A null list keeps the previous one, but the view is still refreshed.
		if(_roadtypeList != null) {
			m_roadtypeList = _roadtypeList;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * selektiert punkt in list
	 * @param _position
	 */
	public void setSelectedItem(int _position) {
		m_selectedPosition = _position;
		notifyDataSetChanged();
	}
	
	/**
	 * selektiert punkt in list
	 * @param _type
	 */
	public void setSelectedItemById(Integer _type) {
		// Selects the first entry with that id; if none matches, the selection stays as it was.
		for(int i = 0; i < m_roadtypeList.size(); i++) {
			if(m_roadtypeList.get(i).getId() == _type) {
				setSelectedItem(i);
				break;
			}
		}
	}
	
	/**
	 * liefert selektierte tourtype id
	 * @return
	 */
	public int getSelectedRoadType() {
		// Throws when the list is empty or the stored position is no longer inside it.
		return m_roadtypeList.get(m_selectedPosition).getId();
	}
	
	/**
	 * liefert anzahl elemente in liste
	 */
	@Override
	public int getCount() {
		return m_roadtypeList.size();
	}

	/**
	 * liefert elemnt an bestimmter position
	 */
	@Override
	public CategorieRoadType getItem(int _position) {
		return m_roadtypeList.get(_position);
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
		final CategorieRoadType roadtype = m_roadtypeList.get(_position);
		
		ViewHolder holder;
		if (_convertView == null) {
			_convertView = m_inflater.inflate(R.layout.li_roadtype, null);
			holder = new ViewHolder();
			holder.m_title 		= (TextView)  _convertView.findViewById(R.id.li_roadtype_text);
			holder.m_checkmark 	= (ImageView) _convertView.findViewById(R.id.li_roadtype_img);
			
			_convertView.setTag(holder);
		} else {
	        // Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) _convertView.getTag();
	    }
		
	    holder.m_title.setText(roadtype.getTitle());
	    // Both branches set visibility because recycled rows may carry the checkmark of another
	    // position. INVISIBLE keeps the image's space, so titles stay aligned.
	    if(m_selectedPosition == _position) {
	    	holder.m_checkmark.setVisibility(View.VISIBLE);
	    } else {
	    	holder.m_checkmark.setVisibility(View.INVISIBLE);
	    }
	    
		return _convertView;
	}
	
	/**
	 * View Holder Klasse zur beschleunigung der ListView
	 */
	protected static class ViewHolder {
	    public TextView 	m_title;
	    public ImageView 	m_checkmark;	    
	}

}
