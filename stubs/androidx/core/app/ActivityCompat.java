// Small replacement for androidx.core's ActivityCompat, which can't be had here (Google's Maven
// repository is not reachable): only the member that the plug-in calls.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
