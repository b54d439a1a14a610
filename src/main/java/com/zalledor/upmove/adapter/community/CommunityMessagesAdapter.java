/*
 * Binds community messages to list rows showing the sender's avatar, nickname and star rating next
 * to the message title. A null array from the constructor or setData becomes an empty one. getView
 * reuses rows through a ViewHolder tag and loads avatars through the shared UpmoveApiGateway,
 * falling back to the missing-image drawable. Without a user, the row gets an empty nickname, the
 * fallback image and zero stars.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

public class CommunityMessagesAdapter extends BaseAdapter {

	private CommunityMessage[] m_items = null;
	private LayoutInflater m_inflater = null;

	public CommunityMessagesAdapter(CommunityMessage[] items, LayoutInflater inflater) {
		m_inflater = inflater;
		m_items = (items == null) ? new CommunityMessage[0] : items;
	}

	@Override
	public int getCount() {
		return m_items.length;
	}

	@Override
	public CommunityMessage getItem(int position) {
		// A position past the end yields null instead of throwing.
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
			convertView = m_inflater.inflate(R.layout.li_community_message, null);
			holder = new ViewHolder();
			holder.m_avatar_imgvw = (ImageView) convertView.findViewById(R.id.li_comm_avatar);
			holder.m_comm_title_txt = (TextView) convertView.findViewById(R.id.li_comm_title);
			holder.m_comm_msg_txt = (TextView) convertView.findViewById(R.id.li_comm_message);
			holder.m_rating_layout = (LinearLayout) convertView.findViewById(R.id.rating_lay_ref);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CommunityMessage item = getItem(position);
		User u = item.getUser();

		String nickname = "";
		// The rating is drawn from the message's user. Without one, the stars are empty, so a
		// recycled row does not keep another user's rating.
		if (u != null) {
			nickname = u.getNickName();
			Float rating = u.getRating();
			if (rating == null) {
				rating = 0f;
			}
			RatingView.getRatingView(rating, holder.m_rating_layout);
			// Without an image URL the avatar is reset to the missing drawable, so a recycled row
			// does not keep another user's picture.
			if (u.getImageUrl() != null) {
				UpmoveApiGateway.getInstance().downloadImage(u.getImageUrl(), holder.m_avatar_imgvw,
						R.drawable.ic_missing, null);
			} else {
				holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
			}
		} else {
			holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
			RatingView.getRatingView(0f, holder.m_rating_layout);
		}
		// The title view carries the sender's nickname, and the message view below it carries the
		// message's title.
		holder.m_comm_title_txt.setText(nickname);

		// The item is fetched again by position; it is the same object as item above.
		holder.m_comm_msg_txt.setText(getItem(position).getTitle());

		return convertView;
	}

	public void setData(CommunityMessage[] messages) {
		m_items = (messages == null) ? new CommunityMessage[0] : messages;
		// Replaces the array reference and asks the list to rebind its visible rows.
		this.notifyDataSetChanged();
	}

	/**
	 * Caches the avatar, the two texts and the rating container of one row.
	 */
	protected static class ViewHolder {
		public ImageView m_avatar_imgvw;
		public TextView m_comm_title_txt;
		public TextView m_comm_msg_txt;
		public LinearLayout m_rating_layout;
	}
}
