// Stand-in for an outside plug-in's protocol hook, which no registry serves: it does nothing.
package com.game.plugin;

import android.app.Activity;

public class protocol {
	public static void r(Activity activity) {}
}
