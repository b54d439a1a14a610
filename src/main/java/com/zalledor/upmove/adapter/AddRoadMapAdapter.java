package com.zalledor.upmove.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalledor.upmove.config.RoadMapC;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;

/**
 * Adapter, ein Icon in GridView pro Roadmap
 * 
 *
 */
public class AddRoadMapAdapter extends BaseAdapter {
	
	/**
	 * activity context der adapter klasse
	 */
	private Context 		m_context 	= null;	
	/**
	 * pixeldichte des displays
	 */
	private float 			m_density 	= 0;
	/**
	 * feld mit ids der anzuzeigenden roadmaps
	 */
	private int[]			m_displayArray = RoadMapC.DisplayArray;
	/**
	 * feld mit den resourcen ids der roadmaps ... muss nicht alle anzeigen
	 */
	private int[] 			m_roadMapIdArray 	= RoadMapC.IconIdArray;
	/**
	 * default noetige groesse, der Icons (dips)
	 */
	private int				m_dimension = 52;
	/**
	 * padding der icons, in all richtungen
	 */
	private int 			m_padding = 4;
	

	/**
	 * konstruktor
	 * 
	 * @param _ctx
	 * @param _density
	 */
	public AddRoadMapAdapter(Context _ctx, float _density) {
		// Size and padding are given in dp and converted to pixels once here; from then on both
		// fields hold pixels.
		m_context 	= _ctx;
		m_density 	= _density;
		m_dimension	= Util.convertDPinPX(m_density, m_dimension);
		m_padding 	= Util.convertDPinPX(m_density, m_padding);
	}

	/**
	 * get count of all elements
	 */
	@Override
	public int getCount() {
		// The number of icons comes from m_displayArray, and getView indexes the same array, so
		// every position below getCount() is valid there.
		return m_displayArray.length;
	}

	/**
	 * get element (id) for the position
	 */
	@Override
	public Integer getItem(int _position) {
		return m_roadMapIdArray[_position];
	}

	/**
	 * get element id for position
	 */
	@Override
	public long getItemId(int _position) {
		return m_roadMapIdArray[_position];
	}

	/**
	 * returns a square ImageView with the correspondent id as image. if needed,
	 * a reused ImageView can be passed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ImageView imageView;
	    if (convertView == null) {  // if it's not recycled, initialize some attributes
	        imageView = new ImageView(m_context);
	        // Same width and height, so every cell is square; recycled views keep this size and
	        // padding.
	        imageView.setLayoutParams(new AbsListView.LayoutParams(m_dimension, m_dimension));
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        imageView.setPadding(m_padding, m_padding, m_padding, m_padding);
	    } else {
	        imageView = (ImageView) convertView;
	    }
	    // The entry in m_displayArray is an id that the gateway maps to a drawable; this is set on
	    // new and recycled views alike.
	    imageView.setImageResource(UpmoveApiGateway.getInstance().getRoadMapResourceId(m_displayArray[position]));
	    return imageView;
	}
	
}
