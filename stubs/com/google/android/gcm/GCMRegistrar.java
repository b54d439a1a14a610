// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves, and for
// the push servers behind it, which can't be had here. Registering makes an id on this device and
// hands it to the app's GCMBaseIntentService subclass as a REGISTRATION intent.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	/** Every device here has the push service. */
	public static void checkDevice(Context _ctx)
	{
	}

	/** The manifest is checked by aapt and the tests. */
	public static void checkManifest(Context _ctx)
	{
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context _ctx)
	{
		return prefs(_ctx).getString(KEY_REG_ID, "");
	}

	public static void register(Context _ctx, String... _senderIds)
	{
		// The sender ids are ignored and the id is a random UUID stored at once, unlike the
		// library, which sends a REGISTER request to the push service and stores the id only when
		// the REGISTRATION reply comes back.
		String regId = UUID.randomUUID().toString();
		prefs(_ctx).edit().putString(KEY_REG_ID, regId).commit();

		Intent i = new Intent(ACTION_REGISTRATION);
		i.setClassName(_ctx, intentServiceClassName(_ctx));
		i.putExtra(EXTRA_REGISTRATION_ID, regId);
		_ctx.startService(i);
	}

	/** The app's service that extends GCMBaseIntentService, as its manifest declares it. */
	static String intentServiceClassName(Context _ctx)
	{
		try {
			ServiceInfo[] services = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(),
					PackageManager.GET_SERVICES).services;
			for (ServiceInfo s : services) {
				if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(s.name, false, _ctx.getClassLoader()))) {
					return s.name;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("no GCMBaseIntentService in the manifest", e);
		}
		throw new IllegalStateException("no GCMBaseIntentService in the manifest");
	}

	private static SharedPreferences prefs(Context _ctx)
	{
		return _ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
