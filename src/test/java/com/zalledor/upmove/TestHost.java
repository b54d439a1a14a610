package com.zalledor.upmove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import apiserver.ApiServer;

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

	private static ApiServer s_server;

	/**
	 * The replacement API server (one per JVM, reused), its address put into the setting the
	 * gateway's init reads. Call it before the gateway's init.
	 */
	public static ApiServer startServer()
	{
		if (s_server == null) {
			s_server = ApiServer.start();
		}
		prepare().getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE).edit()
				.putString("com.brisalor.apiurl", s_server.getUrl()).commit();
		return s_server;
	}
}
