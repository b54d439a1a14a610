/*
 * Lets the user pick message receivers. On creation the friends list loads into a selectable
 * adapter, a keyboard search replaces the rows with matching users, and tapping a row passes its
 * position to the adapter. The choose button broadcasts the adapter's selected users with the
 * action "GET_MSG_RECEIVERS_ACTION" and closes the screen, so the caller must listen for that
 * broadcast rather than for an activity result.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.FriendsAdapter;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunitySearchUsersAc extends Activity implements TextView.OnEditorActionListener, View.OnClickListener,
		AdapterView.OnItemClickListener
{

	/**
	 * Extra key under which the broadcast carries the array from getSelectedUsers.
	 */
	public static final String SELECTED_USERS_RESULT_EXTRA = "SELECTED_USERS_RESULT_EXTRA";

	private ListView m_list = null;
	private FriendsAdapter m_friendsAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_search_users);
		m_list = (ListView) findViewById(R.id.user_list);
		m_list.setOnItemClickListener(this);
		m_friendsAdapter = new FriendsAdapter(null, LayoutInflater.from(this));

		m_list.setAdapter(m_friendsAdapter);
		((EditText) findViewById(R.id.friend_search_field)).setOnEditorActionListener(this);
		findViewById(R.id.choose_receivers_btn).setOnClickListener(this);

		// Friends load once per creation, not on each resume.
		new FindFriendsTask().execute();
	}

	@Override
	public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event)
	{
		// Either action starts a new FindUsersTask with its own dialog, even while an earlier
		// search is still running.
		if (_actionId == EditorInfo.IME_ACTION_DONE | _actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			String criteria = _v.getText().toString();
			new FindUsersTask(criteria).execute();
		}
		return (false);
	}

	@Override
	public void onClick(View _v)
	{
		Log.i(this.getClass().getSimpleName(), _v.getId() + " shall be " + R.id.choose_receivers_btn + " m_list: " + m_list+ " m_friendsAdapter: "+m_friendsAdapter);
		// The selection is read from the adapter at the moment of the click, sent by
		// sendBroadcast, and finish follows so the screen leaves once the receivers are out.
		if (_v.getId() == R.id.choose_receivers_btn && m_list != null && m_friendsAdapter != null)
		{
			Intent resultIntent = new Intent("GET_MSG_RECEIVERS_ACTION");
			resultIntent.putExtra(SELECTED_USERS_RESULT_EXTRA, m_friendsAdapter.getSelectedUsers());
			sendBroadcast(resultIntent);

			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
	{
		Log.i(getClass().getSimpleName(), _v.getId() + " onItemSelected");

		if (_parent == m_list)
		{
			// The adapter keeps the selection state for each position, and getSelectedUsers later
			// reads it back.
			m_friendsAdapter.setCheckboxState(_position);
		}
	}

	class FindFriendsTask extends AsyncTask<Void, Void, User[]>
	{

		private ProgressDialog m_progress = null;

		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(CommunitySearchUsersAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		@Override
		protected User[] doInBackground(Void... params)
		{
			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			return (gateway.getFriends());
		}

		@Override
		protected void onPostExecute(User[] result)
		{
			super.onPostExecute(result);

			// The friends array, which may be null, replaces the adapter's data before the dialog
			// closes.
			m_friendsAdapter.setData(result);
			m_progress.dismiss();
		}

	}

	class FindUsersTask extends AsyncTask<Void, Void, User[]>
	{

		/**
		 * Defaults to an empty string, so a null criterion is sent as "".
		 */
		private String m_criteria = "";
		private ProgressDialog m_progress = null;

		public FindUsersTask(String _criteria)
		{
			if (_criteria != null)
				m_criteria = _criteria;
		}

		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(CommunitySearchUsersAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		@Override
		protected User[] doInBackground(Void... params)
		{
			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			// The second argument is fixed at 1 for every search.
			return (gateway.findUsers(m_criteria, 1)); // TODO SEARCH TYPE
		}

		@Override
		protected void onPostExecute(User[] result)
		{
			super.onPostExecute(result);

			m_friendsAdapter.setData(result);
			m_progress.dismiss();
		}

	}

}
