// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves: the
// service base class. A REGISTRATION intent (see GCMRegistrar) reaches onRegistered, a pushed
// message (a RECEIVE intent that the host delivers) reaches onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context _ctx);

	protected abstract void onError(Context _ctx, String _errorId);

	protected abstract void onMessage(Context _ctx, Intent _intent);

	protected abstract void onRegistered(Context _ctx, String _registrationId);

	protected abstract void onUnregistered(Context _ctx, String _registrationId);

	@Override
	protected void onHandleIntent(Intent _intent)
	{
		Context ctx = getApplicationContext();
		// A REGISTRATION intent without an id always reports SERVICE_NOT_AVAILABLE here, and
		// onUnregistered is never called, whereas the library reads the error and unregistered
		// extras of the reply.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(_intent.getAction())) {
			String regId = _intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				onRegistered(ctx, regId);
			} else {
				onError(ctx, "SERVICE_NOT_AVAILABLE");
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(_intent.getAction())) {
			onMessage(ctx, _intent);
		}
	}
}
