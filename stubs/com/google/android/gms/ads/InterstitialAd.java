// Stand-in for the Google Mobile Ads SDK's interstitial (an ad service, not rebuilt): a load of a
// unit id answers the listener on the main looper, as the SDK does; show opens the ad and closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler main = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener listener = new AdListener() {};
	private boolean loaded;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String id) { adUnitId = id; }

	public void setAdListener(AdListener listener0) { listener = listener0; }

	public void loadAd(AdRequest request) {
		main.post(new Runnable() { public void run() {
			loaded = adUnitId != null && !adUnitId.isEmpty();
			if (loaded) listener.onAdLoaded(); else listener.onAdFailedToLoad(1); // 1: invalid request
		} });
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		main.post(new Runnable() { public void run() {
			listener.onAdOpened();
			listener.onAdClosed();
		} });
	}
}
