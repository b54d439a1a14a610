/*
 * Collects receivers, subject and text, then sends a private message. Tapping the receiver line
 * opens the user search, and the choice arrives through a receiver that is registered for the
 * whole life of the activity. Send checks for at least one receiver and builds a MyMessage stamped
 * with the current time. SendTask posts it, stores a local copy on success and closes the screen.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.persistence.UpmoveDataBaseHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.ArrayList;
import java.util.Date;

/**
 * Writes a private message. The receivers are picked in CommunitySearchUsersAc, which sends them
 * back in the broadcast GET_MSG_RECEIVERS_ACTION; a sent message is kept in the local database
 * for the outgoing folder.
 */
public class CommunityMyMessageCreateAc extends Activity implements View.OnClickListener
{

	/**
	 * Starts empty, so sending before any choice only shows a toast.
	 */
	private ArrayList<User> m_receivers = new ArrayList<User>();
	private TextView m_receiverTxt = null;

	private BroadcastReceiver m_receiversReceiver = new BroadcastReceiver()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			// The broadcast carries the whole selection, so it replaces the list rather than
			// adding to it.
			m_receivers = (ArrayList<User>) _intent.getSerializableExtra(CommunitySearchUsersAc.SELECTED_USERS_RESULT_EXTRA);
			m_receiverTxt.setText(m_receivers.isEmpty() ? getString(R.string.choose_receiver) : receiversString());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_my_message_create);
		m_receiverTxt = (TextView) findViewById(R.id.choose_receiver_txt);
		m_receiverTxt.setOnClickListener(this);
		findViewById(R.id.send_btn).setOnClickListener(this);

		IntentFilter filter = new IntentFilter("GET_MSG_RECEIVERS_ACTION");
		// From TIRAMISU on, a receiver registered at runtime must state whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(m_receiversReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(m_receiversReceiver, filter);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate; a registered receiver must be removed before
		// the activity goes.
		unregisterReceiver(m_receiversReceiver);
		super.onDestroy();
	}

	private String receiversString()
	{
		StringBuilder names = new StringBuilder();
		for (User u : m_receivers)
			names.append(names.length() > 0 ? ", " : "").append(u.getNickName());
		return names.toString();
	}

	@Override
	public void onClick(View _v)
	{
		if (_v == m_receiverTxt)
		{
			startActivity(new Intent(this, CommunitySearchUsersAc.class));
		}
		else if (_v.getId() == R.id.send_btn)
		{
			if (m_receivers.isEmpty())
			{
				Toast.makeText(this, R.string.choose_receiver, Toast.LENGTH_SHORT).show();
				return;
			}
			MyMessage msg = new MyMessage();
			msg.setSubject(((EditText) findViewById(R.id.subject_edt)).getText().toString());
			msg.setMessageText(((EditText) findViewById(R.id.message_edt)).getText().toString());
			msg.setDateSent(new Date());
			// Only the ids go to the server; the User objects stay for the receiver names in the
			// local copy.
			Integer[] ids = new Integer[m_receivers.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = m_receivers.get(i).getId();
			new SendTask(ids, msg).execute();
		}
	}

	class SendTask extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog m_progress = null;
		private Integer[] m_ids;
		private MyMessage m_msg;

		SendTask(Integer[] _ids, MyMessage _msg)
		{
			m_ids = _ids;
			m_msg = _msg;
		}

		@Override
		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(CommunityMyMessageCreateAc.this);
			m_progress.setTitle(R.string.send_dlg_title);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean sent = UpmoveApiGateway.getInstance().sendMessage(m_ids, m_msg);
			if (sent)
				new UpmoveDataBaseHelper(CommunityMyMessageCreateAc.this).insertOutgoingMsg(receiversString(),
						m_msg.getSubject(), m_msg.getMessageText(), m_msg.getDateSent(), null);
			return sent;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			m_progress.dismiss();
			// On failure the screen stays open with the text, so sending can be tried again.
			if (result)
				finish();
			else
				Toast.makeText(CommunityMyMessageCreateAc.this, R.string.sending_failed_toast, Toast.LENGTH_SHORT).show();
		}
	}
}
