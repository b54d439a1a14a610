/*
 * Stand-in for the tracker of the Google Analytics v2 client, which no registry serves. It sends
 * nothing and only writes a debug log line.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
	private static final String TAG = "Analytics";

	Tracker()
	{
	}

	public void sendView(String _appScreen)
	{
		Log.d(TAG, "view " + _appScreen);
	}

	public void sendEvent(String _category, String _action, String _label, Long _value)
	{
		Log.d(TAG, "event " + _category + " " + _action + " " + _label + " " + _value);
	}
}
