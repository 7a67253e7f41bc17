/*
 * Builds the whole scene from -D properties before starting the activity. For each comma-separated
 * package in app.group.packages it registers a provider and a launcher activity, so the group
 * calls and TryToOpenApp have something to find. It then invokes the plug-in's methods in a fixed
 * order through call and prints results and started intents. logsShown is a log cursor shared
 * across calls, so each call prints only the lines it caused.
 */
package com.pridaza.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pridaza.appgroup.AppGroupProvider;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the Unity side's part: launches MainActivity as the app's launcher activity, then calls the
 * plug-in's methods by name, as the game's C# side does through JNI, and prints what each returned
 * with the log lines under the tags "Unity" and "@@@". Its input comes from -D properties (see
 * README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private MainActivity activity;
    /**
     * Index into ShadowLog.getLogs(): entries before it were already printed.
     */
    private int logsShown = 0;

    @Test
    public void run() throws Exception {
        String packages = System.getProperty("app.group.packages", "");
        // The isEmpty check matters because "".split(",") gives one empty name, not zero.
        String[] siblings = packages.isEmpty() ? new String[0] : packages.split(",");
        String key = System.getProperty("app.group.key", "tid");
        String value = System.getProperty("app.group.value", "");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String sibling : siblings) {
            Robolectric.setupContentProvider(AppGroupProvider.class, sibling + ".AppGroupProvider");
            ComponentName launcher = new ComponentName(sibling, sibling + ".Launcher");
            packageManager.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(launcher, filter);
        }

        // Providers and launchers are registered above, before any plug-in call needs them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.out.println("MainActivity started");

        call("helloWorld");
        call("GetConnectionStatus");
        call("StartGetAttributionData");
        // Because key and value come first, siblings is passed as one element of the varargs array
        // rather than spread out.
        call("SetAppGroupPref", key, value, siblings);
        call("GetAppGroupPref", key, siblings);
        // Appending ".never.set" makes a key no sibling holds, to show the empty answer.
        call("GetAppGroupPref", key + ".never.set", siblings);
        for (String sibling : siblings) {
            call("IsPackageInstalled", sibling);
            call("TryToOpenApp", sibling);
            // Returns null when TryToOpenApp started nothing, and it takes the intent off the
            // queue, so the next sibling's check starts fresh.
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("  started: " + (started == null ? "nothing" : started.getComponent()));
        }
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("system UI flags after focus gain: " + activity.getWindow().getDecorView().getSystemUiVisibility());
        call("isMicrophonePermissionGranted");
        call("requestMicrophonePermission");
        System.out.println("  asked for: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                + " with request code " + shadowOf(activity).getLastRequestedPermission().requestCode);
        call("shouldShowRequestPermissionRationale");
        call("isPermissionRequested");
        call("openAppSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started: " + settings.getAction() + " " + settings.getData());
    }

    /** Finds the method by name and argument count in MainActivity or a superclass, as JNI does. */
    private void call(String name, Object... args) throws Exception {
        // The search walks from MainActivity up through its superclasses, so statics on
        // BaseMainActivity are found too. It takes the first method whose name and parameter count
        // match, without comparing parameter types.
        for (Class<?> type = MainActivity.class; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Needed for private members such as TryToOpenApp.
                    method.setAccessible(true);
                    // For static methods, invoke ignores the activity passed as receiver.
                    Object result = method.invoke(activity, args);
                    // Runs whatever the call posted, such as the referrer callback, so its log
                    // lines exist before they are printed.
                    shadowOf(Looper.getMainLooper()).idle();
                    // Only the first argument is echoed. An array prints as Java's default array
                    // text.
                    System.out.println(name + (args.length == 0 ? "" : " " + args[0]) + " returned: " + result);
                    for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
                        if (item.tag.equals("Unity") || item.tag.equals("@@@")) {
                            System.out.println("  log " + item.tag + ": " + item.msg);
                        }
                    }
                    logsShown = ShadowLog.getLogs().size();
                    return;
                }
            }
        }
        // Reached only when no class up the chain declares a method with this name and argument
        // count.
        throw new NoSuchMethodException(name);
    }
}
