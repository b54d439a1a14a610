/*
 * Shows a forum topic from the serializable TOPIC_EXTRA with its answers in a list. Answers reload
 * in onResume, so coming back from TopicCreateAc after posting refreshes the list. A locked topic
 * hides the answer button; otherwise the button opens TopicCreateAc with the topic id, but only
 * when a username is stored in shared preferences, and without one a toast asks the user to log
 * in.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.AnswersAdapter;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class TopicDetailAc extends Activity implements View.OnClickListener
{

	private ForumTopic m_topic;
  public static final String TOPIC_EXTRA = "TOPIC_EXTRA";

	private ListView m_list = null;
	private AnswersAdapter m_answersAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_topic_detail);
		m_list = (ListView) findViewById(R.id.answers_list);
		// Null data keeps the list empty until FillListTask returns.
		m_answersAdapter = new AnswersAdapter(null, LayoutInflater.from(this));
		m_list.setAdapter(m_answersAdapter);

		m_topic = (ForumTopic) getIntent().getSerializableExtra(TOPIC_EXTRA);
		if (m_topic == null)
		{
			Log.e(getClass().getSimpleName(), "activity was called with missing intent extra TOPIC_EXTRA -> return to previous activity");
			// Calling finish inside onCreate makes Android go straight to onDestroy without
			// onResume, so FillListTask never runs with a null topic.
			finish();
		}
		else
		{
			String topicTitle = m_topic.getName();
			if (topicTitle == null)
        topicTitle = "";
			((TextView) findViewById(R.id.title_txt)).setText(topicTitle);

			Button answerButton = (Button) findViewById(R.id.action_btn);
			answerButton.setText(R.string.answer_topic);
			if (m_topic.isLocked())
			{
				answerButton.setVisibility(View.GONE);
			}
			else
			{
				answerButton.setOnClickListener(this);
			}

		}

	}

  @Override
	protected void onResume()
	{
		super.onResume();
		// Each resume starts a fresh load, including the first show after onCreate.
		new FillListTask().execute();
	}

	@Override
	public void onClick(View _v)
	{
		if (_v.getId() == R.id.action_btn)
		{
		        // Mode 0 is Context.MODE_PRIVATE, and a null username is taken to mean the user is
		        // not logged in.
		        String username = getSharedPreferences("com.zalledor.upmove", 0).getString("com.brisalor.username", null);
		        if (username == null)
		        {
			    Toast.makeText(this, getResources().getString(R.string.login_necessary_toast), Toast.LENGTH_LONG).show();
		        }
		        else
		        {
		            	Intent i = new Intent(this, TopicCreateAc.class);
		            	i.putExtra(TopicCreateAc.TOPIC_ID_EXTRA, m_topic.getId());
			    	startActivity(i);
		        }
		}
	}

	class FillListTask extends AsyncTask<Void, Void, ForumAnswer[]>
	{

		private ProgressDialog m_progress = null;

		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(TopicDetailAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		@Override
		protected ForumAnswer[] doInBackground(Void... params)
		{
			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			return (gateway.getTopicAnswers(m_topic.getId()));
		}

		@Override
		protected void onPostExecute(ForumAnswer[] result)
		{
			// A null result from the gateway is passed to the adapter unchanged.
			m_answersAdapter.setData(result);
			m_progress.dismiss();
		}

	}
}
