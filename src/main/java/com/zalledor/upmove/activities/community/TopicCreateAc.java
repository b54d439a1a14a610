/*
 * Posts a new forum entry built from the subject and message fields. The screen needs a category
 * id, a topic id or both as int extras; TopicDetailAc passes a topic id. Both ids, null when
 * absent, go to createForumEntry on a background task. On success the screen closes; on failure a
 * toast shows and the typed text stays for another try.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class TopicCreateAc extends Activity implements View.OnClickListener
{

	public static final String CATEGORY_ID_EXTRA 	= "CATEGORY_ID_EXTRA";
	public static final String TOPIC_ID_EXTRA 	= "TOPIC_ID_EXTRA";

	private Integer m_categoryID = null;
	private Integer m_topicID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_topic_create);

		// -1 is the default for a missing extra and becomes null, so an id of -1 cannot be passed
		// through.
		m_categoryID = getIntent().getIntExtra(CATEGORY_ID_EXTRA, -1);
		if (m_categoryID == -1)
			m_categoryID = null;

		m_topicID = getIntent().getIntExtra(TOPIC_ID_EXTRA, -1);
		if (m_topicID == -1)
			m_topicID = null;

		// At least one id is needed; when both are present, both are sent.
		if (m_categoryID == null && m_topicID == null)
		{
			Log.e(getClass().getSimpleName(), "activity was called with missing intent extra CATEGORY_ID_EXTRA or TOPIC_ID_EXTRA -> return to previous activity");
			finish();
		}
		else
			findViewById(R.id.create_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View _v)
	{
		if (_v.getId() == R.id.create_btn)
		{
			String subject = ((EditText) findViewById(R.id.subject_edt)).getText().toString();
			String message = ((EditText) findViewById(R.id.message_edt)).getText().toString();
			// The constructor takes the message first and the subject second, the reverse of
			// createForumEntry's order.
			new CreateTopicTask(message, subject).execute();
		}
	}

	class CreateTopicTask extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog m_progress = null;
		private String m_subject = "";
		private String m_message = "";

		public CreateTopicTask(String _message, String _subject)
		{ 
			// A null text is replaced by "", so the gateway never receives null for subject or
			// message.
			if (_message != null) m_message = _message;
			if (_subject != null) m_subject = _subject;
		}

		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(TopicCreateAc.this);
			m_progress.setTitle(R.string.send_dlg_title);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Log.i(getClass().getSimpleName(), "categoryID: "+String.valueOf(m_categoryID) +" topicID: "+String.valueOf(m_topicID)+ " subject: "+m_subject+" message: " + m_message);
			return (UpmoveApiGateway.getInstance().createForumEntry(m_subject, m_message, m_topicID, m_categoryID));
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// The dialog is closed before finish, so it does not outlive the activity's window.
			m_progress.dismiss();
			if (!result)
			{
				Toast.makeText(TopicCreateAc.this, R.string.sending_failed_toast, Toast.LENGTH_SHORT).show();
			}
			else
			{
				TopicCreateAc.this.finish();
			}
		}

	}
}
