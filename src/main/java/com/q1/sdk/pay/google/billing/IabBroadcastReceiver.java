package com.q1.sdk.pay.google.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's "purchases updated" broadcast
 * (com.android.vending.billing.PURCHASES_UPDATED, registered by the caller) and tells the listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void onPurchasesUpdated();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the broadcast does nothing. The intent's contents are never read.
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}
