// Stand-in for Unity's player activity, which the Unity engine supplies at run time.
// It only lets PayActivity compile and run as an ordinary activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
