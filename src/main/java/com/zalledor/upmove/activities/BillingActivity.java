/*
 * Connects to in-app billing when the activity is created and turns purchases into unlocked
 * features. onCreate builds the helper with the gateway's public key. Once setup succeeds, it
 * queries owned purchases, but only once per gateway restore flag. The inventory listener unlocks
 * every owned SKU that is listed, and the purchase listener unlocks a new purchase and reports it
 * to the server. onActivityResult passes the purchase flow's result back to the helper, and
 * onDestroy disposes of the helper.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;

import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Base of the screens that sell upgrades: sets up the billing helper, unlocks a bought or restored
 * product through its com.brisalor.billing.* setting and reports the purchase to the server.
 */
public abstract class BillingActivity extends Activity {

	private static final String TAG = BillingActivity.class.getSimpleName();

	/**
	 * Only these SKUs are checked when owned purchases are restored; a SKU missing here is
	 * unlocked only by the purchase listener.
	 */
	private static final String[] SKUS = { Constants.BILL_ID_GPSEXPANSION, Constants.BILL_ID_SHAREEMAIL,
			Constants.BILL_ID_WANDERKARTE, Constants.BILL_ID_OPENCYCLEMAP, Constants.BILL_ID_WINTERMAP,
			Constants.BILL_ID_CYCLOCOMP, Constants.BILL_ID_NOBANNER, Constants.BILL_ID_OCM,
			Constants.BILL_ID_HEARTRATE, Constants.BILL_ID_DOWNLOADSUB };

	/**
	 * Null before onCreate and after onDestroy, which is why onActivityResult and onDestroy test
	 * it.
	 */
	protected IabHelper mHelper;

	/**
	 * Non-null exactly while a wait dialog shows, so repeated setWaitScreen(true) calls open only
	 * one dialog.
	 */
	private ProgressDialog m_waitDialog;

	/**
	 * A cancelled purchase ends silently and other failures show a dialog. On success the product
	 * is unlocked locally first, then the server report runs on a plain thread because it is
	 * network work.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult _result, Purchase _purchase) {
			setWaitScreen(false);

			if (_result.isFailure()) {
				if (_result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					complain(_result.getMessage());
				}
				return;
			}

			unlock(_purchase.getSku());

			final Purchase purchase = _purchase;
			final Context ctx = getApplicationContext();
			new Thread() {
				public void run() {
					UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
					// Purchase time is in milliseconds and the server gets seconds, e.g.
					// 1500000000123 ms becomes 1500000000.
					gw.addPurchase(purchase.getSku(), "", (int) (purchase.getPurchaseTime() / 1000));
					if (Constants.BILL_ID_DOWNLOADSUB.equals(purchase.getSku())) {
						// Only the download subscription changes account data, so only that
						// purchase reloads it, after the report has gone out.
						gw.loadAccountData(ctx);
					}
				}
			}.start();
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult _result, Inventory _inventory) {
			if (_result.isSuccess()) {
				for (String sku : SKUS) {
					if (_inventory.hasPurchase(sku)) {
						unlock(sku);
					}
				}
			} else {
				Log.w(TAG, "inventory query failed: " + _result.getMessage());
			}

			// If UpgradeAc started a restore, its spinner is swapped back for the restore button
			// whether the query worked or not.
			if (UpgradeAc.m_refreshed) {
				UpgradeAc.m_refreshed = false;
				UpgradeAc.m_progress.setVisibility(View.GONE);
				UpgradeAc.m_restore.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		mHelper = new IabHelper(this, UpmoveApiGateway.getInstance().getBase64EncodedPublicKey());
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult _result) {
				UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
				// The query needs a successful setup, the gateway's shared state and no earlier
				// restore; the flag is set right away so later screens skip the query.
				if (_result.isSuccess() && gw.getShared() != null && !gw.isRestoredTransactions()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
					gw.setRestoreTransactions(true);
				}
			}
		});
	}

	/** Sets the setting that unlocks a product: upmove.billing.X becomes com.brisalor.billing.X. */
	private void unlock(String _sku) {
		// The key uses the part after the last dot. A SKU with no dot gives lastIndexOf -1, so
		// substring starts at 0 and uses the whole SKU.
		String key = "com.brisalor.billing." + _sku.substring(_sku.lastIndexOf('.') + 1);
		// commit writes synchronously, so the unlock is stored before the server report starts.
		getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
	}

	void complain(String _message) {
		Log.e(TAG, "billing: " + _message);
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(_message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * Calls that match the current state do nothing: showing while shown or hiding while hidden.
	 */
	void setWaitScreen(boolean _set) {
		if (_set && m_waitDialog == null) {
			m_waitDialog = ProgressDialog.show(this, null, "Bitte warten...", true);
		} else if (!_set && m_waitDialog != null) {
			m_waitDialog.dismiss();
			m_waitDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		// Only request code 10001 is offered to the helper; if the helper is gone or declines the
		// result, normal handling gets it.
		if (_requestCode != 10001 || mHelper == null || !mHelper.handleActivityResult(_requestCode, _resultCode, _data)) {
			super.onActivityResult(_requestCode, _resultCode, _data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled after dispose so a late onActivityResult does not reach a disposed helper.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
}
