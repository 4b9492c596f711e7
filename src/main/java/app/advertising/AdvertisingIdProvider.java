/*
 * Looks up the device advertising identifier and the limit-ad-tracking flag once, and keeps them
 * in a lazily created singleton. The constructor checks by reflection whether the Play services
 * client classes are present; if they are, ClientInfoReader asks AdvertisingIdClient for both
 * values. If not, it binds to the Play services identifier service, waits for the binder through
 * BinderQueueConnection, and queries it with hand-built Parcel transactions in
 * AdvertisingIdServiceProxy. Failures are swallowed, so a value that could not be read stays null
 * or false, and neither value changes after construction.
 */
package app.advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

final class AdvertisingIdProvider {
    /**
     * Filled by getInstance. It is package-visible, so other code in the package can also replace
     * or clear it.
     */
    static AdvertisingIdProvider instance;
    private final String advertisingId;
    private final boolean limitAdTracking;

    private AdvertisingIdProvider(Context context) {
        boolean hasClientLib = true;
        boolean limitTracking = false;
        String id = null;
        try {
            // If any of these three classes is missing, the constructor takes the binder fallback
            // below.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class.forName("com.google.android.gms.common.b");
            Class.forName("com.google.android.gms.common.c");
        } catch (ClassNotFoundException e) {
            hasClientLib = false;
        }
        if (hasClientLib) {
            // Each reader method calls AdvertisingIdClient on its own, so the id and the flag come
            // from two separate lookups.
            ClientInfoReader reader = new ClientInfoReader(context);
            this.advertisingId = reader.getAdvertisingIdFromClient();
            this.limitAdTracking = reader.readLimitAdTracking();
            // This return is required because both final fields are already assigned here, and the
            // code below assigns them again.
            return;
        }
        try {
            // This call throws on the main thread, when the Play Store package is absent, or when
            // binding fails. The catch below then leaves both defaults.
            AdvertisingIdServiceProxy proxy = fetchInfoFromPlayService(context);
            id = proxy.getAdvertisingIdString();
            // If this call throws, the id already read is still kept.
            limitTracking = proxy.queryAdTrackingLimit(true);
        } catch (Exception e2) {
        }
        this.advertisingId = id;
        this.limitAdTracking = limitTracking;
    }

    /**
     * The first call builds the instance and may block while binding. Later calls ignore their
     * context and return the cached values.
     */
    static AdvertisingIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisingIdProvider(context);
        }
        return instance;
    }

    private static AdvertisingIdServiceProxy fetchInfoFromPlayService(Context context) {
        // This check sits outside the try, so the exception reaches the caller directly rather
        // than through rethrow.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            // Throws NameNotFoundException when the package is missing, which stops the lookup
            // before any binding.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            BinderQueueConnection connection = new BinderQueueConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new IOException("Google Play connection failed");
            }
            try {
                // Blocks until onServiceConnected delivers the binder. The finally unbinds even if
                // the wait is interrupted.
                return new AdvertisingIdServiceProxy(connection.takeBinder());
            } finally {
                context.unbindService(connection);
            }
        } catch (Exception e2) {
            // Writing throw in front lets the compiler see that the method ends here, while
            // rethrow passes the checked exception through unchanged.
            throw rethrow(e2);
        }
    }

    final String getAdvertisingId() {
        return this.advertisingId;
    }

    final boolean isLimitAdTrackingEnabled() {
        return this.limitAdTracking;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Hands the binder from the connection callback to the waiting caller through a one-slot
     * queue.
     */
    private static final class BinderQueueConnection implements ServiceConnection {
        boolean bound;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private BinderQueueConnection() {
            this.bound = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        final IBinder takeBinder() throws InterruptedException {
            // A second call throws IllegalStateException, so each connection yields at most one
            // binder.
            if (this.bound) {
                throw new IllegalStateException();
            }
            this.bound = true;
            return this.binderQueue.take();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If put is interrupted, the binder is not queued and takeBinder keeps waiting.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Each request obtains fresh Parcels and recycles both in finally, even when the transaction
     * throws.
     */
    private static final class AdvertisingIdServiceProxy implements IInterface {
        private IBinder remote;

        AdvertisingIdServiceProxy(IBinder binder) {
            this.remote = binder;
        }

        @Override // android.os.IInterface
        public final IBinder asBinder() {
            return this.remote;
        }

        final String getAdvertisingIdString() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply.
                reply.readException();
                String result = reply.readString();
                // The int that follows the string is read and discarded.
                reply.readInt();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        final boolean queryAdTrackingLimit(boolean limitAdTracking) throws RemoteException {
            boolean limited = true;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply means tracking is limited; only 0 yields false.
                if (reply.readInt() == 0) {
                    limited = false;
                }
                return limited;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Each method uses the application context and returns null or false when the client throws or
     * returns no info.
     */
    final class ClientInfoReader {
        private final Context context;

        ClientInfoReader(Context context) {
            this.context = context;
        }

        private String getAdvertisingIdFromClient() {
            String id = null;
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                if (advertisingIdInfo != null) {
                    id = advertisingIdInfo.getId();
                }
            } catch (Exception e) {
            }
            return id;
        }

        final boolean readLimitAdTracking() {
            boolean limited = false;
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                if (advertisingIdInfo != null) {
                    limited = advertisingIdInfo.isLimitAdTrackingEnabled();
                }
            } catch (Exception e) {
            }
            return limited;
        }
    }
}
