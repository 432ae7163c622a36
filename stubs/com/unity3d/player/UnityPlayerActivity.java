// Stand-in for Unity's player activity: Unity is the host that loads this plug-in and is not part
// of it; a plain Activity lets StartActivity run.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, this one starts no player.
 */
public class UnityPlayerActivity extends Activity {
}
