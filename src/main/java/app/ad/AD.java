/*
 * Contract that each ad back end implements: named units from a slot map are loaded, shown or only
 * probed, closed, and queried for load state or a banner view, with integer type codes.
 */
package app.ad;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

public interface AD {

	final int TYPE_BANNER = 1;
	final int TYPE_INTERSTITIAL = 2;
	final int TYPE_REWARD = 3;
	final int TYPE_SPLASH = 4;

	void setContext(Context context);
	void setSlot(HashMap slot);
	HashMap getUnit(String unit);
	int getType(String unit);
	boolean isAllow(String unit);
	void preLoadAll();
	void load(String unit);
	boolean show(String unit, boolean detect, boolean force);
	boolean close(String unit);
	boolean getLoaded(String unit);
	View getViewBy(String unit);

}
