/*
 * Feeds an Android list with message rows, inflating one row layout per new view and caching its
 * child views in a ViewHolder stored as the view's tag. getView fills the title from the subject.
 * Its second text line and image come from the sender in the incoming folder, or from the
 * receivers and preview picture when the item is an OutgoingMessage in any other folder. setData
 * swaps folder and array together and notifies the list, so every visible row is rebound under the
 * new folder rule.
 */
package com.zalledor.upmove.adapter.community;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityMyMessageListAc.FOLDER;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.persistence.OutgoingMessage;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class MyMessagesAdapter extends BaseAdapter
{
	// static types
	protected static class ViewHolder
	{
		public TextView m_title_txt;

		public TextView m_info_txt;

		public ImageView m_fromTo_imgvw;

		/**
		 * The rating block in the shared row layout is hidden when the row is inflated, and this
		 * adapter never shows it.
		 */
		public LinearLayout m_rating_layout;
	}

	// members
	private MyMessage[] m_items = null;

	/**
	 * Overwritten by the constructor, so the INCOMING default only holds until then.
	 */
	private FOLDER m_folder = FOLDER.INCOMING;

	private LayoutInflater m_inflater = null;

	public MyMessagesAdapter(MyMessage[] _items,
			FOLDER _folder,
			LayoutInflater _inflater)
	{
		m_inflater = _inflater;

		m_folder = _folder;

		// A null array becomes an empty one here and in setData, so getCount and getItem never
		// dereference null.
		m_items = _items == null ? new MyMessage[0] : _items;
	}

	public FOLDER getFolderType()
	{
		// valueOf on the constant's own name returns that same constant, and each call writes an
		// info log line.
		FOLDER type = FOLDER.valueOf(m_folder.name());
		Log.i(getClass().getSimpleName(), "type: " + type.name());

		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		return m_items.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public MyMessage getItem(int _position)
	{
		MyMessage result = null;

		// Positions at or past the end yield null instead of throwing, but getView reads the
		// result directly, so it relies on the list asking only for positions below getCount.
		if (_position < m_items.length)
		{
			result = m_items[_position];
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int _position)
	{
		// The id is just the position, so the same message gets a different id after setData
		// reorders the array.
		return _position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent)
	{
		ViewHolder holder = null;
		View view = _convertView;

		// Without a recycled view the row is inflated without a parent, and its child lookups are
		// done once and kept in the holder.
		if (_convertView == null)
		{
			view = m_inflater.inflate(R.layout.li_community_message, null);

			holder = new ViewHolder();
			holder.m_title_txt = (TextView) view.findViewById(R.id.li_comm_title);
			holder.m_info_txt = (TextView) view.findViewById(R.id.li_comm_message);
			holder.m_fromTo_imgvw = (ImageView) view.findViewById(R.id.li_comm_avatar);
			holder.m_rating_layout = (LinearLayout) view.findViewById(R.id.rating_lay_ref);
			holder.m_rating_layout.setVisibility(View.GONE);

			view.setTag(holder);

		}
		else
		{
			// A recycled view already carries the holder set on inflation, so no findViewById
			// calls are repeated.
			holder = (ViewHolder) view.getTag();
		}

		// get the message
		MyMessage item = getItem(_position);

		String title = item.getSubject();
		title = title == null ? "" : title;
		holder.m_title_txt.setText(title);

		String fromTo = "";
		// black unless an incoming row is unread, so a recycled blue row does not stay blue
		holder.m_title_txt.setTextColor(view.getResources().getColor(android.R.color.black));

		if (m_folder == FOLDER.INCOMING)
		{
			User fromUser = item.getFrom();
			if (fromUser != null)
			{
				fromTo = fromUser.getNickName();
				fromTo = fromTo == null ? "" : fromTo;

				if (fromUser.getImageUrl() != null)
				{
					UpmoveApiGateway.getInstance().downloadImage(fromUser.getImageUrl(), holder.m_fromTo_imgvw, R.drawable.ic_missing, null);
				}
				else
				{
					holder.m_fromTo_imgvw.setImageResource(R.drawable.ic_missing);
				}
			}
			else
			{
				holder.m_fromTo_imgvw.setImageResource(R.drawable.ic_missing);
			}

			// A missing read date marks the message unread, which shows its title in blue.
			if (item.getDateRead() == null)
			{
				int color = view.getResources().getColor(R.color.upmove_blue);
				holder.m_title_txt.setTextColor(color);
			}
			else
			{
				int color = view.getResources().getColor(android.R.color.black);
				holder.m_title_txt.setTextColor(color);
			}

		}
		else if (item instanceof OutgoingMessage)
		{
			// Outgoing rows show the receivers and a preview picture cropped to fill, where
			// incoming avatars pass no scale type.
			fromTo = ((OutgoingMessage) item).getReceiversString();
			fromTo = fromTo == null ? "" : fromTo;

			// load picture
			String imgUrl = ((OutgoingMessage) item).getPreviewUrl();
			if (imgUrl != null)
			{
				UpmoveApiGateway.getInstance().downloadImage(imgUrl, holder.m_fromTo_imgvw, R.drawable.ic_missing,
						ScaleType.CENTER_CROP);
			}
			else
			{
				holder.m_fromTo_imgvw.setImageResource(R.drawable.ic_missing);
			}

		}
		else
		{
			// Any other item outside the incoming folder gets only the placeholder image and an
			// empty second line.
			Log.e(getClass().getSimpleName(), "wrong type of messages in outgoing folder! should be "
					+ OutgoingMessage.class.getName());
			holder.m_fromTo_imgvw.setImageResource(R.drawable.ic_missing);
		}

		holder.m_info_txt.setText(fromTo);

		return view;
	}

	/**
	 * Folder and items change together before the notify, so rows never mix the old folder rule
	 * with new items.
	 */
	public void setData(FOLDER _folder, MyMessage[] _items)
	{
		m_folder = _folder;
		m_items = _items == null ? new MyMessage[0] : _items;

		notifyDataSetChanged();
	}
}
