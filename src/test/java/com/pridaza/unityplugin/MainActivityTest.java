/*
 * Tests MainActivity's other members, both the statics Unity calls and the overridden activity
 * callbacks, on an activity built fresh for each test. The private methods IsPackageInstalled and
 * TryToOpenApp are reached by reflection. The tests also use the shadow package manager to add
 * launcher activities and set the permission-rationale flag. The timing tests advance the main
 * looper's clock in steps to bound when a posted change to the system UI flags takes effect.
 */
package com.pridaza.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ShadowPackageManager packageManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packageManager = shadowOf(activity.getPackageManager());
    }

    private boolean isPackageInstalled(String packageName) {
        // IsPackageInstalled is static on BaseMainActivity, so it is called on the class rather
        // than on the activity.
        return ReflectionHelpers.callStaticMethod(BaseMainActivity.class, "IsPackageInstalled",
                ClassParameter.from(String.class, packageName));
    }

    private int tryToOpenApp(String packageName) {
        return ReflectionHelpers.callInstanceMethod(activity, "TryToOpenApp", ClassParameter.from(String.class, packageName));
    }

    private int systemUiFlags() {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void startSetsTheContextAndInstanceThatStaticCallsUse() {
        // setup leaves the activity and its application context in these static fields, which the
        // static methods rely on.
        assertSame(activity, ReflectionHelpers.getStaticField(BaseMainActivity.class, "instance"));
        assertSame(activity.getApplicationContext(), ReflectionHelpers.getStaticField(BaseMainActivity.class, "myAppContext"));
    }

    @Test
    public void helloWorldAnswers132() {
        assertEquals(132, MainActivity.helloWorld());
    }

    @Test
    public void connectionStatusFollowsTheActiveNetwork() {
        // The expected status is 0 with the default active network, 1 with a disconnected Wi-Fi
        // network, and 3 with no active network.
        assertEquals(0, MainActivity.GetConnectionStatus());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(1, MainActivity.GetConnectionStatus());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(3, MainActivity.GetConnectionStatus());
    }

    @Test
    public void isPackageInstalledAsksThePackageManager() {
        // Under Robolectric the app's own package counts as installed and an unknown one does not.
        assertTrue(isPackageInstalled("com.ralvavan.birthday"));
        assertFalse(isPackageInstalled("com.pridaza.unknown"));
    }

    @Test
    public void tryToOpenAppStartsTheLaunchIntent() {
        ComponentName launcher = new ComponentName("com.pridaza.first", "com.pridaza.first.Launcher");
        // Adding an activity with a MAIN/LAUNCHER filter gives the package a launch intent.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        assertEquals(0, tryToOpenApp("com.pridaza.first"));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void tryToOpenAppStartsNothingWithoutALaunchIntent() {
        packageManager.addActivityIfNotPresent(new ComponentName("com.pridaza.first", "com.pridaza.first.Other"));
        // The result is 0 whether or not a launch intent exists, so only the started activity
        // tells the cases apart.
        assertEquals(0, tryToOpenApp("com.pridaza.first"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void focusGainSetsTheImmersiveFlagsAtOnce() {
        // On focus gain the flags appear after a plain idle, with no clock advance.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5894, systemUiFlags());
    }

    @Test
    public void focusLossAndVolumeKeysSetTheFlagsLater() {
        activity.onWindowFocusChanged(false);
        // After 1 s the flags are still 0 and after 2 s they are set, so the delay on focus loss
        // is over 1 s and at most 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, systemUiFlags());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5894, systemUiFlags());

        // The flags are reset so the next wait is measured from the key press alone.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A plain Activity's result for the same event, which the override is expected to return
        // unchanged.
        boolean fromSuper = Robolectric.buildActivity(Activity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp);
        assertEquals(fromSuper, activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        // The flags are still 0 after 400 ms and set by 500 ms, so a volume key reapplies them
        // after more than 400 ms and at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, systemUiFlags());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(5894, systemUiFlags());
    }

    @Test
    public void microphonePermissionIsCheckedAndAskedWithRequestCode0() {
        // Robolectric starts with RECORD_AUDIO not granted.
        assertFalse(activity.isMicrophonePermissionGranted());
        activity.requestMicrophonePermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(activity.isMicrophonePermissionGranted());
    }

    @Test
    public void permissionCountsAsRequestedOnlyWhenDeniedWithTheRationaleFlag() {
        // isPermissionRequested is true only while the rationale flag is set and the permission is
        // not granted. Granting it turns the result false even though the flag stays true.
        assertFalse(activity.shouldShowRequestPermissionRationale());
        assertFalse(activity.isPermissionRequested());
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(activity.shouldShowRequestPermissionRationale());
        assertTrue(activity.isPermissionRequested());
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(activity.isPermissionRequested());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        activity.openAppSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is "package:" followed by the app's own package name.
        assertEquals("package:com.ralvavan.birthday", started.getData().toString());
    }
}
