// Stand-in for the Play in-app billing helper (v3), which no registry serves, and for the Play
// store behind it, which can't be had here. Setup succeeds, every purchase answers unpaid and the
// inventory is empty; only a test's own call to setSelling(true) makes purchases succeed.
package billing;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult _result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult _result, Purchase _purchase);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult _result, Inventory _inventory);
	}

	private static boolean s_selling = false;
	private static final Map<String, Purchase> s_owned = new HashMap<String, Purchase>();

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_setupDone = false;
	private boolean m_disposed = false;

	/**
	 * The Play helper keeps the key to verify purchase signatures; both arguments are ignored
	 * here.
	 */
	public IabHelper(Context _ctx, String _base64PublicKey)
	{
	}

	/** For tests only: whether the store sells (true) or answers unpaid (false, the default). */
	public static synchronized void setSelling(boolean _selling)
	{
		s_selling = _selling;
		if (!_selling) {
			s_owned.clear();
		}
	}

	public void startSetup(final OnIabSetupFinishedListener _listener)
	{
		m_setupDone = true;
		post(new Runnable() {
			public void run()
			{
				_listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public boolean checkSetupDone()
	{
		return m_setupDone && !m_disposed;
	}

	/**
	 * Skips the Play helper's checks for finished setup and for another flow already running.
	 */
	public void launchPurchaseFlow(Activity _act, final String _sku, int _requestCode,
			final OnIabPurchaseFinishedListener _listener, String _extraData)
	{
		final Purchase bought;
		synchronized (IabHelper.class) {
			bought = s_selling ? new Purchase(_sku, System.currentTimeMillis()) : null;
			if (bought != null) {
				s_owned.put(_sku, bought);
			}
		}
		post(new Runnable() {
			public void run()
			{
				if (bought != null) {
					_listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), bought);
				} else {
					_listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
							"Kauf nicht abgeschlossen: das Produkt wurde nicht bezahlt."), null);
				}
			}
		});
	}

	/**
	 * The Play helper uses the subscription type and fails if subscriptions are unsupported; here
	 * it is a plain purchase.
	 */
	public void launchSubscriptionPurchaseFlow(Activity _act, String _sku, int _requestCode,
			OnIabPurchaseFinishedListener _listener, String _extraData)
	{
		launchPurchaseFlow(_act, _sku, _requestCode, _listener, _extraData);
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener _listener)
	{
		final Inventory inv;
		synchronized (IabHelper.class) {
			inv = new Inventory(s_owned);
		}
		post(new Runnable() {
			public void run()
			{
				_listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** The purchase flow answers without an activity of its own, so no result is ever its own. */
	public boolean handleActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		return false;
	}

	public void dispose()
	{
		m_disposed = true;
	}

	private void post(final Runnable _r)
	{
		m_handler.post(new Runnable() {
			public void run()
			{
				if (!m_disposed) {
					_r.run();
				}
			}
		});
	}
}
