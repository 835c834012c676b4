/*
 * Stand-in for the Play Store in-app billing service interface (AIDL
 * com.android.vending.billing.IInAppBillingService, API version 3), which is not available here.
 * It declares only the calls IabHelper makes. It works in-process only: a test extends Stub with its
 * own answers and registers that Binder for the bind intent
 * (action "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending");
 * asInterface then hands the same object back. There is no store behind it: without a registered
 * service the store is absent, and nothing here answers anything by itself.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The in-process service behind `obj`, or null for a null binder. A binder from another
         * process cannot be used with this stand-in.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A binder from another process throws here; the generated AIDL class would wrap it in
            // a proxy instead.
            throw new UnsupportedOperationException("The IInAppBillingService stand-in works in-process only");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
