/*
 * Reports a banner ad's display count to the server on a background thread, packing id and count
 * into a parameter object.
 */
package com.zalledor.upmove.asynctask;

import android.os.AsyncTask;

import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class UpdateAdTask extends AsyncTask<Void, Void, Void>
{
	// members
	private UpdateShowBannerAdsParameter m_parameter = null;

	/**
	 * 
	 * @param _id
	 * @param _count
	 */
	public UpdateAdTask(final int _id, final int _count)
	{
		// The parameter is built when the task is created, so the values passed in are the ones
		// sent.
		m_parameter = new UpdateShowBannerAdsParameter(_id, _count);
	}

	@Override
	protected Void doInBackground(Void... _params)
	{
		// update banner ad display count
		UpmoveApiGateway.getInstance().updateShowBannerAds(m_parameter);

		return null;
	}
}
