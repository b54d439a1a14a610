/*
 * Searches events from a text field, with two toggle labels that choose between a near-me search
 * and an all search. Pressing search on the keyboard reads the last known position and starts a
 * SearchTask. The task fetches events off the UI thread behind a progress dialog and hands the
 * array to the adapter. Tapping a row passes that Event to the detail screen. m_isFilterLocation
 * is the only filter state, and it is read when a search starts.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.EventsAdapter;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * "Event" tab: the screen of CommunityOnTourListAc for events. Searches events by text, near the
 * last known position or everywhere; a row opens CommunityEventDetailAc.
 */
public class CommunityEventListAc extends Activity implements View.OnClickListener, TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener
{

	private EditText m_searchField = null;
	private TextView m_filterLocation = null;
	private TextView m_filterAll = null;
	/**
	 * True selects the location filter. It only changes the sort order sent to the server; the
	 * position is sent either way.
	 */
	private boolean m_isFilterLocation = true;

	private EventsAdapter m_eventsAdapter = null;
	/**
	 * Latest task started, kept so onDestroy can close its dialog; earlier tasks are not tracked.
	 */
	private SearchTask m_searchTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_event_list);
		ListView list = (ListView) findViewById(R.id.events_list);
		list.setOnItemClickListener(this);
		// Starts without data; rows arrive from SearchTask.onPostExecute.
		m_eventsAdapter = new EventsAdapter(null, LayoutInflater.from(this));
		list.setAdapter(m_eventsAdapter);

		m_searchField = (EditText) findViewById(R.id.event_search_field);
		m_filterLocation = (TextView) findViewById(R.id.event_search_filter_location);
		m_filterAll = (TextView) findViewById(R.id.event_search_filter_all);
		m_searchField.setOnEditorActionListener(this);
		m_filterLocation.setOnClickListener(this);
		m_filterAll.setOnClickListener(this);
		// Paints the toggles to match the default location filter before any tap.
		showFilter();

		((TextView) findViewById(R.id.tab_title_txt)).setText("Event");
		UpmoveApiGateway.getInstance().trackPageView("pageview_event");
	}

	private void showFilter()
	{
		// The two labels always show opposite states: the selected one gets the selected
		// background and white text, the other gets the plain background and black text.
		m_filterLocation.setBackgroundResource(m_isFilterLocation ? R.drawable.sel_searchbtn_sel : R.drawable.sel_searchbtn);
		m_filterLocation.setTextColor(m_isFilterLocation ? 0xffffffff : 0xff000000);
		m_filterAll.setBackgroundResource(m_isFilterLocation ? R.drawable.sel_searchbtn : R.drawable.sel_searchbtn_sel);
		m_filterAll.setTextColor(m_isFilterLocation ? 0xff000000 : 0xffffffff);
	}

	@Override
	public void onClick(View _v)
	{
		if (_v == m_filterLocation || _v == m_filterAll)
		{
			// Tapping the label that is already selected changes nothing; a new choice applies
			// from the next search.
			m_isFilterLocation = _v == m_filterLocation;
			showFilter();
		}
	}

	/** Closes the progress dialog of a search still running: its window goes with the screen. */
	@Override
	protected void onDestroy()
	{
		if (m_searchTask != null && m_searchTask.m_progress != null)
			m_searchTask.m_progress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event)
	{
		// Search and Done both start a search; returning false leaves the key unconsumed so the
		// editor runs its default action.
		if (_actionId == EditorInfo.IME_ACTION_SEARCH || _actionId == EditorInfo.IME_ACTION_DONE)
		{
			// last known position, network first; without one the search runs without it
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null)
				loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// When neither provider has a fix, the search is sent with a null position.
			GPSPosition gp = loc == null ? null : new GPSPosition(loc.getLatitude(), loc.getLongitude());
			// sorted by distance with the location filter, by name without it, as on the OnTour tab
			(m_searchTask = new SearchTask(m_searchField.getText().toString(), gp, m_isFilterLocation ? Constants.SORT_BY_DISTANCE : Constants.SORT_BY_NAME)).execute();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
	{
		Intent i = new Intent(this, CommunityEventDetailAc.class);
		// The row position indexes the adapter's current data, so it is the Event shown in that
		// row.
		i.putExtra(CommunityEventDetailAc.EVENT_EXTRA, m_eventsAdapter.getItem(_position));
		startActivity(i);
	}

	class SearchTask extends AsyncTask<Void, Void, Event[]>
	{

		private ProgressDialog m_progress = null;
		private String m_text;
		private GPSPosition m_gps;
		private int m_sort;

		SearchTask(String _text, GPSPosition _gps, int _sort)
		{
			m_text = _text;
			m_gps = _gps;
			m_sort = _sort;
		}

		@Override
		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(CommunityEventListAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		@Override
		protected Event[] doInBackground(Void... params)
		{
			// A blocking server call, run here because doInBackground is off the UI thread.
			return (UpmoveApiGateway.getInstance().getEvents(m_text, m_gps, m_sort, 0));
		}

		@Override
		protected void onPostExecute(Event[] result)
		{
			// A missing or empty result shows a notice but is still given to the adapter as it is,
			// null included.
			if (result == null || result.length == 0)
				Toast.makeText(CommunityEventListAc.this, R.string.events_search_null, Toast.LENGTH_LONG).show();
			m_eventsAdapter.setData(result);
			// Dismissed last, after the adapter has the new rows.
			m_progress.dismiss();
		}
	}
}
