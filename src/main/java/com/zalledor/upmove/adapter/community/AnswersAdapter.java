/*
 * Binds an array of forum answers to list rows that show the author's avatar, nickname and star
 * rating, then the answer's title and text. A null array from the constructor or setData becomes
 * an empty one, so getCount never sees null. getView reuses rows through a ViewHolder kept in the
 * view tag and rewrites every field on each bind. Where data is absent it falls back to the
 * missing-image drawable, an empty string or a zero rating, so a recycled row keeps nothing from
 * its previous item. Avatar loading is handed to the shared UpmoveApiGateway, with the missing
 * drawable as fallback.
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
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

public class AnswersAdapter extends BaseAdapter {

	private ForumAnswer[] m_items = null;
	private LayoutInflater m_inflater = null;

	public AnswersAdapter(ForumAnswer[] items, LayoutInflater inflater) {
		m_inflater = inflater;
		m_items = (items == null) ? new ForumAnswer[0] : items;
	}

	@Override
	public int getCount() {
		return m_items.length;
	}

	@Override
	public ForumAnswer getItem(int position) {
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
			convertView = m_inflater.inflate(R.layout.li_community_answer, null);
			holder = new ViewHolder();
			holder.m_avatar_imgvw = (ImageView) convertView.findViewById(R.id.avatar_title_img);
			holder.m_nickname_txt = (TextView) convertView.findViewById(R.id.user_title_txt);
			holder.m_msg_title_txt = (TextView) convertView.findViewById(R.id.message_title_txt);
			holder.m_msg_text_txt = (TextView) convertView.findViewById(R.id.message_description_txt);
			holder.m_rating_layout = (LinearLayout) convertView.findViewById(R.id.rating_lay_ref);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ForumAnswer item = getItem(position);
		User u = item.getUser();
		String userName = "";
		// Both the no-user and the no-URL paths set the avatar explicitly, because a recycled
		// ImageView otherwise keeps the previous author's picture.
		if (u != null) {
			userName = u.getNickName();
			if (u.getImageUrl() != null) {
				UpmoveApiGateway.getInstance().downloadImage(u.getImageUrl(), holder.m_avatar_imgvw,
						R.drawable.ic_missing, null);
			} else {
				holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
			}
		} else {
			holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
		}
		holder.m_nickname_txt.setText(userName);

		// A missing user and a null rating both draw as 0, so the stars are redrawn on every bind.
		Float rating = (u != null) ? u.getRating() : null;
		if (rating == null) {
			rating = 0f;
		}
		RatingView.getRatingView(rating, holder.m_rating_layout);

		String title = item.getTitle();
		if (title == null) {
			title = "";
		}
		holder.m_msg_title_txt.setText(title);

		String text = item.getText();
		if (text == null) {
			text = "";
		}
		holder.m_msg_text_txt.setText(text);

		return convertView;
	}

	public void setData(ForumAnswer[] messages) {
		m_items = (messages == null) ? new ForumAnswer[0] : messages;
		// setData replaces the array reference and asks the list to rebind its visible rows.
		this.notifyDataSetChanged();
	}

	/**
	 * Caches the row's avatar, texts and rating container, stored as the row view's tag.
	 */
	protected static class ViewHolder {
		public ImageView m_avatar_imgvw;
		public TextView m_nickname_txt;
		public TextView m_msg_title_txt;
		public TextView m_msg_text_txt;
		public LinearLayout m_rating_layout;
	}
}
