/*
 * Browses the forum as a three-step drill-down inside one activity. m_level says which list shows,
 * and m_areaId and m_categoryId keep the choices that lead to it. Every level change goes through
 * load, which clears the list, shows the create button only for topics and starts a LoadTask for
 * that level. A tap descends or opens a topic, BACK ascends, and onResume reloads the current
 * level.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.ForumAdapter;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * "Forum" tab: areas, then the categories of an area, then the topics of a category. A topic
 * opens TopicDetailAc; BACK goes up one level. In a category a logged-in user can open a new
 * topic.
 */
public class CommunityForumListAc extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	public enum FORUM_LEVEL
	{
		AREA, CATEGORY, TOPIC
	}

	private FORUM_LEVEL m_level = FORUM_LEVEL.AREA;
	/**
	 * Set when an area is tapped; LoadTask reads it for the category level.
	 */
	private Integer m_areaId = null;
	/**
	 * Set when a category is tapped; used for the topic query and as the category of a new topic.
	 */
	private Integer m_categoryId = null;

	private ForumAdapter m_adapter = null;
	private Button m_createBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_list);
		((TextView) findViewById(R.id.title_txt)).setText("Forum");
		m_createBtn = (Button) findViewById(R.id.action_btn);
		m_createBtn.setText(R.string.create_topic);
		m_createBtn.setOnClickListener(this);

		ListView list = (ListView) findViewById(R.id.community_list);
		// Starts at the area level without data; onResume triggers the first load.
		m_adapter = new ForumAdapter(FORUM_LEVEL.AREA, null, LayoutInflater.from(this));
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Reloads the current level, so a topic created in TopicCreateAc shows on return.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		load(m_level);
	}

	private void load(FORUM_LEVEL _level)
	{
		m_level = _level;
		// the list is emptied at once, so no row of the old level is cast to the new level's type
		m_adapter.setData(_level, null);
		// Creating a topic needs a category id, which is set only once the topic level is reached.
		m_createBtn.setVisibility(_level == FORUM_LEVEL.TOPIC ? View.VISIBLE : View.GONE);
		new LoadTask(_level).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
	{
		Object item = m_adapter.getItem(_position);
		if (m_level == FORUM_LEVEL.AREA)
		{
			m_areaId = ((ForumArea) item).getId();
			load(FORUM_LEVEL.CATEGORY);
		}
		else if (m_level == FORUM_LEVEL.CATEGORY)
		{
			m_categoryId = ((ForumCategory) item).getId();
			load(FORUM_LEVEL.TOPIC);
		}
		else
		{
			Intent i = new Intent(this, TopicDetailAc.class);
			i.putExtra(TopicDetailAc.TOPIC_EXTRA, (ForumTopic) item);
			startActivity(i);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Topic goes to category, category to area, and area leaves the screen. The kept ids make
		// the upper level reload with the same area.
		if (m_level == FORUM_LEVEL.TOPIC)
			load(FORUM_LEVEL.CATEGORY);
		else if (m_level == FORUM_LEVEL.CATEGORY)
			load(FORUM_LEVEL.AREA);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View _v)
	{
		if (_v == m_createBtn)
		{
			// like answering a topic, a new topic needs a logged-in user
			String username = getSharedPreferences("com.zalledor.upmove", 0).getString("com.brisalor.username", null);
			// A missing username counts as not logged in.
			if (username == null)
			{
				Toast.makeText(this, R.string.login_necessary_toast, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent i = new Intent(this, TopicCreateAc.class);
				i.putExtra(TopicCreateAc.CATEGORY_ID_EXTRA, m_categoryId.intValue());
				startActivity(i);
			}
		}
	}

	class LoadTask extends AsyncTask<Void, Void, Object[]>
	{

		/**
		 * The level this task was started for, compared with m_level when the task completes.
		 */
		private FORUM_LEVEL m_taskLevel;

		LoadTask(FORUM_LEVEL _level)
		{
			m_taskLevel = _level;
		}

		@Override
		protected Object[] doInBackground(Void... params)
		{
			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			if (m_taskLevel == FORUM_LEVEL.AREA)
				return (gateway.GetForumAreas());
			else if (m_taskLevel == FORUM_LEVEL.CATEGORY)
				return (gateway.GetForumCategories(m_areaId));
			// Any level other than AREA and CATEGORY loads topics.
			return (gateway.getForumTopics(m_categoryId));
		}

		@Override
		protected void onPostExecute(Object[] result)
		{
			// a result for a level left meanwhile is dropped
			if (m_taskLevel == m_level)
				m_adapter.setData(m_taskLevel, result);
		}
	}
}
