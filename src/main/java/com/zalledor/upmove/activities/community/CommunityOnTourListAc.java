/*
 * Searches OnTour entries by free text and lists them; tapping a row opens CommunityOnTourDetailAc
 * with that entry as an extra. Two toggle views choose between a location filter and showing all,
 * which sets m_isFilterLocation and swaps their highlight. The flag is read only when a search
 * starts from the keyboard's search or done action. launchSearchTask takes the last known
 * position, builds a FindOnTourParameter and runs SearchTask, which shows a progress dialog,
 * queries the gateway off the main thread and hands the array to the adapter. m_searchTask keeps
 * the newest task so onDestroy can close its dialog.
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
import com.zalledor.upmove.adapter.community.OnToursAdapter;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunityOnTourListAc extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener																						
{

	private ListView m_searchList								= null;
	private EditText m_searchField							= null;
	private TextView m_filterLocation						= null;
	private TextView m_filterAll								= null;
	/**
	 * Starts true, so the location filter is highlighted on first show; onCreate and onClick keep
	 * both buttons' styles in step with this flag.
	 */
	private boolean m_isFilterLocation					= true;

	private OnToursAdapter m_onToursAdapter					= null;
	/**
	 * Holds only the newest task; starting another search replaces the reference while an earlier
	 * task may still be running.
	 */
	private SearchTask m_searchTask							= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_event_list);
		m_searchList = (ListView) findViewById(R.id.events_list);
		m_searchList.setOnItemClickListener(this);
		// The adapter starts with null data, so the list stays empty until the first search
		// returns.
		m_onToursAdapter = new OnToursAdapter(null, LayoutInflater.from(this));
		m_searchList.setAdapter(m_onToursAdapter);

		m_searchField = (EditText) findViewById(R.id.event_search_field);
		m_filterLocation = (TextView) findViewById(R.id.event_search_filter_location);
		m_filterAll = (TextView) findViewById(R.id.event_search_filter_all);
		m_searchField.setOnEditorActionListener(this);
		m_filterLocation.setOnClickListener(this);
		m_filterAll.setOnClickListener(this);
		// The chosen filter gets the sel_searchbtn_sel background with opaque white text
		// (0xffffffff), the other the plain background with opaque black text (0xff000000).
		if (m_isFilterLocation)
		{
			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterLocation.setTextColor(0xffffffff);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterAll.setTextColor(0xff000000);
		}
		else
		{
			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterLocation.setTextColor(0xff000000);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterAll.setTextColor(0xffffffff);
		}

	    ((TextView) findViewById(R.id.tab_title_txt)).setText("OnTour");
		// One page-view event is tracked each time the screen is created.
		UpmoveApiGateway.getInstance().trackPageView("pageview_ontour");
	}
	
	private void launchSearchTask()
	{
		String searchText = m_searchField.getText().toString();
		GPSPosition gp = null;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The network fix is tried first and the GPS fix only when the network has none; when both
		// are null, gp stays null and is passed on as it is.
		Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null)
			gp = new GPSPosition(loc.getLatitude(), loc.getLongitude());
		else
		{
			Location locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (locGPS != null)
				gp = new GPSPosition(locGPS.getLatitude(), locGPS.getLongitude());
		}
		// The two branches differ only in the sort: by name when showing all, by distance when
		// filtering by location. The position is sent either way.
		if (!m_isFilterLocation)
		{
			FindOnTourParameter parameter = new FindOnTourParameter(searchText, gp, Constants.SORT_BY_NAME, 0 );
			(m_searchTask = new SearchTask(parameter)).execute();			
		}
		else
		{
			FindOnTourParameter parameter= new FindOnTourParameter(searchText, gp, Constants.SORT_BY_DISTANCE, 0);
			(m_searchTask = new SearchTask(parameter)).execute();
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
		if (_v == m_searchField)
		{
      // Both the search and the done action start a search, and false is returned so the event
      // counts as unhandled and the editor's default handling still runs.
      if (_actionId == EditorInfo.IME_ACTION_SEARCH | _actionId == EditorInfo.IME_ACTION_DONE)
      {
				launchSearchTask();
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
	{
		if (_parent == m_searchList)
		{
			Intent i = new Intent(this, CommunityOnTourDetailAc.class);
			// The position indexes the adapter's current data, and the entry travels to the detail
			// screen as a serializable extra.
			OnTour onTour = m_onToursAdapter.getItem(_position);
			i.putExtra(CommunityOnTourDetailAc.ONTOUR_EXTRA, onTour);
			startActivity(i);
		}
	}

	@Override
	public void onClick(View _v)
	{
		// A view tagged with an OnTour opens the detail screen just as a row tap does; this test
		// runs first, so a tagged view is never taken for a filter button.
		if (_v.getTag() != null && _v.getTag() instanceof OnTour)
		{
			Intent i = new Intent(this, CommunityOnTourDetailAc.class);
			i.putExtra(CommunityOnTourDetailAc.ONTOUR_EXTRA, (OnTour) _v.getTag());
			startActivity(i);
		}
		else if (_v == m_filterLocation)
		{
			// Switching the filter changes only the flag and the highlight; it does not rerun the
			// search, so the new sort applies from the next keyboard search.
			m_isFilterLocation = true;
			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterLocation.setTextColor(0xffffffff);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterAll.setTextColor(0xff000000);
		}
		else if (_v == m_filterAll)
		{
			m_isFilterLocation = false;
			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterLocation.setTextColor(0xff000000);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterAll.setTextColor(0xffffffff);
		}
	}
	
	/**
	 * As an inner class the task reaches the activity's adapter and context directly.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void>
	{

		private ProgressDialog m_progress				= null;
		private FindOnTourParameter m_parameter	= null;
		private OnTour[] m_onTours					= null;

		protected SearchTask(FindOnTourParameter _parameter)
		{
			m_parameter = _parameter;
		}

		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(CommunityOnTourListAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		protected Void doInBackground(Void... params)
		{
			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			// The result goes into a field because the task's result type is Void; doInBackground
			// runs off the main thread and onPostExecute reads the field back on it.
			m_onTours = gateway.getOnTour(m_parameter);
			return (null);
		}

		@Override
		protected void onPostExecute(Void parameter)
		{
			// A null result shows a toast, and the adapter still receives null through setData.
			if (m_onTours == null)
			{
				Toast.makeText(CommunityOnTourListAc.this, R.string.events_search_null, Toast.LENGTH_LONG).show();
			}

			m_onToursAdapter.setData(m_onTours);
			// The dialog is closed only after the adapter has its new data.
			m_progress.dismiss();
		}

	}

}
