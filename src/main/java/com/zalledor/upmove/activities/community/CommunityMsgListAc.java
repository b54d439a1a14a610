/*
 * Shows the community messages once per creation. onCreate sets an empty adapter, then
 * LoadMessagesTask fetches all messages off the UI thread and hands the array over. There is no
 * reload on resume, so new messages appear only when the activity is created again.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.CommunityMessagesAdapter;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * "Community" tab: the community messages of the server, with author, rating and title.
 */
public class CommunityMsgListAc extends Activity
{

	private CommunityMessagesAdapter m_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_list);
		((TextView) findViewById(R.id.title_txt)).setText("Community");
		// Empty until the task finishes.
		m_adapter = new CommunityMessagesAdapter(null, LayoutInflater.from(this));
		((ListView) findViewById(R.id.community_list)).setAdapter(m_adapter);

		new LoadMessagesTask().execute();
	}

	class LoadMessagesTask extends AsyncTask<Void, Void, CommunityMessage[]>
	{

		@Override
		protected CommunityMessage[] doInBackground(Void... params)
		{
			// nothing keeps a time of the last sync, so all messages are fetched
			return (UpmoveApiGateway.getInstance().getCommunityMessages(null));
		}

		@Override
		protected void onPostExecute(CommunityMessage[] result)
		{
			// A null result is handed to the adapter unchanged.
			m_adapter.setData(result);
		}
	}
}
