/*
 * Plain stand-in for the Unity engine's UnityPlayerActivity, which is not here and is not
 * rebuilt: an empty activity that, like the engine's, makes itself UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
