// Stand-in for an outside game-box request helper, which no registry serves: it does nothing.
package utils.gamebox.req;

import android.app.Activity;

public class ProtocolBase {
	public static void postRequest(Activity activity) {}
}
