// Stand-in for the Play Store's install referrer service, which can't be had here. It answers from
// the system property "install.referrer" (the referrer text), with "install.referrer.clicktime" and
// "install.referrer.installtime" in seconds: OK when it is set, SERVICE_UNAVAILABLE when it is not,
// as a phone without the Play Store does. Like the service, it is bound from startConnection to
// endConnection and answers later on the main thread; a read after the property is gone throws
// RemoteException, as a read from a service that has died does.
package com.android.installreferrer.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    private final Context context;
    private ServiceConnection connection;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        final int responseCode = System.getProperty("install.referrer") != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE;
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.onInstallReferrerSetupFinished(responseCode);
            }

            public void onServiceDisconnected(ComponentName name) {
                listener.onInstallReferrerServiceDisconnected();
            }
        };
        context.bindService(new Intent("install.referrer.BIND").setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        String referrer = System.getProperty("install.referrer");
        if (referrer == null) {
            throw new RemoteException("the install referrer service is gone");
        }
        return new ReferrerDetails(referrer,
                Long.getLong("install.referrer.clicktime", 0L), Long.getLong("install.referrer.installtime", 0L));
    }

    public void endConnection() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }
}
