// Stand-in for the Play install referrer library, which can't be had here: the listener that the
// plug-in implements.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
