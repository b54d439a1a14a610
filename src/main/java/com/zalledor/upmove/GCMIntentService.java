/*
 * Receives GCM push callbacks. Registration ids are passed to one static callback. Incoming
 * messages are logged and, when they carry a "message" extra, shown as a notification. Tapping the
 * notification opens GCMDialog with the title, info and message as extras.
 */
package com.zalledor.upmove;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.zalledor.upmove.activities.GCMDialog;

public final class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = GCMIntentService.class.getSimpleName();
	
	/**
	 * Static, so one callback serves every service instance. It must be set before registration
	 * finishes, or the id is only logged.
	 */
	private static IGCMRegistrationCallback m_callback = null;
	
	public interface IGCMRegistrationCallback {
		public void registered(final String _regid);
	}
	
	public final static void setRegistrationCallback(final IGCMRegistrationCallback _callback) {
		m_callback = _callback;
	}
	
	@Override
	protected String[] getSenderIds(Context _ctx) {
		return new String[] { "YOUR_GCM_SENDER_ID" };
	}

	@Override
	protected void onError(Context _ctx, String _msg) {
		Log.w(TAG, "[onError] "+_msg);
	}
	
	@Override
	protected void onMessage(Context _ctx, Intent _intent) {
		Log.w(TAG, "[onMessage] "+_intent);
		Bundle keyvalues = _intent.getExtras();
		// Every extra is logged at verbose level before the message is read.
		for (String k : keyvalues.keySet()) {
			Log.v(TAG, "[extras] "+k+" "+keyvalues.get(k));
		}
		final String msg = _intent.getExtras().getString("message");
		// Pushes without a "message" string produce no notification.
		if (msg != null) {
			showNotification(_ctx, msg);
		}
	}
	
	@Override
	protected void onRegistered(Context _ctx, String _regid) {
		Log.w(TAG, "[onRegistered] "+_regid);
		if (m_callback != null) {
			m_callback.registered(_regid);
		}
	}
	
	@Override
	protected void onUnregistered(Context _ctx, String _regid) {
		Log.w(TAG, "[onUnregistered] "+_regid);
	}
	
	private void showNotification(Context _ctx, final String _message) {
		Log.i(TAG, "### show Notification");
		final NotificationManager nmanager = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final Intent nintent = new Intent(_ctx, GCMDialog.class);
		nintent.putExtra("com.brisalor.gcmtitle", getNotificationTitle());
		nintent.putExtra("com.brisalor.gcminfo", getNotificationInfo());
		nintent.putExtra("com.brisalor.gcmmsg", _message);
		// The request code comes from the current time, so intents created in different
		// milliseconds do not match an earlier PendingIntent and each keeps its own message extra.
		final PendingIntent pnintent = PendingIntent.getActivity(_ctx, (int) System.currentTimeMillis(),
				nintent, PendingIntent.FLAG_IMMUTABLE);
		
		final NotificationCompat.Builder ncbuild = new NotificationCompat.Builder(_ctx);
		ncbuild.setSmallIcon(R.drawable.notification_icon);
		ncbuild.setContentIntent(pnintent);
		ncbuild.setContentTitle(getNotificationTitle());
		ncbuild.setContentInfo(getNotificationInfo());
		ncbuild.setContentText(_message);
		ncbuild.setAutoCancel(true);
		final Notification note = ncbuild.getNotification();
		// The id is also time-based, so each message adds a new notification beside earlier ones
		// instead of replacing them; auto-cancel removes it when tapped.
		nmanager.notify((int)System.currentTimeMillis(), note);
	}
	
	private final String getNotificationTitle() {
		return getApplicationContext().getString(R.string.app_name);
	}
	
	private final String getNotificationInfo() {
		return "Upmove Info";
	}
}
