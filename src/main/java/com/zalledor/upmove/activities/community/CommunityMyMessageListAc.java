/*
 * Lists one folder, chosen by FOLDER_EXTRA and defaulting to incoming. The folder is stored in the
 * adapter. onResume starts a LoadTask that reads either the server's incoming messages or the
 * database's sent copies. The task then shows or hides the empty-folder text by the adapter's
 * count. Only incoming rows react to taps.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.MyMessagesAdapter;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.persistence.UpmoveDataBaseHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * One folder of the private messages: the incoming ones from the server (unread ones marked), the
 * sent ones from the local database. An incoming message opens CommunityMyMessageDetailAc.
 */
public class CommunityMyMessageListAc extends Activity implements AdapterView.OnItemClickListener
{

	public enum FOLDER
	{
		INCOMING, OUTGOING
	}

	/**
	 * Holds a FOLDER value; enums are Serializable, so getSerializableExtra reads it back.
	 */
	public static final String FOLDER_EXTRA = "FOLDER_EXTRA";

	private MyMessagesAdapter m_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_my_message_list);
		// A missing extra falls back to incoming.
		FOLDER folder = (FOLDER) getIntent().getSerializableExtra(FOLDER_EXTRA);
		if (folder == null)
			folder = FOLDER.INCOMING;
		((TextView) findViewById(R.id.title_txt))
				.setText(folder == FOLDER.INCOMING ? R.string.folder_incoming_msg : R.string.folder_outgoing_msg);
		ListView list = (ListView) findViewById(R.id.my_messages_list);
		// The adapter keeps the folder, and onResume and onItemClick read it from there.
		m_adapter = new MyMessagesAdapter(null, folder, LayoutInflater.from(this));
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Reloads on every resume, so a message read in the detail screen no longer shows as unread.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		new LoadTask(m_adapter.getFolderType()).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
	{
		// Sent copies have no detail screen, so taps in the outgoing folder are ignored.
		if (m_adapter.getFolderType() == FOLDER.INCOMING)
		{
			Intent i = new Intent(this, CommunityMyMessageDetailAc.class);
			i.putExtra(CommunityMyMessageDetailAc.MESSAGE_EXTRA, m_adapter.getItem(_position));
			startActivity(i);
		}
	}

	class LoadTask extends AsyncTask<Void, Void, MyMessage[]>
	{

		private FOLDER m_folder;

		LoadTask(FOLDER _folder)
		{
			m_folder = _folder;
		}

		@Override
		protected MyMessage[] doInBackground(Void... params)
		{
			if (m_folder == FOLDER.INCOMING)
				return (UpmoveApiGateway.getInstance().getMyMessages(false, null));
			// the server keeps no sent messages, the app keeps a copy of each
			return (new UpmoveDataBaseHelper(CommunityMyMessageListAc.this).getSentMessages());
		}

		@Override
		protected void onPostExecute(MyMessage[] result)
		{
			m_adapter.setData(m_folder, result);
			// Tested after setData, so the empty-folder text shows whenever the adapter reports no
			// rows.
			findViewById(R.id.no_messages_txt).setVisibility(m_adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
