package com.zalledor.upmove.views;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalledor.upmove.R;

public class RatingView
{
	/**
	 * Sets star images in the given layout for a rating: one full star per whole point, at most
	 * five, the rest empty.
	 */
	public static LinearLayout getRatingView(float _starValue, LinearLayout _starsLayout)
	{
		Float stars = _starValue;
		if (stars != null) 
		{
			ImageView[] starContainers = new ImageView[5];
			
			LinearLayout lin = _starsLayout;
		
			ImageView star1 = (ImageView) lin.findViewById(R.id.star1);
	    	starContainers[0] = star1;
	    	
	    	ImageView star2 = (ImageView) lin.findViewById(R.id.star2);
	    	starContainers[1] = star2;
	    	
	    	ImageView star3 = (ImageView) lin.findViewById(R.id.star3);
	    	starContainers[2] = star3;
	    	
	    	ImageView star4 = (ImageView) lin.findViewById(R.id.star4);
	    	starContainers[3] = star4;
	    	
	    	ImageView star5 = (ImageView) lin.findViewById(R.id.star5);
	    	starContainers[4] = star5;
	    	
	    	// Floor keeps only whole stars, e.g. 3.7 gives three full stars.
	    	int countFullstars = (int)Math.floor(_starValue);
	    	if(countFullstars > 5)
	    		countFullstars = 5;
	    	
	    	// every star is set, so a recycled row keeps none of an earlier row's stars
	    	for(int i = 0; i < 5; ++i)
	    	{
	    		starContainers[i].setImageResource(i < countFullstars ? R.drawable.star_full : R.drawable.star_empty);
	    	}
	    	
	    	// half star for the remaining fraction, if a star is left for it
	    	if (countFullstars < 5 && _starValue - countFullstars >= 0.5f && _starValue - countFullstars < 1.0f)
	    	{
	    		starContainers[countFullstars].setImageResource(R.drawable.star_half);
	    	}
			return lin;
		}
				
		ImageView[] starContainers = new ImageView[5];
			
        for(int i = 0; i < 5; ++i)
        {
    	    starContainers[i].setImageResource(R.drawable.star_empty);
        }		
		return _starsLayout;
	}
}
