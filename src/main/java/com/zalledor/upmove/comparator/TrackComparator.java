/*
 * Orders tracks by name ignoring case; null tracks and tracks with null names count as equal and
 * sort first.
 */
package com.zalledor.upmove.comparator;

import com.zalledor.upmove.data.api.Track;

import java.util.Comparator;

/**
 * The Track Comparator
 */
public class TrackComparator implements Comparator<Track> {


	@Override
	public int compare(Track _t1, Track _t2) {
		if(_t1 == null || _t1.getName() == null) return (_t2 == null || _t2.getName() == null) ? 0 : -1;
		if(_t2 == null || _t2.getName() == null) return 1;

		// Both names are non-null here, so "alpha" and "Alpha" compare as 0.
		return _t1.getName().compareToIgnoreCase(_t2.getName());
	}
}
