// Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt).
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
	/** The folder the engine reads its resources from, set by the boot screen. */
	public static String sAssetUri;

	public static void onResume() {
		Log.i("Cocos2dx", "engine resumed");
	}
}
