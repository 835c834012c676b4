/*
 * Stand-in for the ONE store in-app billing service interface (AIDL
 * com.iap.billing.service.BillingService, API version 5), which is not available here.
 * It declares only the calls OneStoreBilling makes. It works in-process only: a test extends Stub
 * with its own answers and registers that Binder for OneStoreBilling's service intent
 * (component com.skt.skaf.OA00018282/com.onestore.extern.iap.InAppPurchaseService, action
 * "com.onestore.extern.iap.InAppBillingService.ACTION"); asInterface then hands the same object back.
 * There is no store behind it: without a registered service the store is absent.
 */
package com.iap.billing.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName,
                             String productType, String developerPayload) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    Bundle getLoginIntent(int apiVersion, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements BillingService {
        private static final String DESCRIPTOR = "com.iap.billing.service.BillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The in-process service behind `obj`, or null for a null binder. A binder from another
         * process cannot be used with this stand-in.
         */
        public static BillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof BillingService) {
                return (BillingService) local;
            }
            throw new UnsupportedOperationException("The BillingService stand-in works in-process only");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
