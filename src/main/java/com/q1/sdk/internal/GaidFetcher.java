/*
 * Reads the advertising id by binding to the Google Play services advertising-id service and
 * making one raw binder call. fetch blocks its thread on a latch until onServiceConnected hands
 * over the binder. It then writes the interface token, transacts, and reads the reply's exception
 * status and then its string. Once bindService has succeeded, the connection is unbound on every
 * path, including timeouts and exceptions.
 */
package com.q1.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the Google advertising id from the Google Play services advertising-id service. Blocks,
 * so it must run off the main thread.
 */
public final class GaidFetcher {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final long TIMEOUT_SECONDS = 10;

    private GaidFetcher() {
    }

    public static Info fetch(Context context) throws Exception {
        // onServiceConnected is delivered on the main thread, so waiting on the latch there would
        // block that delivery and could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("GaidFetcher.fetch must not run on the main thread");
        }
        final CountDownLatch connected = new CountDownLatch(1);
        // One-slot array so the anonymous connection can hand the binder back to this method.
        final IBinder[] binder = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services advertising id service not available");
        }
        try {
            // Waits up to 10 seconds; a connect that delivers a null binder still counts down,
            // hence the check below.
            if (!connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("Advertising id service did not connect");
            }
            if (binder[0] == null) {
                throw new IOException("Advertising id service returned no binder");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                binder[0].transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Throws if the service replied with an exception; otherwise the next value in the
                // reply is the id string.
                reply.readException();
                return new Info(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
