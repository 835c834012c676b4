package com.q1.sdk.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.pay.google.billing.IabBroadcastReceiver;
import com.q1.sdk.pay.google.billing.IabHelper;
import com.q1.sdk.pay.google.billing.IabResult;
import com.q1.sdk.pay.google.billing.ProductRegistry;
import com.q1.sdk.pay.google.billing.Purchase;

/**
 * A standalone billing activity with its own IabHelper and listeners; it uses neither
 * GooglePayHelper nor PurchaseStorage. Only the "premium" and "gas" skus are handled.
 */
public class Q1IabActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {
	// Does the user have the premium upgrade?
	boolean isPremium = false;

	IabHelper mHelper;
	IabBroadcastReceiver mBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String base64EncodedPublicKey = "";

		Log.d("Q1IabActivity", "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);

		Log.d("Q1IabActivity", "Starting setup.");
		mHelper.startSetup(new IabHelper.SetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("Q1IabActivity", "Setup finished.");

				if (!result.isSuccess()) {
					showToast("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					return;
				}

				// Dynamically register for broadcast messages about updated purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(Q1IabActivity.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				registerReceiver(mBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d("Q1IabActivity", "Setup successful. Querying inventory.");
				try {
					mHelper.queryInventoryAsync(mInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					showToast("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, ProductRegistry inventory) {
			Log.d("Q1IabActivity", "Query inventory finished.");

			// onDestroy sets mHelper to null, so callbacks that arrive after it return here.
			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				showToast("Failed to query inventory: " + result);
				return;
			}

			Log.d("Q1IabActivity", "Query inventory was successful.");

			/*
			 * Check for items we own, passing each purchase through
			 * isPurchaseValid().
			 */

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("premium");
			// isPremium is recomputed only by inventory queries.
			isPremium = (premiumPurchase != null && isPurchaseValid(premiumPurchase));
			Log.d("Q1IabActivity", "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));

			// If we own gas, consume it
			Purchase gasPurchase = inventory.getPurchase("gas");
			// Only "gas" is consumed; "premium" stays owned so later queries can see it.
			if (gasPurchase != null && isPurchaseValid(gasPurchase)) {
				Log.d("Q1IabActivity", "We have gas. Consuming it.");
				try {
					mHelper.consumeAsync(inventory.getPurchase("gas"), mConsumeListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					showToast("Error consuming gas. Another async operation in progress.");
					return;
				}
				// This return means the closing log line runs only when there is no gas to
				// consume.
				return;
			}

			Log.d("Q1IabActivity", "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.PurchaseFinishedListener mPurchaseListener = new IabHelper.PurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("Q1IabActivity", "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				showToast("Error purchasing: " + result);
				return;
			}

			Log.d("Q1IabActivity", "Purchase successful.");

			// purchase is only read after the failure check has returned.
			if (purchase.getSku().equals("gas")) {
				// bought gas, so consume it.
				Log.d("Q1IabActivity", "Purchase is gas. Starting gas consumption.");
				try {
					mHelper.consumeAsync(purchase, mConsumeListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					showToast("Error consuming gas. Another async operation in progress.");
					return;
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.ConsumeFinishedListener mConsumeListener = new IabHelper.ConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("Q1IabActivity", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			// We know this is the "gas" sku because it's the only one we consume,
			// so we don't check which sku was consumed.
			if (result.isSuccess()) {
				Log.d("Q1IabActivity", "Consumption successful. Provisioning.");
			} else {
				showToast("Error while consuming: " + result);
			}
			Log.d("Q1IabActivity", "End consumption flow.");
		}
	};

	/** Developer payload check; currently accepts every purchase. */
	boolean isPurchaseValid(Purchase p) {
		p.getOrderId();

		return true;
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		Log.d("Q1IabActivity", "Destroying helper.");
		if (mHelper != null) {
			// disposeWhenFinished lets a running async operation finish; nulling mHelper makes the
			// listeners still pending return early.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	@Override
	public void onPurchasesUpdated() {
		Log.d("Q1IabActivity", "Received broadcast notification. Querying inventory.");
		try {
			// The receiver is registered only after setup and is unregistered in onDestroy, so
			// mHelper is set while broadcasts can arrive.
			mHelper.queryInventoryAsync(mInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			showToast("Error querying inventory. Another async operation in progress.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Q1IabActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (mHelper == null) {
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("Q1IabActivity", "onActivityResult handled by IABUtil.");
		}
	}

	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
