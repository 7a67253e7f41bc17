// Stand-in for Unity's player activity, which can't be had here: the engine is a host program and is
// not rebuilt. It is a plain Activity; the plug-in only overrides Activity's callbacks.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
