/*
 * Stand-in for the Google Analytics v2 client (EasyTracker), which no registry serves. It sends
 * nothing: the tracker it hands out writes a log line at most.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	private EasyTracker()
	{
	}

	public static EasyTracker getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Ignores the context, from which the real client reads its settings.
	 */
	public void setContext(Context _ctx)
	{
	}

	public static Tracker getTracker()
	{
		return TRACKER;
	}
}
