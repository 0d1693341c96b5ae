// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt): a plain Activity that
// keeps where the engine would load its native library from.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	/** The native library the engine loads, set by the boot screen after an update. */
	public static String cocos2dluaLoadUri;
}
