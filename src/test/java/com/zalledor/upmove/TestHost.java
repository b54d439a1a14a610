package com.zalledor.upmove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * The host's part that a phone would do and Robolectric does not: mounted external storage and the
 * granted permissions; shared by the tests and the start command.
 */
public class TestHost
{
	public static Application prepare()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_PHONE_STATE);
		return app;
	}

	/** The gateway as the app's start-up leaves it, with its tour cache emptied. */
	public static UpmoveApiGateway gateway()
	{
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		gw.init(prepare());
		gw.resetTourCache();
		return gw;
	}
}
