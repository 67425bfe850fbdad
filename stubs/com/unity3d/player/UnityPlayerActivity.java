// Stand-in for the Unity player's activity, which the Unity engine provides; a plain Activity here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty in this stub, unlike Unity's, which creates and runs a UnityPlayer.
 */
public class UnityPlayerActivity extends Activity {
}
