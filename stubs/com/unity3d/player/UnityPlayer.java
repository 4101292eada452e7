/*
 * Stand-in for the Unity engine's player, the host that loads this plug-in: Unity is not rebuilt
 * here. It holds the one thing the project reads of it, the game's current activity, which the
 * engine sets and the example and tests set in its place.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
