/*
 * Shows one OnTour entry handed over in the launching intent: its title, the creator's nickname
 * and rating, its address, category, description and thumbnail. Every null value falls back to
 * empty text, a zero rating or a hidden view, so a partly filled entry still renders. The bottom
 * menu bar starts the map, tour and more screens on top of this one.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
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
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

public class CommunityOnTourDetailAc extends Activity implements View.OnClickListener				
{

	/**
	 * Key under which callers such as CommunityOnTourListAc put the serializable OnTour; onCreate
	 * reads it once.
	 */
	public static final String ONTOUR_EXTRA 	= "ONTOUR_EXTRA";
	private OnTour m_tour											= null;
	
	  private RelativeLayout m_menu_tour,
      m_menu_gps, m_menu_community;
	private RelativeLayout m_menu_more							= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_tour_detail);
    m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
    m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
    m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);
    m_menu_community = (RelativeLayout) findViewById(R.id.menu_community);

    m_menu_gps.setOnClickListener(this);
    m_menu_tour.setOnClickListener(this);
    m_menu_more.setOnClickListener(this);
    m_menu_community.setOnClickListener(this);
		
		m_tour = (OnTour) getIntent().getSerializableExtra(ONTOUR_EXTRA);
		// Without the extra there is nothing to show, so the screen closes at once, and the else
		// branch keeps every later read of m_tour off the null path.
		if (m_tour == null)
		{
			Log.e(getClass().getSimpleName(),
					"activity was called with missing intent extra ONTOUR_EXTRA -> return to previous activity");
			finish();
		}
		else
		{
			String name = m_tour.getName();
			// The creator label is added only when a name exists, so a null name gives an empty
			// title rather than a lone label.
			if (name == null)
				name = "";
			else
				name = getResources().getString(R.string.creator_label) + " " + name;
			((TextView) findViewById(R.id.creator_title_txt)).setText(name);
			
			User creatorUser = m_tour.getUser();
			String nickname = "";
			// No user gives an empty nickname and rating 0, and a user whose rating is null also
			// gets 0, so RatingView always receives a non-null value.
			Float rating = 0f;
			if (creatorUser != null)
			{
				nickname = creatorUser.getNickName();
				rating = creatorUser.getRating();
				if (rating == null)
					rating = 0f;
			}
			
			((TextView) findViewById(R.id.user_title_txt)).setText(nickname);
	    LinearLayout rating_layout = (LinearLayout)this.findViewById(R.id.rating_lay_ref); 
	    RatingView.getRatingView(rating, rating_layout);
			// Postal code and city are joined by one space written after the code: code and city
			// give "10115 Berlin", city alone gives "Berlin", and a code alone keeps its trailing
			// space.
			POILocation location = m_tour.getLocation();
			String street = "";
			String cityPostalCode = "";
			if (location != null)
			{
				if (location.getPostalCode() != null)
					cityPostalCode += location.getPostalCode() + " ";
				if (location.getCity() != null)
					cityPostalCode += location.getCity();
				if (location.getStreet() != null)
					street = location.getStreet();
			}
			((TextView) findViewById(R.id.tourdetail_street_txt)).setText(street);
			((TextView) findViewById(R.id.tourdetail_postal_city_txt)).setText(cityPostalCode);
			TextView category_txt = (TextView) findViewById(R.id.tour_category_txt);
			
			// Constants maps the id to a display name; without an id the category view is set to
			// GONE, so it takes no space in the layout.
			if (m_tour.getCategoryId() != null)
			{
				Log.i(getClass().getSimpleName(),"categoryID: "+m_tour.getCategoryId());
				String categoryName = Constants.getOnTourCategory(m_tour.getCategoryId());
				category_txt.setText(categoryName);		
			}
			else
			{
				category_txt.setVisibility(View.GONE);
			}

			String description = m_tour.getDescription();
			if (description == null)
				description = "";
			((TextView) findViewById(R.id.tourdetail_description)).setText(description);

			// The download starts only when a URL exists, with R.drawable.ic_missing passed as the
			// fallback image; otherwise the ImageView keeps what the layout gives it.
			if (m_tour.getThumbnailUrl() != null)
			{
				ImageView thumb_imgvw = (ImageView) findViewById(R.id.tourdetail_img);
				UpmoveApiGateway.getInstance().downloadImage(m_tour.getThumbnailUrl(), thumb_imgvw, 
						R.drawable.ic_missing, null) ;
			}
		}
	}
	
	@Override
  public void onClick(View _v)
  {
    // Each menu item starts a new activity, leaving this one on the back stack; a click from any
    // other view, the community item included, matches no branch.
    if (_v == m_menu_gps)
    {
      Intent i = new Intent(this, MainAc.class);
      startActivity(i);
    }
    else if (_v == m_menu_tour)
    {
      Intent i = new Intent(this, TourAc.class);
      startActivity(i);
    }
    else if (_v == m_menu_more)
    {
      Intent i = new Intent(this, MoreAc.class);
      startActivity(i);
    }
  }
}
