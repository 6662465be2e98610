package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity: a plain Activity that the game activity extends.
 * The engine itself (the player view and the scripts) is not part of this project.
 */
public class UnityPlayerActivity extends Activity {
}
