// Stand-in for the GDT ad SDK (an ad service, not rebuilt).
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {
	public abstract void onADReceive();

	public abstract void onNoAD(AdError error);

	public void onADOpened() {}

	public void onADLeftApplication() {}

	public void onADClosed() {}
}
