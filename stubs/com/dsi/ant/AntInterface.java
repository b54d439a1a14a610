package com.dsi.ant;

import android.content.Context;

/**
 * Stand-in for the ANT radio API's AntInterface (the ANT+ sensor radio of some phones), which no
 * registry serves. Only the support check that the app calls: there is no ANT radio here.
 */
public class AntInterface
{
	public static boolean hasAntSupport(Context _ctx)
	{
		return false;
	}
}
