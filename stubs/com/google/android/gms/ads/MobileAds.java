// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a rewarded video loads a
// unit id with an answer on the main looper, as the SDK does; show plays it through to its reward.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
	public static void initialize(Context context) {}

	public static void setAppVolume(float volume) {}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) { return new Video(); }

	static class Video implements RewardedVideoAd {
		private final Handler main = new Handler(Looper.getMainLooper());
		private RewardedVideoAdListener listener;
		private boolean loaded;

		public void setRewardedVideoAdListener(RewardedVideoAdListener listener0) { listener = listener0; }

		public void loadAd(final String adUnitId, AdRequest request) {
			main.post(new Runnable() { public void run() {
				loaded = adUnitId != null && !adUnitId.isEmpty();
				if (loaded) listener.onRewardedVideoAdLoaded(); else listener.onRewardedVideoAdFailedToLoad(1);
			} });
		}

		public void show() {
			if (!loaded) return;
			loaded = false;
			main.post(new Runnable() { public void run() {
				listener.onRewardedVideoAdOpened();
				listener.onRewardedVideoStarted();
				listener.onRewardedVideoCompleted();
				listener.onRewarded(new RewardItem() {
					public String getType() { return "reward"; }

					public int getAmount() { return 1; }
				});
				listener.onRewardedVideoAdClosed();
			} });
		}
	}
}
