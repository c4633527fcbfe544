/*
 * Plain stand-in for the Unity engine's UnityPlayer, which is not here and is not rebuilt.
 * It holds only what this project's code reads: the activity the game runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
