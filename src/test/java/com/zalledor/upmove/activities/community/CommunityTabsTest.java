/*
 * Drives the community screens against the server that TestHost starts: the tab host, the event
 * list, the on-tour list and the detail screens opened from a row. Before each test, setUp starts
 * the server, prepares the application and takes the gateway, so every screen reads fresh server
 * data. A search is fired through the field's editor action, and its results arrive later, so each
 * check polls with the await helpers from CommunityScreensTest instead of reading the list once.
 * The tab test swaps in TabRowShadow so the tab indicators exist as clickable views.
 */
package com.zalledor.upmove.activities.community;

import static com.zalledor.upmove.activities.community.CommunityScreensTest.await;
import static com.zalledor.upmove.activities.community.CommunityScreensTest.awaitRow;
import static com.zalledor.upmove.activities.community.CommunityScreensTest.click;
import static com.zalledor.upmove.activities.community.CommunityScreensTest.next;
import static com.zalledor.upmove.activities.community.CommunityScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.MoreAc;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.activities.UpgradeAc;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/** The tab screen, and the event and on-tour tabs with their detail screens, against the server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsTest
{
	/**
	 * The prepared application, kept so nearEllmau can reach the shadow of its LocationManager.
	 */
	private Application m_app;
	private UpmoveApiGateway m_gw;

	@Before
	public void setUp()
	{
		TestHost.startServer();
		m_app = TestHost.prepare();
		// The gateway lets a test fill the category cache before a screen is built; the event
		// detail later shows a category name.
		m_gw = TestHost.gateway();
	}

	/**
	 * The host's tab row: Robolectric's TabHost shadow starts no tab content and leaves the tab
	 * widget empty; this one puts each tab's indicator into the widget, as a phone shows it.
	 */
	@Implements(TabHost.class)
	public static class TabRowShadow extends ShadowTabHost
	{
		@RealObject
		private TabHost m_host;

		@Implementation
		protected void addTab(TabHost.TabSpec _spec)
		{
			// The parent call must run first, because it attaches the indicator view that the next
			// lines move.
			super.addTab(_spec);
			View indicator = shadowOf(_spec).getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			// A view that still has a parent cannot be added to another ViewGroup, so the
			// indicator is detached first. Added in addTab order, it makes getChildTabViewAt(i)
			// return the indicator of the i-th tab.
			m_host.getTabWidget().addView(indicator);
		}
	}

	@Test
	@Config(shadows = TabRowShadow.class)
	public void tabScreenOpensOnTheForumAndItsMenuOpensTheOtherScreens()
	{
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// the tab host is fully built before it is read.
		CommunityAc ac = Robolectric.buildActivity(CommunityAc.class).setup().get();
		TabHost tabs = (TabHost) ac.findViewById(android.R.id.tabhost);
		assertEquals("forum", tabs.getCurrentTabTag());
		// the blog tab asks a logged-out user to log in and goes back
		tabs.getTabWidget().getChildTabViewAt(5).performClick();
		// The sixth indicator (index 5) is the blog tab.
		assertEquals(ac.getString(R.string.login_necessary_toast), ShadowToast.getTextOfLatestToast());
		// The tag must still be "forum", which proves the switch was undone and not just that a
		// toast was shown.
		assertEquals("forum", tabs.getCurrentTabTag());
		int[] menu = { R.id.menu_gps, R.id.menu_tour, R.id.menu_more, R.id.menu_upgrade };
		Class<?>[] targets = { MainAc.class, TourAc.class, MoreAc.class, UpgradeAc.class };
		// The menu ids and target classes are parallel arrays. getNextStartedActivity removes the
		// intent it returns, so each pass sees only the start caused by its own click.
		for (int i = 0; i < menu.length; i++) {
			ac.findViewById(menu[i]).performClick();
			assertEquals(targets[i].getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private static void search(Activity _ac, String _text)
	{
		EditText field = (EditText) _ac.findViewById(R.id.event_search_field);
		// The text is set before the action fires, because the search reads the field when the
		// action runs; the tests pass an empty string to list everything the current filter
		// allows.
		field.setText(_text);
		// IME_ACTION_SEARCH stands in for the keyboard's search key, which is the path the screens
		// listen on.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static String first(ListView _list)
	{
		// The view for row 0 is built straight from the adapter with no recycled view, so the
		// title can be read even before the ListView has laid out any rows.
		return text(_list.getAdapter().getView(0, null, _list), R.id.li_comm_title);
	}

	/** A last known network position near Ellmau. */
	private void nearEllmau()
	{
		// With this last known position, the default filter yields 3 events and 4 places; after
		// the "all" filter is clicked, a different first row shows that the wider set was loaded.
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(47.53);
		loc.setLongitude(12.29);
		shadowOf((LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
	}

	@Test
	public void eventsAreFoundByTextNearbyOrEverywhereAndOpened()
	{
		// The categories are cached before the screen is built; the detail's category text is
		// awaited at the end.
		m_gw.loadCategoriesIntoCache();
		nearEllmau();
		CommunityEventListAc ac = Robolectric.buildActivity(CommunityEventListAc.class).setup().get();
		ListView list = (ListView) ac.findViewById(R.id.events_list);
		search(ac, "");
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Skitourentag Hochkönig", first(list));
		ac.findViewById(R.id.event_search_filter_all).performClick();
		search(ac, "");
		// The check waits on the first title rather than on a count, because a count of 3 could
		// still be the earlier nearby result.
		await(() -> "Bike-Festival Riva".equals(first(list)));

		search(ac, "riva");
		// The lowercase "riva" matches the one event titled "Bike-Festival Riva".
		await(() -> list.getAdapter().getCount() == 1);
		View row = awaitRow(list, R.id.li_comm_title, "Bike-Festival Riva");
		Event e = (Event) list.getAdapter().getItem(0);
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yy");
		// The list row shows both days in dd.MM.yy form; the next line checks that they differ, so
		// the check cannot pass with the start date shown twice.
		assertEquals("Start: " + day.format(e.getDateStart()) + " | Ende: " + day.format(e.getDateEnd()), text(row, R.id.li_comm_message));
		assertNotEquals(day.format(e.getDateStart()), day.format(e.getDateEnd()));

		click(list, row);
		// next builds the activity from the intent that the row click started.
		CommunityEventDetailAc detail = next(ac, CommunityEventDetailAc.class).get();
		assertEquals("Erstellt: Bike-Festival Riva", text(detail, R.id.creator_title_txt));
		assertEquals("Gipfelstürmer", text(detail, R.id.user_title_txt));
		assertEquals("Viale Rovereto 1", text(detail, R.id.eventdetail_street_txt));
		assertEquals("38066 Riva del Garda", text(detail, R.id.eventdetail_postal_city_txt));
		// The detail uses a four-digit year plus a time, and has no space after the colon, unlike
		// the list row.
		SimpleDateFormat full = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		assertEquals("Start:" + full.format(e.getDateStart()), text(detail, R.id.eventdetail_start));
		assertEquals("Ende:" + full.format(e.getDateEnd()), text(detail, R.id.eventdetail_end));
		assertEquals("Rennen, Testräder und Touren am Gardasee", text(detail, R.id.eventdetail_description));
		// The category and the image are filled in later, so both are awaited; the image must have
		// replaced the ic_missing placeholder.
		await(() -> "MTB".equals(text(detail, R.id.event_category_txt)));
		ImageView img = (ImageView) detail.findViewById(R.id.eventdetail_img);
		await(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.ic_missing);
	}

	@Test
	public void placesOnTourAreFoundAndOpened()
	{
		nearEllmau();
		CommunityOnTourListAc ac = Robolectric.buildActivity(CommunityOnTourListAc.class).setup().get();
		ListView list = (ListView) ac.findViewById(R.id.events_list);
		search(ac, "");
		// The nearby filter yields 4 places here, with "Kaiseralm" first; the "all" filter puts
		// "Bikeladen Mitte" first.
		await(() -> list.getAdapter().getCount() == 4);
		assertEquals("Kaiseralm", first(list));
		ac.findViewById(R.id.event_search_filter_all).performClick();
		search(ac, "");
		await(() -> "Bikeladen Mitte".equals(first(list)));

		search(ac, "speck");
		await(() -> list.getAdapter().getCount() == 1);
		click(list, awaitRow(list, R.id.li_comm_title, "Jausenstation Sonnblick"));
		// The single row's message line holds the postal code and the city.
		assertEquals("5020 Salzburg", text(list.getAdapter().getView(0, null, list), R.id.li_comm_message));
		CommunityOnTourDetailAc detail = next(ac, CommunityOnTourDetailAc.class).get();
		assertEquals("Erstellt: Jausenstation Sonnblick", text(detail, R.id.creator_title_txt));
		assertEquals("Gipfelstürmer", text(detail, R.id.user_title_txt));
		assertEquals("Bergweg 8", text(detail, R.id.tourdetail_street_txt));
		assertEquals("5020 Salzburg", text(detail, R.id.tourdetail_postal_city_txt));
		assertEquals("Speck, Käse und Apfelsaft", text(detail, R.id.tourdetail_description));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tour_category_txt).getVisibility());
	}

	/** Leaving a list while its search runs closes the search's progress dialog with the screen. */
	@Test
	public void leavingAListWhileItSearchesClosesItsProgressDialog()
	{
		// Both list screens are run through the same steps.
		for (Class<? extends Activity> screen : Arrays.asList(CommunityOnTourListAc.class, CommunityEventListAc.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
			search(c.get(), "");
			// The dialog shown last after the search started is taken as the search's progress
			// dialog.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// The screen goes through full teardown while the search may still be running; the
			// dialog must have closed with the screen, not only when the search finished.
			c.pause().stop().destroy();
			assertFalse(progress.isShowing());
		}
	}
}
