/*
 * Extends the Unity player activity with helpers for the game side and keeps the activity in
 * immersive full-screen mode. GetConnectionStatus returns a network state code, and
 * StartGetAttributionData reads the install referrer, turns its query parameters into JSON and
 * sends it to the Unity object "Bridge". GetAppGroupPref and SetAppGroupPref read and write string
 * preferences through other packages' content providers. The remaining methods check, request and
 * explain the microphone permission. onCreate stores the activity and its application context in
 * static fields that the static methods read, so those methods must be called only after onCreate
 * has run.
 */
package com.pridaza.unityplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMainActivity extends UnityPlayerActivity {

    /**
     * Null until onCreate runs; the connection check, provider calls and package check all read it
     * through the static methods.
     */
    private static Context myAppContext = null;
    /**
     * Last created activity; StartGetAttributionData builds the referrer client from it and reads
     * its package name for the JSON.
     */
    private static BaseMainActivity instance = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity (the main
     * thread), so posted runnables may touch the window's decor view.
     */
    private Handler mHandler = new Handler();

    /**
     * Hides the status and navigation bars and lays content out as if they were hidden, so the
     * game view keeps its size; sticky mode lets a swipe show the bars only briefly.
     */
    private Runnable decor_view_settings = new Runnable() {
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These statics are set after super.onCreate so that any static helper called later sees a
        // live activity and context.
        instance = this;
        myAppContext = getApplicationContext();
    }

    public static int GetConnectionStatus(){

        Log.d("ORNILOG", "Main : Chiamo la GetConnectionStatus");
        if(myAppContext==null)
        {
            Log.d("ORNILOG", "2-Application Context NULLO !!!!!!");
        }

        // If myAppContext is still null, the getSystemService call throws, and the catch returns 2
        // rather than 4; 4 comes back only when getSystemService itself returns null.
        int connection_status = 4;
        // 0 = CONNECTED // 1=DISCONNECTED // 2=ERROR // 3=NULL_CONNECTION // 4=NULL_CONTEX

        try {
            ConnectivityManager cm = (ConnectivityManager) myAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                connection_status = 4;
            }
            else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null) {
                    connection_status = 3;
                }
                else {
                    // A network that is still being set up counts as connected and yields 0.
                    if (networkInfo.isConnectedOrConnecting()) {
                        connection_status = 0;
                    }
                    else {
                        connection_status = 1;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("ORNILOG", Log.getStackTraceString(e));
            connection_status = 2;
        }

        return connection_status;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Re-applies the immersive flags 500 ms after a volume key, and still passes the key
            // to super so the volume changes.
            mHandler.postDelayed(decor_view_settings, 500L);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // On gaining focus the flags are applied at once; on losing focus they are posted to run
        // 2000 ms later, whether or not focus has returned.
        if (hasFocus) {
            mHandler.post(decor_view_settings);
        }
        else {
            mHandler.postDelayed(decor_view_settings, 2000L);
        }
    }

    /**
     * Opens an asynchronous connection and returns 1 at once; the attribution result reaches Unity
     * later from the listener, and only if the response is OK.
     */
    public static int StartGetAttributionData()
    {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(instance).build();

        referrerClient.startConnection(new InstallReferrerStateListener()
        {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode)
            {

                // Only OK builds and sends a message; FEATURE_NOT_SUPPORTED and
                // SERVICE_UNAVAILABLE only log, and other codes return silently.
                switch (responseCode)
                {
                    // InstallReferrer request successful
                    case InstallReferrerResponse.OK:
                    {
                        // Connection established
                        Log.d("@@@", "InstallReferrer response OK");

                        ReferrerDetails response = null;
                        try
                        {
                            response = referrerClient.getInstallReferrer();
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                            // Ends the connection and returns without sending to Unity.
                            referrerClient.endConnection();
                            return;
                        }

                        // Each field below takes the first case-insensitive "key=value" match,
                        // with the value running up to the next '&' and left URL-encoded. For
                        // example, "utm_source=news&utm_medium=email&utm_term=red shoes" gives
                        // source "news", medium "email" and term "red shoes".
                        String referrerUrl = response.getInstallReferrer();

                        long referrerClick = response.getReferrerClickTimestampSeconds();
                        long appInstallTime = response.getInstallBeginTimestampSeconds();

                        Log.d("@@@", "ATTRIBUTION referrerUrl: " + referrerUrl);

                        String source="";
                        String medium="";
                        String campaignId="";
                        String theTerm="";
                        String adNetwork="";
                        String gclid="";

                        // extract source from referrer url
                        final Pattern sourcePattern = Pattern.compile("utm_source=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        final Matcher sourceMatcher = sourcePattern.matcher(referrerUrl);
                        if (sourceMatcher.find())
                        {
                            // first regex match is what we want
                            source = sourceMatcher.group(1);
                        }

                        // extract medium from referrer url
                        final Pattern mediumPattern = Pattern.compile("utm_medium=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        final Matcher mediumMatcher = mediumPattern.matcher(referrerUrl);
                        if (mediumMatcher.find())
                        {
                            // first regex match is what we want
                            medium = mediumMatcher.group(1);
                        }

                        // extract campaign from referrer url
                        final Pattern campaignPattern = Pattern.compile("utm_campaign=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        final Matcher campaignMatcher = campaignPattern.matcher(referrerUrl);
                        if (campaignMatcher.find())
                        {
                            // first regex match is what we want
                            campaignId = campaignMatcher.group(1);
                        }

                        // extract term from referrer url
                        final Pattern termPattern = Pattern.compile("utm_term=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        final Matcher termMatcher = termPattern.matcher(referrerUrl);
                        if (termMatcher.find())
                        {
                            // first regex match is what we want
                            theTerm = termMatcher.group(1);
                        }

                        // split the term into whitespace-separated keywords
                        ArrayList<String> parsedKeywords = new ArrayList<String>();

                        // The term is not URL-decoded, so "red+shoes" or "red%20shoes" stays a
                        // single keyword; only literal whitespace splits it, so "red shoes" gives
                        // ["red", "shoes"].
                        if (!theTerm.isEmpty())
                        {
                            // Each find yields one run of non-whitespace characters; the optional
                            // trailing space is consumed so the next find starts at the next word.
                            final Pattern keywordPattern = Pattern.compile("([^\\s]+)\\s?", Pattern.CASE_INSENSITIVE);
                            final Matcher keywordMatcher = keywordPattern.matcher(theTerm);
                            while (keywordMatcher.find())
                            {
                                parsedKeywords.add(keywordMatcher.group(1));
                                Log.d("@@@", "ATTRIBUTION keyword found: " + keywordMatcher.group(1));
                            }
                        }

                        // extract ad network from referrer url
                        final Pattern adNetworkPattern = Pattern.compile("anid=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                        final Matcher adNetworkMatcher = adNetworkPattern.matcher(referrerUrl);
                        if (adNetworkMatcher.find())
                        {
                            // first regex match is what we want
                            adNetwork = adNetworkMatcher.group(1);
                        }

                        {
                            // extract gclid from referrer url
                            final Pattern gclidPattern = Pattern.compile("gclid=([^&]+)&?", Pattern.CASE_INSENSITIVE);
                            final Matcher gclidMatcher = gclidPattern.matcher(referrerUrl);
                            if (gclidMatcher.find())
                            {
                                gclid = gclidMatcher.group(1);
                            }
                        }

                        // A missing campaign is sent as "-1", so the Unity side always receives a
                        // non-empty campaignid.
                        if ((campaignId == null) || campaignId.isEmpty()) {
                            campaignId = "-1";
                        }

                        // if gclid is present then the source here is google-ads
                        if ((gclid != null) && !gclid.isEmpty()) {
                            // A gclid overrides any utm values:
                            // "utm_source=x&utm_campaign=7&gclid=abc" is sent with source
                            // "google-ads" and campaignid "999999999".
                            source = "google-ads";
                            campaignId = "999999999";
                        }

                        JSONObject res = new JSONObject();
                        try {
                            res.put("action", "ADS_DATA");
                            res.put("source", source);
                            res.put("medium", medium);
                            res.put("campaignid", campaignId);
                            // The keywords are sent as the list's toString text, such as "[red,
                            // shoes]", or "[]" when there is no term, not as a JSON array.
                            res.put("keywords", parsedKeywords.toString());
                            res.put("adnetwork", adNetwork);
                            // Both timestamps are in seconds, as ReferrerDetails reports them.
                            res.put("clicktime", referrerClick);
                            res.put("installtime", appInstallTime);
                            res.put("bundle", instance.getPackageName());
                        } catch (JSONException e) {
                            Log.d("@@@", "JSONException: " + e.getMessage());
                            return;
                        }
                        Log.d("@@@", "JSON created: " + res);
                        // The payload is a JSON string delivered to the method
                        // ReceiveAttributionDataFromJava on the Unity object named "Bridge".
                        UnityPlayer.UnitySendMessage("Bridge", "ReceiveAttributionDataFromJava", res.toString());
                        referrerClient.endConnection();
                        break;
                    }

                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    {
                        Log.d("@@@", "InstallReferrer API not available in the current Play Store app");
                        break;
                    }

                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    {
                        Log.d("@@@", "Referrer service unavailable");
                        break;
                    }

                    default: {
                        return;
                    }
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected()
            {
            }
        });
        return 1;
    }

    /**
     * Asks each package in apps, in order, and returns the first non-empty value. A null bundle, a
     * null or empty value, or an exception moves on to the next package, and "" is returned when
     * none answers. For example, apps ["a.b", "c.d"] queries the authorities
     * "a.b.AppGroupProvider" and then "c.d.AppGroupProvider".
     */
    public static String GetAppGroupPref(String pref_key, String[] apps){
        String gotten_tid="";

        for (String app : apps) {
            // The API check is inside the loop, so below Android 10 (Q) no provider is called and
            // the method returns "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    Log.d("@@@", "@@@Calling contentProvider from app "+app);

                    // The provider method gets pref_key as its argument and is expected to return
                    // the value in the bundle under that same key.
                    Bundle res = myAppContext.getContentResolver().call(app+".AppGroupProvider", "Get_string_preference", pref_key, null);
                    if (res != null) {
                        gotten_tid = res.getString(pref_key);
                        Log.d("@@@", "@@@Got tid: "+gotten_tid+ " from app: "+app);
                        if ((gotten_tid==null) || gotten_tid.isEmpty()) {
                            continue;
                        }
                        Log.d("@@@", "@@@GOT APP_GROUP_PREF"+gotten_tid+ " from app "+app);
                        return gotten_tid;
                    }
                }
                catch (Exception e) {
                    Log.d("@@@", e.getMessage());
                }

            }
        }

        return "";
    }

    /**
     * Writes the value to every listed package's provider, with the value under the bundle key
     * "VALUE". Failures are only logged and true is always returned, so the result does not show
     * whether any write succeeded.
     */
    public static boolean SetAppGroupPref(String pref_key, String pref_value, String[] apps){
        Bundle val = new Bundle();
        val.putString("VALUE", pref_value);

        for (String app : apps) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try{
                    Log.d("@@@", "@@@Calling contentProvider from app "+app);
                    myAppContext.getContentResolver().call(app+".AppGroupProvider", "Put_string_preference", pref_key, val);
                }
                catch (Exception e) {
                    Log.d("@@@", e.getMessage());
                }
            }
        }

        return true;
    }

    private static boolean IsPackageInstalled(String packageName) {
        try {
            PackageManager pm = myAppContext.getPackageManager();
            // Only the lookup's success matters: if the package is unknown, getPackageInfo throws
            // NameNotFoundException and the method returns false.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private int TryToOpenApp(String packageName) {
        // It can throw, keep that in mind
        Intent anotherApp = getPackageManager().getLaunchIntentForPackage(packageName);

        // Packages without a launcher activity give a null intent and nothing is started; 0 is
        // returned either way.
        if (anotherApp != null) {
            startActivity(anotherApp);
        }

        return 0;
    }


    public static int helloWorld() {
        return 132;
    }

    /**
     * Check if microphone permission is granted
     * @return true if granted, false otherwise
     */
    public boolean isMicrophonePermissionGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request microphone permission
     */
    public void requestMicrophonePermission() {
        // Request code 0 marks this request in the permission result callback; the dialog runs
        // asynchronously, so check isMicrophonePermissionGranted again afterwards.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
    }

    /**
     * Check if should show permission rationale
     * @return true if should show rationale, false otherwise
     */
    public boolean shouldShowRequestPermissionRationale() {
        // The overload with no arguments passes RECORD_AUDIO to Activity's one-argument version.
        return shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Open app settings
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:<this app>" URI so the system settings open on this app's details
        // page, where the user can grant the permission by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Check if the permission was requested before and denied
     * @return true if the permission is not granted and a rationale should be shown, false otherwise
     */
    public boolean isPermissionRequested() {
        // True only when the permission is missing and Android asks for a rationale, which it does
        // after an earlier denial that was not permanent.
        return !isMicrophonePermissionGranted() && shouldShowRequestPermissionRationale();
    }
}
