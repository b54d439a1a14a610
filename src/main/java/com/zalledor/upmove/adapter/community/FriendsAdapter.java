package com.zalledor.upmove.adapter.community;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Lets the user pick recipients from a list of users: each row shows avatar and nickname, plus a
 * check image when selected. Selection lives in a BitSet indexed by row position, flipped by
 * setCheckboxState and read back by getSelectedUsers. setData swaps the users and clears every
 * mark, since the bits refer to positions and not to users.
 */
public class FriendsAdapter extends BaseAdapter {

	private User[] m_users = null;
	/**
	 * Bit i marks the user at position i of the current array.
	 */
	private BitSet m_selections = null;
	private LayoutInflater m_inflater = null;

	public FriendsAdapter(User[] users, LayoutInflater inflater) {
		m_inflater = inflater;
		m_users = (users == null) ? new User[0] : users;
		m_selections = new BitSet(m_users.length);
		if (m_users.length > 0) {
			m_selections.set(0, m_users.length - 1, false);
		}
	}

	public ArrayList<User> getSelectedUsers() {
		ArrayList<User> selected = new ArrayList<User>();

		// BitSet.size() is its bit capacity, which can exceed the user count, typically 64 for
		// three users; getItem returns null past the end, so those indices are skipped.
		for (int i = 0; i < m_selections.size(); i++) {
			User user = getItem(i);

			// Logs each bit with its user, including the empty positions past the end.
			Log.i(getClass().getSimpleName(), "selected: " + m_selections.get(i) + " user: " + user);

			if (m_selections.get(i) == true && user != null) {
				selected.add(user);
			}
		}

		Log.i(getClass().getSimpleName(), "size of receivers: " + selected.size());

		return selected;
	}

	/**
	 * Toggles the mark for one position and redraws the list.
	 */
	public void setCheckboxState(int position) {
		// flip toggles the bit and grows the BitSet if the position lies beyond it.
		m_selections.flip(position);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_users.length;
	}

	@Override
	public User getItem(int position) {
		// A position past the end yields null instead of throwing.
		return (position < m_users.length) ? m_users[position] : null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.li_community_user, null);
			holder = new ViewHolder();
			holder.m_nickname_txt = (TextView) convertView.findViewById(R.id.li_comm_nickname);
			holder.m_checked_imgvw = (ImageView) convertView.findViewById(R.id.li_comm_user_selected);
			holder.m_avatar_imgvw = (ImageView) convertView.findViewById(R.id.li_comm_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = getItem(position);
		// A null user gets the missing avatar but leaves the nickname text as it was.
		if(user != null){
			TextView tView = (TextView) convertView.findViewById(R.id.li_comm_nickname);
			tView.setText(user.getNickName());

			if(user.getImageUrl() != null){
				UpmoveApiGateway.getInstance().downloadImage(user.getImageUrl(), holder.m_avatar_imgvw, R.drawable.ic_missing, null);
			}else {
				holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
			}
		}else{
			holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
		}

		// INVISIBLE rather than GONE keeps the check image's space, so row layout does not shift
		// when a mark toggles.
		if (m_selections.get(position)) {
			holder.m_checked_imgvw.setVisibility(View.VISIBLE);
		} else {
			holder.m_checked_imgvw.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * New users start unselected.
	 */
	public void setData(User[] users) {
		m_users = (users == null) ? new User[0] : users;
		// clear drops every bit, so the earlier positions do not carry over to the new array.
		m_selections.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Caches the check image, the avatar and the nickname view of one row.
	 */
	protected static class ViewHolder {
		public ImageView m_checked_imgvw;
		public ImageView m_avatar_imgvw;
		public TextView m_nickname_txt;
	}
}
