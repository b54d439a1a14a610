/*
 * Displays the message from the intent and, if it has no read date, tells the server it was viewed
 * on a background task. The sender is optional: a message without one shows an empty name and the
 * layout's own image.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Shows one incoming private message (MESSAGE_EXTRA) and marks it read on the server.
 */
public class CommunityMyMessageDetailAc extends Activity
{

	public static final String MESSAGE_EXTRA = "MESSAGE_EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_my_message_detail);
		final MyMessage msg = (MyMessage) getIntent().getSerializableExtra(MESSAGE_EXTRA);
		// Without a message there is nothing to show, so the screen closes at once.
		if (msg == null)
		{
			finish();
			return;
		}
		User from = msg.getFrom();
		((TextView) findViewById(R.id.user_title_txt)).setText(from != null ? from.getNickName() : "");
		if (from != null && from.getImageUrl() != null)
			UpmoveApiGateway.getInstance().downloadImage(from.getImageUrl(), (ImageView) findViewById(R.id.avatar_title_img),
					R.drawable.ic_missing, null);
		((TextView) findViewById(R.id.message_title_txt)).setText(msg.getSubject());
		((TextView) findViewById(R.id.message_description_txt)).setText(msg.getMessageText());

		// Already read messages make no server call. The folder list reloads on resume and picks
		// up the new state from there.
		if (msg.getDateRead() == null)
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					UpmoveApiGateway.getInstance().viewMessage(msg.getId());
					return null;
				}
			}.execute();
		}
	}
}
