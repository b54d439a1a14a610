/*
 * Extends ListView with an optional pinned header that is not a child of the list. The list
 * therefore measures and lays it out alongside its rows, then draws it after them each frame so it
 * covers the top. The adapter updates the header for the first visible position before each draw.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.zalledor.upmove.adapter.AmazingAdapter;

/**
 * A list in sections, fed by an AmazingAdapter. With a pinned header view, the header of the
 * first visible row's section stays on top of the list.
 */
public class AmazingListView extends ListView {

	private View m_header = null;

	public AmazingListView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	/** The view pinned at the top; null shows none. */
	public void setPinnedHeaderView(View _view) {
		m_header = _view;
		// The header is not a child view, so a new layout pass is needed for it to be measured and
		// placed.
		requestLayout();
	}

	@Override
	protected void onMeasure(int _widthSpec, int _heightSpec) {
		super.onMeasure(_widthSpec, _heightSpec);
		if (m_header != null) {
			measureChild(m_header, _widthSpec, _heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean _changed, int _l, int _t, int _r, int _b) {
		super.onLayout(_changed, _l, _t, _r, _b);
		if (m_header != null) {
			// Pinned at the top-left corner at its measured size, independent of scrolling.
			m_header.layout(0, 0, m_header.getMeasuredWidth(), m_header.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas _canvas) {
		super.dispatchDraw(_canvas);
		// Drawn after super, so it lies over the rows. An empty list has no first visible row to
		// describe, so nothing is drawn then.
		if (m_header != null && getAdapter() instanceof AmazingAdapter && getCount() > 0) {
			((AmazingAdapter) getAdapter()).configurePinnedHeader(m_header, getFirstVisiblePosition(), 255);
			drawChild(_canvas, m_header, getDrawingTime());
		}
	}
}
