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

/**
 * Reads the advertising ID and limit-tracking flag by binding to the Google Play services
 * identifier service and calling it over a raw Binder.
 */
public class AdvertisingIdClient {

    public AdvertisingIdInfo fetchAdvertisingInfo(Context context) throws Exception {

        // The call blocks until onServiceConnected delivers the binder, and that callback runs on
        // the main thread, so waiting here would never return.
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
        // Binding is tried only if some service resolves for the action; otherwise, or if
        // bindService returns false, IOException is thrown.
        if (resolveIntentServices != null
                && resolveIntentServices.size() > 0
                && context.bindService(intent, binderQueueConnection,
                Context.BIND_AUTO_CREATE)) {
            try {
                // Blocks with no timeout until the connection hands over the binder.
                AdvertisingIdProxy advertisingIdProxy = new AdvertisingIdProxy(
                        binderQueueConnection.takeBinder());
                AdvertisingIdInfo advertisingIdInfo = new AdvertisingIdInfo(
                        advertisingIdProxy.getAdvertisingId(),
                        advertisingIdProxy.isLimitAdTrackingEnabled(true));
                return advertisingIdInfo;
            } catch (Throwable ex) {
                throw ex;
            } finally {
                // Unbinding runs on success and failure alike; its errors are dropped so they
                // never replace the result or the original exception.
                try {
                    context.unbindService(binderQueueConnection);
                } catch (Throwable t) {
                }
            }
        }
        throw new IOException("Google Play connection failed");

    }

    /**
     * Hands the binder from the connection callback to the waiting caller through a queue of
     * capacity 1; each instance serves one bind and one take.
     */
    public final class BinderQueueConnection implements ServiceConnection {

        public boolean connected = false;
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

        public IBinder takeBinder() throws InterruptedException {
            // A second takeBinder on the same connection throws IllegalStateException.
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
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
         * Both parcels come from a pool and are recycled in finally; readException throws if the
         * service reported an error, before the string is read.
         */
        public String getAdvertisingId() throws RemoteException {
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, obtain, obtain2, 0);
                obtain2.readException();
                String readString = obtain2.readString();
                return readString;
            } finally {
                obtain2.recycle();
                obtain.recycle();
            }
        }

        /**
         * The flag is sent as int 1 or 0; any nonzero reply int means true.
         */
        public boolean isLimitAdTrackingEnabled(boolean z) throws RemoteException {
            int i = 0;
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (z) {
                    i = 1;
                }
                obtain.writeInt(i);
                this.remote.transact(2, obtain, obtain2, 0);
                obtain2.readException();
                boolean z2 = obtain2.readInt() != 0;
                return z2;
            } finally {
                obtain2.recycle();
                obtain.recycle();
            }
        }
    }

    /**
     * Immutable result; id may be null if the service wrote no string.
     */
    public final class AdvertisingIdInfo {
        public final String id;
        public final boolean limitAdTracking;

        public AdvertisingIdInfo(String str, boolean z) {
            this.id = str;
            this.limitAdTracking = z;
        }

        public String getId() {
            return this.id;
        }

        public boolean isLimitAdTracking() {
            return this.limitAdTracking;
        }
    }
}
