// Stand-in for Unity's UnityPlayer; left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
