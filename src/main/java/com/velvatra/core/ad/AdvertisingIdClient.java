/*
 * Fetches the Google advertising ID and the limit-ad-tracking flag by binding to the Google Play
 * services identifier service and calling it through raw Binder transactions. fetchAdvertisingInfo
 * binds with a BinderQueueConnection, then blocks until onServiceConnected hands the binder over
 * through a one-slot queue. It then wraps the binder in AdvertisingIdProxy, makes two calls and
 * unbinds in a finally block. The result is returned as an AdvertisingIdInfo.
 */
package com.velvatra.core.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {

    public AdvertisingIdInfo fetchAdvertisingInfo(Context context) throws Exception {

        // Android delivers onServiceConnected on the main thread, so blocking that thread in
        // takeBinder would wait forever for a binder that never arrives.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Cannot be called from the main thread");
        }

        BinderQueueConnection binderQueueConnection = new BinderQueueConnection();
        Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        List<ResolveInfo> resolveIntentServices = context
                .getPackageManager().queryIntentServices(intent, 0);
        // Binding is tried only if the service resolves; with no match, or bindService returning
        // false, the method ends in the IOException below.
        if (resolveIntentServices != null
                && resolveIntentServices.size() > 0
                && context.bindService(intent, binderQueueConnection,
                Context.BIND_AUTO_CREATE)) {
            try {
                AdvertisingIdProxy advertisingIdProxy = new AdvertisingIdProxy(
                        binderQueueConnection.takeBinder());
                // The ID is read before the flag, and both calls go over the same binder.
                return new AdvertisingIdInfo(
                        advertisingIdProxy.getAdvertisingId(),
                        advertisingIdProxy.isLimitAdTrackingEnabled(true));
            } catch (Throwable ex) {
                throw ex;
            } finally {
                // Unbinding in finally releases the connection whether the calls succeeded or
                // threw, and an error from unbindService is ignored so it cannot replace the
                // result or the original exception.
                try {
                    context.unbindService(binderQueueConnection);
                } catch (Throwable t) {
                }
            }
        }
        throw new IOException("Google Play connection failed");

    }

    public final class BinderQueueConnection implements ServiceConnection {

        public boolean taken = false;
        /**
         * Capacity 1 fits the single binder handed over per connection.
         */
        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(
                1);

        public BinderQueueConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            try {
                this.binderQueue.put(iBinder);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

        /**
         * Allowed once per connection, since a second call throws IllegalStateException; take()
         * waits until onServiceConnected has queued the binder.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.taken) {
                throw new IllegalStateException();
            }
            this.taken = true;
            return this.binderQueue.take();
        }
    }

    public final class AdvertisingIdProxy implements IInterface {
        public IBinder remote;

        public AdvertisingIdProxy(IBinder iBinder) {
            this.remote = iBinder;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Sends transaction 1 with only the interface token; readException rethrows any exception
         * the service wrote, and the reply's string is returned as the ID.
         */
        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * The flag is written as 1 for true and 0 for false; a nonzero int in the reply means
         * limit ad tracking is on.
         */
        public boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
            int flagInt = 0;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (flag) {
                    flagInt = 1;
                }
                data.writeInt(flagInt);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                // Both parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Immutable pair of the ID and the flag, built once per fetch.
     */
    public final class AdvertisingIdInfo {
        public final String id;
        public final boolean limitAdTracking;

        public AdvertisingIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return this.id;
        }

        public boolean isLimitAdTracking() {
            return this.limitAdTracking;
        }
    }
}
