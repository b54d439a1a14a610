/*
 * Sends the device's Android ID and push token to the server through the gateway, on a background
 * thread.
 */
package com.zalledor.upmove.asynctask;

import android.os.AsyncTask;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class SendPushRegistration extends AsyncTask<Void, Void, Void>
{
	// members
	private String m_token = "";
	
	/**
	 * Both defaults are replaced by the constructor arguments, even when those are null.
	 */
	private String m_androidId = "noID";

	/**
	 * 
	 * @param _androidId
	 * @param _token
	 */
	public SendPushRegistration(final String _androidId, final String _token)
	{
		m_androidId = _androidId;
		m_token = _token;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{	
		// send token
		UpmoveApiGateway.getInstance().sendPushToken(m_androidId, m_token);
			
		return null;
	}
}
