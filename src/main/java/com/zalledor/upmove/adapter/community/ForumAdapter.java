/*
 * Lists forum entries by name at one of three levels, areas, categories or topics, chosen by a
 * FORUM_LEVEL value. The level and the items array belong together, because getView casts each
 * item to the class that matches the current level. The constructor and setData turn a null array
 * into an empty one of the matching type. setData lets one adapter step between levels by swapping
 * both values and notifying the list.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityForumListAc;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;

public class ForumAdapter extends BaseAdapter {

	/**
	 * Defaults to the area level until the constructor overwrites it.
	 */
	private CommunityForumListAc.FORUM_LEVEL m_forum_level = CommunityForumListAc.FORUM_LEVEL.AREA;
	private Object[] m_items = null;
	private LayoutInflater m_inflater = null;

	public ForumAdapter(CommunityForumListAc.FORUM_LEVEL forum_level, Object[] items, LayoutInflater inflater) {

		m_forum_level = forum_level;

		m_inflater = inflater;

		// A null array becomes an empty one typed for the level; any level other than AREA or
		// CATEGORY gets a ForumTopic array.
		if (items == null) {
			if (m_forum_level == CommunityForumListAc.FORUM_LEVEL.AREA) {
				items = new ForumArea[0];
			} else if (m_forum_level == CommunityForumListAc.FORUM_LEVEL.CATEGORY) {
				items = new ForumCategory[0];
			} else {
				items = new ForumTopic[0];
			}
		}

		// Items are stored only when a level is given.
		if (m_forum_level != null) {
			m_items = items;
		}
	}

	@Override
	public int getCount() {
		return m_items.length;
	}

	@Override
	public Object getItem(int position) {
		return (position < m_items.length) ? m_items[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.li_community_forum, null);
			holder = new ViewHolder();
			holder.m_title_txt = (TextView) convertView.findViewById(R.id.li_comm_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each item is cast to the class for the current level, so an array whose elements do not
		// match the level throws ClassCastException here.
		if (m_forum_level == CommunityForumListAc.FORUM_LEVEL.AREA) {
			ForumArea fa = (ForumArea) getItem(position);
			holder.m_title_txt.setText(fa.getName());
		} else if (m_forum_level == CommunityForumListAc.FORUM_LEVEL.CATEGORY) {
			ForumCategory fc = (ForumCategory) getItem(position);
			holder.m_title_txt.setText(fc.getName());
		} else {
			ForumTopic ft = (ForumTopic) getItem(position);
			holder.m_title_txt.setText(ft.getName());
		}
		return convertView;
	}

	/**
	 * Level and items are replaced together; with a null level, the stored items stay as they
	 * were, but the list is still notified.
	 */
	public void setData(CommunityForumListAc.FORUM_LEVEL forum_level, Object[] items) {
		m_forum_level = forum_level;

		if (m_forum_level != null) {
			// A null array becomes an empty one typed for the named level.
			if (items == null && m_forum_level == CommunityForumListAc.FORUM_LEVEL.AREA) {
				items = new ForumArea[0];
			} else if (items == null && m_forum_level == CommunityForumListAc.FORUM_LEVEL.CATEGORY) {
				items = new ForumCategory[0];
			} else if (items == null && m_forum_level == CommunityForumListAc.FORUM_LEVEL.TOPIC) {
				items = new ForumTopic[0];
			}
			m_items = items;
		}
		this.notifyDataSetChanged();
	}

	protected static class ViewHolder {
		public TextView m_title_txt;
	}
}
