// Stand-in for the GDT ad SDK's interstitial (an ad service, not rebuilt): a load of a placement id
// answers the listener on the main looper, as the SDK does; a shown popup opens and closes.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final String posId;
	private AbstractInterstitialADListener listener;
	private boolean loaded;

	public InterstitialAD(Activity activity, String posId0, String appId) { posId = posId0; }

	public void setADListener(AbstractInterstitialADListener listener0) { listener = listener0; }

	public void loadAD() {
		main.post(new Runnable() { public void run() {
			loaded = posId != null && !posId.isEmpty();
			if (loaded) listener.onADReceive(); else listener.onNoAD(new AdError(4001, "no placement id"));
		} });
	}

	public void showAsPopupWindow(Activity activity) {
		if (!loaded) return;
		loaded = false;
		main.post(new Runnable() { public void run() {
			listener.onADOpened();
			listener.onADClosed();
		} });
	}
}
