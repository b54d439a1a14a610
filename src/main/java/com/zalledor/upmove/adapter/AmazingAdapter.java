/*
 * getView is final, so every row goes through the same two steps. The subclass builds the row,
 * then bindSectionHeader is told whether that row begins its section. The subclass's
 * SectionIndexer methods decide this.
 */
package com.zalledor.upmove.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * An adapter for a list in sections (views.AmazingListView): each row is made by getAmazingView,
 * and the first row of a section shows the section's header.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	public static final String TAG = AmazingAdapter.class.getSimpleName();

	@Override
	public final View getView(int _position, View _convertView, ViewGroup _parent) {
		View v = getAmazingView(_position, _convertView, _parent);
		// A row begins its section when mapping it to its section and back gives the same
		// position. Example with rows 0 to 4 in section 0: row 0 maps back to 0, so true; row 3
		// also maps back to 0, so false.
		bindSectionHeader(v, _position,
				getPositionForSection(getSectionForPosition(_position)) == _position);
		return v;
	}

	/** The row at a position, without its section header. */
	public abstract View getAmazingView(int _position, View _convertView, ViewGroup _parent);

	/** Shows the section's header in a row, or hides it. */
	protected abstract void bindSectionHeader(View _view, int _position, boolean _displaySectionHeader);

	/** Fills the header pinned at the top of the list for the first visible row, with an alpha of 0 to 255. */
	public abstract void configurePinnedHeader(View _header, int _position, int _alpha);

	/** The hook of a list that loads its rows page by page; a list that has all its rows asks for none. */
	protected abstract void onNextPageRequested(int _page);
}
