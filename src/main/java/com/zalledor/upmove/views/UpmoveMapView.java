/*
 * A map view whose touch handling can be switched off, so that a surrounding page can take the
 * gestures.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

/**
 * The map of the activity log's map page: while scrolling is off it leaves touches to the page
 * around it (page swiping); enableScroll gives them back to the map.
 */
public class UpmoveMapView extends MapView {

	/**
	 * Off at construction, so the map ignores touches until enableScroll is called.
	 */
	private boolean m_scrollEnabled = false;

	public UpmoveMapView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public void enableScroll() {
		m_scrollEnabled = true;
	}

	public void disableScroll() {
		m_scrollEnabled = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent _event) {
		// While disabled, super is never called and false is returned: the map sees nothing, and
		// the touch stays unhandled for the views around it.
		return m_scrollEnabled && super.dispatchTouchEvent(_event);
	}
}
