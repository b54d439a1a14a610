/*
 * Robolectric tests of TourAc, whose ViewFlipper holds three pages: own tours, other users' tours
 * and the search. Each test seeds tours through a fresh Tours helper, which can store them locally
 * or register and upload them to the server. It then builds the activity and waits with
 * Tours.await until the background loading has filled the lists. names reads the Track names from
 * a list's adapter, and selectedDot reports which footer dots show the selected drawable.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.data.api.Track;

/** The tour list screen as a user runs it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TourAcTest
{
	/**
	 * A new helper per test; it gives the application, the gateway gw and a tag that the
	 * server-facing tests append to tour names.
	 */
	private Tours m_t;

	@Before
	public void setUp()
	{
		m_t = new Tours();
	}

	private static List<String> names(TourAc _a, int _list)
	{
		// The cast requires that the adapter's items are Track objects.
		ListView lv = (ListView) _a.findViewById(_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((Track) lv.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static int selectedDot(TourAc _a)
	{
		int[] dots = { R.id.tour_footer_nav_1, R.id.tour_footer_nav_2, R.id.tour_footer_nav_3 };
		// Each selected dot adds one decimal digit: only dot 2 gives 2, while dots 1 and 3 both
		// selected would give 13, so an exact value also proves no other dot is lit.
		int sel = 0;
		for (int i = 0; i < 3; i++) {
			// The dot's state is read from the resource the drawable was created from.
			if (shadowOf(((ImageView) _a.findViewById(dots[i])).getDrawable()).getCreatedFromResId() == R.drawable.sh_nav_circle_selected) {
				sel = sel * 10 + i + 1;
			}
		}
		return sel;
	}

	@Test
	public void listShowsStoredToursByNameAndSwipingMovesTheDots()
	{
		Track up = m_t.stored("Zirbe", true);
		// Own list: "alm" from tour() and "Zirbe" stored with true. The "Berg" tour, stored with
		// false, belongs on the other list.
		m_t.tour("alm", 3, Tours.LAT, 3);
		m_t.stored("Berg", false);

		TourAc a = Robolectric.buildActivity(TourAc.class).setup().get();
		// The lists fill in the background, so the asserts wait until the own list has both
		// entries.
		Tours.await(() -> names(a, R.id.tour_list_own).size() == 2);
		assertEquals(Arrays.asList("alm", "Zirbe"), names(a, R.id.tour_list_own));
		assertEquals(Arrays.asList("Berg"), names(a, R.id.tour_list_alien));

		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.tour_viewflipper);
		assertEquals(0, vf.getDisplayedChild());
		assertEquals(1, selectedDot(a));
		// Trace of the swipes: page 0, then true goes to 1, false to 0, false again wraps to 2,
		// and true from 2 wraps to 0. The flipper wraps both ways, and the dots follow the page.
		Tours.swipe(vf, true);
		assertEquals(1, vf.getDisplayedChild());
		assertEquals(2, selectedDot(a));
		Tours.swipe(vf, false);
		Tours.swipe(vf, false);
		assertEquals(2, vf.getDisplayedChild());
		assertEquals(3, selectedDot(a));
		Tours.swipe(vf, true);
		assertEquals(0, vf.getDisplayedChild());
		assertEquals(1, selectedDot(a));

		ListView own = (ListView) a.findViewById(R.id.tour_list_own);
		// Row 1 of the own list is "Zirbe", so the detail intent must carry its id and the isdown
		// flag set to true.
		shadowOf(own).performItemClick(1);
		Intent detail = shadowOf(m_t.app).getNextStartedActivity();
		assertEquals(TourDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals((int) up.getId(), detail.getIntExtra("upmove.tourdetail.id", 0));
		assertTrue(detail.getBooleanExtra("upmove.tourdetail.isdown", false));
	}

	@Test
	public void searchNearbyInACategoryAndEverywhereGivesDistanceSections()
	{
		m_t.register("Autor");
		String[] names = { "Kogel", "Stein", "See", "Gipfel" };
		int[] km = { 5, 15, 30, 60 };
		for (int i = 0; i < names.length; i++) {
			// Four tours of category 3 lie 5, 15, 30 and 60 km off in latitude, one in each
			// distance section. The category 1 tour at 8 km is there only for the unfiltered
			// search.
			m_t.upload(names[i] + m_t.tag, 3, Tours.LAT + km[i] * Tours.KM, 3);
		}
		m_t.upload("Radl" + m_t.tag, 1, Tours.LAT + 8 * Tours.KM, 3);
		// Puts the device position at the tours' reference point, so the distances above are
		// measured from it.
		TestHost.fix(Tours.LAT, Tours.LON, 500, 0, 1000000);

		TourAc a = Robolectric.buildActivity(TourAc.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.tour_list_search);
		// nothing stored: the screen searches nearby on its own and shows the search page
		Tours.await(() -> list.getAdapter().getCount() >= 5);
		// Page 2 is the search page, which lights dot 3.
		assertEquals(2, ((ViewFlipper) a.findViewById(R.id.tour_viewflipper)).getDisplayedChild());
		assertEquals(3, selectedDot(a));

		EditText field = (EditText) a.findViewById(R.id.tour_search_field);
		field.setText(m_t.tag);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Category entry 3 leaves only the four category-3 tours. Each lands in its own section,
		// as the headers show: 5 km in 0 - 10, 15 in 10 - 20, 30 in 20 - 50 and 60 in 50 - ::.
		Tours.pick(3); // Wandern
		Tours.await(() -> list.getAdapter().getCount() == 4);
		String[] headers = { "0 - 10km", "10 - 20km", "20 - 50km", "50 - ::km" };
		for (int p = 0; p < 4; p++) {
			View row = list.getAdapter().getView(p, null, list);
			assertEquals(names[p] + m_t.tag, ((TextView) row.findViewById(R.id.li_tracksec_basic_info)).getText().toString());
			assertEquals(headers[p], ((TextView) row.findViewById(R.id.li_track_sectioned_header)).getText().toString());
		}

		// With the filter cleared, picking entry 0 brings back all five tours, including the 8 km
		// one of category 1.
		a.findViewById(R.id.tour_search_filter_all).performClick();
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Tours.pick(0); // Alle
		Tours.await(() -> list.getAdapter().getCount() == 5);
	}

	@Test
	public void syncUploadsLocalToursAndStoresTheUsersToursFromTheServer()
	{
		TourAc a = Robolectric.buildActivity(TourAc.class).setup().get();
		// Without a registered user, sync leads to the welcome screen.
		a.findViewById(R.id.tour_own_sync).performClick();
		assertEquals(WelcomeAc.class.getName(), shadowOf(m_t.app).getNextStartedActivity().getComponent().getClassName());

		m_t.register("Sync");
		m_t.upload("Gipfel" + m_t.tag, 3, Tours.LAT, 3);
		Track local = m_t.tour("Neu" + m_t.tag, 3, Tours.LAT, 3);
		// The gateway's tour cache is cleared before the screen is rebuilt for the registered
		// user.
		m_t.gw.resetTourCache();
		a = Robolectric.buildActivity(TourAc.class).setup().get();
		// The lambdas need an effectively final variable, and a is reassigned above, so this copy
		// is used in them.
		TourAc ac = a;
		Tours.await(() -> names(ac, R.id.tour_list_own).size() == 1);

		a.findViewById(R.id.tour_own_sync).performClick();
		// Sync is done once the uploaded server tour appears next to the local one and the local
		// tour no longer counts as not uploaded.
		Tours.await(() -> names(ac, R.id.tour_list_own).size() == 2 && !m_t.gw.isTrackNotUploaded(local.getId()));
		assertEquals(Arrays.asList("Gipfel" + m_t.tag, "Neu" + m_t.tag), names(a, R.id.tour_list_own));
		ListView own = (ListView) a.findViewById(R.id.tour_list_own);
		for (int i = 0; i < 2; i++) {
			Track t = (Track) own.getAdapter().getItem(i);
			assertTrue(t.getId() > 0);
			// Both tours got positive ids and are stored on the device as upmove/<id>.uptrack.
			assertTrue(new File(Environment.getExternalStorageDirectory(), "upmove/" + t.getId() + ".uptrack").exists());
		}
		assertTrue(m_t.find("Neu" + m_t.tag).getIsOwn());
	}

	@Test
	public void importedFilesBecomeOwnToursOnceAlsoWhenTheScreenIsRecreated() throws Exception
	{
		Track t = m_t.tour("Hausberg" + m_t.tag, 1, Tours.LAT, 3);
		// An upmove file is made from the stored tour and the tour is then deleted, so the import
		// below is the only way it can return.
		File upmove = m_t.gw.createEmailUpmoveFile(t, m_t.gw.loadTrackdataFromSd(t.getId(), true));
		m_t.gw.deleteTrackAndDataFromSD(t.getId(), true, true);
		File gpx = new File(Environment.getExternalStorageDirectory(), "weg.gpx");
		FileWriter w = new FileWriter(gpx);
		w.write(Tours.gpx("Weg" + m_t.tag, Tours.LAT, 4));
		w.close();

		// INTENT_IMPORT together with the file's Uri makes the screen import the file when it
		// starts.
		Intent in = new Intent(m_t.app, TourAc.class).putExtra(TourAc.INTENT_IMPORT, true).setData(Uri.fromFile(upmove));
		ActivityController<TourAc> c = Robolectric.buildActivity(TourAc.class, in).setup();
		Tours.await(() -> names(c.get(), R.id.tour_list_own).size() == 1);
		assertEquals("Hausberg" + m_t.tag, names(c.get(), R.id.tour_list_own).get(0));

		// A second import reaches the running screen through onNewIntent, this time as a GPX file.
		c.newIntent(new Intent(in).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"));
		// Picking entry 2 in this dialog gives the imported tour category id 3, as asserted below.
		Tours.pick(2); // Wandern
		Tours.await(() -> names(c.get(), R.id.tour_list_own).size() == 2);
		assertEquals(Arrays.asList("Hausberg" + m_t.tag, "Weg" + m_t.tag), names(c.get(), R.id.tour_list_own));
		Track imported = (Track) ((ListView) c.get().findViewById(R.id.tour_list_own)).getAdapter().getItem(1);
		assertEquals(3, (int) imported.getCategoryId());
		// An imported tour counts as not uploaded.
		assertTrue(m_t.gw.isTrackNotUploaded(imported.getId()));

		// After recreating the screen and letting time pass, the own list must still hold two
		// tours, and the notuploaded directory must hold the file count asserted here.
		c.recreate();
		TestHost.passTime(1000);
		Tours.await(() -> names(c.get(), R.id.tour_list_own).size() == 2);
		assertEquals(4, new File(Environment.getExternalStorageDirectory(), "upmove/notuploaded").list().length);
	}
}
