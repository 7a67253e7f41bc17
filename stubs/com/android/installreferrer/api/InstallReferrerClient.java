// Stand-in for the Play Store's install referrer service, which can't be had here. It answers from
// the system property "install.referrer" (the referrer text), with "install.referrer.clicktime" and
// "install.referrer.installtime" in seconds: OK when it is set, SERVICE_UNAVAILABLE when it is not,
// as a phone without the Play Store does. Like the service, it answers later on the main thread.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        final int responseCode = System.getProperty("install.referrer") != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onInstallReferrerSetupFinished(responseCode);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        return new ReferrerDetails(System.getProperty("install.referrer"),
                Long.getLong("install.referrer.clicktime", 0L), Long.getLong("install.referrer.installtime", 0L));
    }

    public void endConnection() {
    }
}
