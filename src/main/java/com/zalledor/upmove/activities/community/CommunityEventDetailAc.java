/*
 * Displays one community event passed in through the intent under EVENT_EXTRA: creator line,
 * rating, address, start and end times, description, category and image. It also offers a bottom
 * menu for jumping to other sections. Most fields come straight from the Event object, with empty
 * text or hidden views when values are missing. Only the category needs a server lookup, done in
 * GetCategoryTask, and the thumbnail is handed to the gateway's image downloader.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.MoreAc;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommunityEventDetailAc extends Activity implements
		View.OnClickListener {

	private RelativeLayout m_menu_gps, m_menu_tour, m_menu_community;
	private RelativeLayout m_menu_more = null;

	/**
	 * Key under which callers must store a serializable Event before starting this activity.
	 */
	public static final String EVENT_EXTRA = "EVENT_EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_event_detail);

		m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
		m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
		m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);
		m_menu_community = (RelativeLayout) findViewById(R.id.menu_community);

		m_menu_gps.setOnClickListener(this);
		m_menu_tour.setOnClickListener(this);
		m_menu_more.setOnClickListener(this);
		m_menu_community.setOnClickListener(this);

		Event event = (Event) getIntent().getSerializableExtra(EVENT_EXTRA);
		// Without an event nothing is bound; the activity closes itself and control returns to the
		// caller.
		if (event == null) {
			Log.e(getClass().getSimpleName(), getClass().getSimpleName()
					+ " was called without intent extra " + EVENT_EXTRA
					+ " -> return to previous activity");
			finish();
		} else {
			// The event's name fills the creator line, prefixed with the creator label and a
			// space. A null name leaves the line empty, with no label.
			String creatorTitle = event.getName();
			if (creatorTitle == null) {
				creatorTitle = "";
			} else {
				creatorTitle = getResources().getString(
						R.string.creator_label)
						+ " " + creatorTitle;
			}
			((TextView) findViewById(R.id.creator_title_txt))
					.setText(creatorTitle);

			User creatorUser = event.getUser();
			String userName = "";
			// Falls back to 0 both when there is no user and when the user has no rating, so
			// RatingView always gets a non-null value.
			Float rating = 0f;
			if (creatorUser != null) {
				userName = creatorUser.getNickName();
				rating = creatorUser.getRating();
				if (rating == null) {
					rating = 0f;
				}
			}

			((TextView) findViewById(R.id.user_title_txt)).setText(userName);
			LinearLayout rating_layout = (LinearLayout) findViewById(R.id.rating_lay_ref);
			
			RatingView.getRatingView(rating, rating_layout);
			
			POILocation location = event.getLocation();
			String cityPostal = "";
			String street = "";
			if (location != null) {
				// Postal code and city are joined with one space: "1010" and "Town" give "1010
				// Town". A city alone has no leading space; a postal code alone keeps a trailing
				// space.
				if (location.getPostalCode() != null)
					cityPostal += location.getPostalCode() + " ";
				if (location.getCity() != null)
					cityPostal += location.getCity();
				if (location.getStreet() != null)
					street = location.getStreet();
			}

			((TextView) findViewById(R.id.eventdetail_street_txt))
					.setText(street);
			((TextView) findViewById(R.id.eventdetail_postal_city_txt))
					.setText(cityPostal);

			Date date = event.getDateStart();
			if (date != null) {
				// The label is joined directly to the formatted date, so any separator must be
				// part of the string resource. Without a date, the view keeps its layout text.
				String startTxt  = getResources().getString(R.string.start_label);
				
				// Two-digit day and month, four-digit year and 24-hour time, formatted with the
				// device's default locale.
				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				startTxt += format.format(date);
				((TextView) findViewById(R.id.eventdetail_start))
						.setText(startTxt);
			}

			date = event.getDateEnd();
			if (date != null) {
				String endTxt = getResources().getString(R.string.end_label);

				SimpleDateFormat format = new SimpleDateFormat(
						"dd.MM.yyyy HH:mm");
				endTxt += format.format(date);
				((TextView) findViewById(R.id.eventdetail_end)).setText(endTxt);
			}

			String fulldescrition = event.getDescription();
			if (fulldescrition == null)
				fulldescrition = "";
			((TextView) findViewById(R.id.eventdetail_description))
					.setText(fulldescrition);
					
			// A category id starts the lookup; without one, the label is hidden right away.
			if(event.getCategoryId() != null){
				GetCategoryTask task = new GetCategoryTask(event.getCategoryId());
				task.execute();
			} else {
						
				findViewById(R.id.event_category_txt).setVisibility(View.GONE);
			}
			
			
			
			
			// Without a thumbnail URL, the image view keeps whatever the layout defines.
			if (event.getThumbnailUrl() != null) {
				ImageView thumb_imgvw = (ImageView) findViewById(R.id.eventdetail_img);
				UpmoveApiGateway.getInstance().downloadImage(event.getThumbnailUrl(), thumb_imgvw, R.drawable.ic_missing, null);
			}

		}

	}

	@Override
	public void onClick(View _v) {
		// The community entry is registered but matches no branch, so tapping it does nothing on
		// this screen.
		if (_v == m_menu_gps) {
			Intent intent = new Intent(this, MainAc.class);
			startActivity(intent);
		} else if (_v == m_menu_tour) {
			Intent intent = new Intent(this, TourAc.class);
			startActivity(intent);
		} else if (_v == m_menu_more) {
			Intent intent = new Intent(this, MoreAc.class);
			startActivity(intent);
		}
	}
	
	 /**
	  * Looks up the event's category off the UI thread, then shows its title or hides the category
	  * label.
	  */
	 class GetCategoryTask extends AsyncTask<Void, Void, Categories>{

		private Integer m_categoryId = null;
		
		public  GetCategoryTask(Integer _categoryId) {
			m_categoryId = _categoryId;
		}
		
		@Override
		protected Categories doInBackground(Void... params) {
			Categories category = null;
			if(m_categoryId != null){
				UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
				category = gateway.getCategoryById(getApplicationContext(), m_categoryId);	
			}
			
			return category;
		}

		@Override
		protected void onPostExecute(Categories result) {
			super.onPostExecute(result);
			// A null category, whether from a missing id or a lookup that found nothing, hides the
			// label, just as when the event has no category id.
			if(result != null){
				
				((TextView)findViewById(R.id.event_category_txt)).setText(result.getTitle());
			} else {
				((TextView)findViewById(R.id.event_category_txt)).setVisibility(View.GONE);
			}
			
		}
		
		
		
	}

}
