/*
 * Builds the intents that open the app's screens, putting in the extras the target activity
 * expects.
 */
package com.zalledor.upmove.utilities;

import android.content.Context;
import android.content.Intent;

import com.zalledor.upmove.activities.TourDetailActivity;

/**
 * Intents to the app's screens.
 */
public class IntentUtil
{
	private IntentUtil()
	{
	}

	/** Opens the details of a tour; TourDetailActivity reads both extras. */
	public static Intent getTourDetailIntent(Context _ctx, int _tourId, boolean _isDownloaded)
	{
		Intent intent = new Intent(_ctx, TourDetailActivity.class);
		// These keys must match the ones TourDetailActivity reads; a mismatch means the screen
		// gets no tour.
		intent.putExtra("upmove.tourdetail.id", _tourId);
		intent.putExtra("upmove.tourdetail.isdown", _isDownloaded);
		return intent;
	}
}
