// Stand-in for the Unity engine's message entry: instead of reaching a game object, each call is
// logged under the tag "Unity" as "Main Camera.Message(go)", so that runs and tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String arg) {
		Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
	}
}
