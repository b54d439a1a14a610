/*
 * Checks how tours are ordered and shown in the tour lists: the distance sections of
 * TracksSectionAdapter, the name order of TrackComparator, and taps on a tour without an id in
 * TourAc. The track helper varies only the name and the distance; length, duration and climb are
 * fixed so that every row renders fully.
 */
package com.zalledor.upmove.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.comparator.TrackComparator;
import com.zalledor.upmove.data.api.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourListOrderTest
{
	private static Track track(String _name, Integer _distance)
	{
		Track t = new Track();
		// The id is the length of the name, so "Alm", "See" and "Tal" all get 3, and a null name
		// gets 0; no check here relies on the ids.
		t.setId(_name == null ? 0 : _name.length());
		t.setName(_name);
		t.setDistanceToCurrentPosition(_distance);
		t.setLength(12300);
		t.setDuration(125);
		t.setElevationDifference(400);
		return t;
	}

	/** Search results in name order land in the 0-10, 10-20, 20-50 and over 50 km sections (metres). */
	@Test
	public void searchResultsAreSectionedByDistanceInKilometres()
	{
		Application app = TestHost.prepare();
		// The tours are handed over in name order, and the adapter regroups them by distance. Berg
		// at 5000 m and Tal at 9000 m go into 0-10 km, Hütte at 15000 m into 10-20, See at 30000 m
		// into 20-50, and Alm at 60000 m into the last section.
		TracksSectionAdapter adapter = new TracksSectionAdapter(app, LayoutInflater.from(app),
				new Vector<Track>(Arrays.asList(track("Alm", 60000), track("Berg", 5000),
						track("Hütte", 15000), track("See", 30000), track("Tal", 9000))));

		String[] names = { "Berg", "Tal", "Hütte", "See", "Alm" };
		// A null entry means no header is shown: Tal shares Berg's section, so its header view
		// must be GONE. The last section's header reads "50 - ::km" exactly as the adapter renders
		// it.
		String[] headers = { "0 - 10km", null, "10 - 20km", "20 - 50km", "50 - ::km" };
		for (int p = 0; p < names.length; p++) {
			View row = adapter.getView(p, null, null);
			TextView header = (TextView) row.findViewById(R.id.li_track_sectioned_header);
			assertEquals(names[p], ((TextView) row.findViewById(R.id.li_tracksec_basic_info)).getText().toString());
			assertEquals(headers[p] == null ? View.GONE : View.VISIBLE, header.getVisibility());
			if (headers[p] != null) {
				assertEquals(headers[p], header.getText().toString());
			}
		}
	}

	/** Tours sort by name regardless of case, tours without a name first, and the order is consistent. */
	@Test
	public void toursSortByNameWithNamelessFirst()
	{
		TrackComparator c = new TrackComparator();
		Track noName1 = track(null, 0);
		Track noName2 = track(null, 0);
		// Comparing in both directions checks that two nameless tours are equal both ways, as a
		// consistent order needs.
		assertEquals(0, c.compare(noName1, noName2));
		assertEquals(0, c.compare(noName2, noName1));

		List<Track> tracks = new ArrayList<Track>(Arrays.asList(track("see", 0), noName1,
				track("Berg", 0), noName2, track("alm", 0)));
		Collections.sort(tracks, c);
		List<String> names = new ArrayList<String>();
		for (Track t : tracks) {
			names.add(t.getName());
		}
		// Nameless tours come first, then the names ignoring case; a case-sensitive order would
		// put "Berg" before "alm".
		assertEquals(Arrays.asList(null, null, "alm", "Berg", "see"), names);
	}

	/** A tour without an id is listed; a tap on it in the own or the search list opens no tour. */
	@Test
	public void aTourWithoutIdIsListedAndTapped()
	{
		Application app = TestHost.prepare();
		Track t = track("Alm", 0);
		// The id that track set is cleared afterwards.
		t.setId(null);
		// Only create() is run; the adapters are reached through TestHost.field by the field names
		// m_ownTourAdapter and m_searchAAdapter, so renaming those fields breaks this test.
		TourAc a = Robolectric.buildActivity(TourAc.class).create().get();
		ListView own = (ListView) a.findViewById(R.id.tour_list_own);
		ListView search = (ListView) a.findViewById(R.id.tour_list_search);
		((TracksAdapter) TestHost.field(a, "m_ownTourAdapter")).setData(new Vector<Track>(Arrays.asList(t)));
		((TracksSectionAdapter) TestHost.field(a, "m_searchAAdapter")).setData(new Vector<Track>(Arrays.asList(t)));
		assertEquals("Alm", ((TextView) own.getAdapter().getView(0, null, own).findViewById(R.id.li_track_basic_info)).getText().toString());
		for (ListView list : new ListView[] { own, search }) {
			shadowOf(list).performItemClick(0);
			// A tap still starts an activity, but its id extra is -1; the default of 0 tells an
			// absent extra apart from -1.
			assertEquals(-1, shadowOf(app).getNextStartedActivity().getIntExtra("upmove.tourdetail.id", 0));
		}
	}
}
