package alib;

import android.util.Log;

/**
 * The app's trace log, written to the Android log under the tag "Patch".
 */
public class Patch
{
	/**
	 * Without arguments the message is written as it is; with them it is a String.format format.
	 */
	public static void trace(String format, Object... args)
	{
		Log.d("Patch", args.length == 0 ? format : String.format(format, args));
	}
}
