/*
 * Shows a fixed three-row menu and routes by row position. Rows 0 and 1 open
 * CommunityMyMessageListAc with the matching FOLDER, and row 2 opens the message editor.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityMyMessageListAc.FOLDER;

/**
 * "Msg" tab: the folders of the private messages (incoming, outgoing) and a new message.
 */
public class CommunityMyMessageAc extends Activity implements AdapterView.OnItemClickListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_my_message);
		ListView list = (ListView) findViewById(R.id.community_list);
		// The order of these strings must match the positions tested in onItemClick.
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.li_community_forum, R.id.li_comm_title, new String[] {
				getString(R.string.folder_incoming_msg), getString(R.string.folder_outgoing_msg),
				getString(R.string.folder_new_msg) }));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
	{
		// Position 2 is the third row, the new-message entry. Any other row is a folder: 0 is
		// incoming and anything else is outgoing.
		if (_position == 2)
		{
			startActivity(new Intent(this, CommunityMyMessageCreateAc.class));
		}
		else
		{
			Intent i = new Intent(this, CommunityMyMessageListAc.class);
			i.putExtra(CommunityMyMessageListAc.FOLDER_EXTRA, _position == 0 ? FOLDER.INCOMING : FOLDER.OUTGOING);
			startActivity(i);
		}
	}
}
