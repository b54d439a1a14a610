/*
 * Builds five ascending zone thresholds once, at construction, from a maximum heart rate kept in
 * shared preferences. It then maps each incoming heart rate to a zone colour. The constructor must
 * run before calculateAndDisplayHRZ, which checks the rate against the thresholds in order. It
 * then tints the optional body heart view and swaps the menu icon for a coloured animation, which
 * it starts.
 */
package com.zalledor.upmove.sensor;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * The Class HeartRateZone
 */
public class HeartRateZone {

	/** The m_max heart rate. */
	private int m_maxHeartRate = 195;
	
	/** The m_hrz very light. */
	private int m_hrzVeryLight = 0;
	
	/** The m_hrz light. */
	private int m_hrzLight = 0;
	
	/** The m_hrz moderate. */
	private int m_hrzModerate = 0;
	
	/** The m_hrz hard. */
	private int m_hrzHard = 0;
	
	/** The m_hrz very hard. */
	private int m_hrzVeryHard = 0;
	
	/**
	 * calculate heart rate zones from the stored maximum heart rate
	 */
	public HeartRateZone() {
		// Falls back to 195 when the preference is absent, the same as the field's initial value.
		m_maxHeartRate = UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.maxheartrate", 195);
		
		// Each threshold is the maximum times a float factor, rounded to the nearest int; the
		// branches below assume the factors rise from very light to very hard.
		m_hrzVeryLight = Math.round(m_maxHeartRate * Constants.HRM_VERYLIGHT_FACTOR);
		m_hrzLight = Math.round(m_maxHeartRate * Constants.HRM_LIGHT_FACTOR); 
		m_hrzModerate = Math.round(m_maxHeartRate * Constants.HRM_MODERATE_FACTOR);
		m_hrzHard = Math.round(m_maxHeartRate * Constants.HRM_HARD_FACTOR);
		m_hrzVeryHard = Math.round(m_maxHeartRate * Constants.HRM_VERYHARD_FACTOR);
	}
	
	/**
	 * calculate heart rate zone and show appropriate bitmap
	 *
	 * @param _heartRate the heart rate
	 * @param _vHeart the v body heart
	 * @param _vMenu the v menu heart
	 */
	public void calculateAndDisplayHRZ(int _heartRate, ImageView _vHeart, ImageView _vMenu){
		// Branches use strict less-than, so a rate exactly on a threshold belongs to the next
		// zone; both zones below the light threshold show gray.
		if (_heartRate < m_hrzVeryLight) {
			// _vHeart may be null, but _vMenu is used unchecked and must not be.
			if (_vHeart != null) {
				_vHeart.setColorFilter(Color.GRAY,
						android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			_vMenu.setImageResource(R.drawable.ic_hrm_gray);
			// The cast succeeds only if the icon resource is an animation drawable; otherwise it
			// throws ClassCastException.
			AnimationDrawable frameAnimation = (AnimationDrawable) _vMenu
					.getDrawable();
			frameAnimation.start();
		} else if (_heartRate < m_hrzLight) {
			if (_vHeart != null) {
				_vHeart.setColorFilter(Color.GRAY,
						android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			_vMenu.setImageResource(R.drawable.ic_hrm_gray);
			AnimationDrawable frameAnimation = (AnimationDrawable) _vMenu
					.getDrawable();
			frameAnimation.start();
		} else if (_heartRate < m_hrzModerate) {
			if (_vHeart != null) {
				_vHeart.setColorFilter(Color.parseColor("#1795D0"),
						android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			_vMenu.setImageResource(R.drawable.ic_hrm_blue);
			AnimationDrawable frameAnimation = (AnimationDrawable) _vMenu
					.getDrawable();
			frameAnimation.start();
		} else if (_heartRate < m_hrzHard) {
			if (_vHeart != null) {
				_vHeart.setColorFilter(Color.parseColor("#41A62A"),
						android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			_vMenu.setImageResource(R.drawable.ic_hrm_green);
			AnimationDrawable frameAnimation = (AnimationDrawable) _vMenu
					.getDrawable();
			frameAnimation.start();
		} else if (_heartRate < m_hrzVeryHard) {
			if (_vHeart != null) {
				_vHeart.setColorFilter(Color.parseColor("#F29400"),
						android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			_vMenu.setImageResource(R.drawable.ic_hrm_orange);
			AnimationDrawable frameAnimation = (AnimationDrawable) _vMenu
					.getDrawable();
			frameAnimation.start();
		} else {
			if (_vHeart != null) {
				_vHeart.setColorFilter(Color.parseColor("#E2001A"),
						android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			_vMenu.setImageResource(R.drawable.ic_hrm_red);
			AnimationDrawable frameAnimation = (AnimationDrawable) _vMenu
					.getDrawable();
			frameAnimation.start();
		}
	}
}
