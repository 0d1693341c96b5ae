// Stand-in for the GDT ad SDK's rewarded video (an ad service, not rebuilt): a load of a placement
// id answers the listener on the main looper, as the SDK does; show plays it through to its reward.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final String posId;
	private final RewardVideoADListener listener;
	private boolean loaded;

	public RewardVideoAD(Context context, String posId0, String appId, RewardVideoADListener listener0) {
		posId = posId0;
		listener = listener0;
	}

	public void loadAD() {
		main.post(new Runnable() { public void run() {
			loaded = posId != null && !posId.isEmpty();
			if (loaded) {
				listener.onADLoad();
				listener.onVideoCached();
			} else listener.onError(new AdError(4001, "no placement id"));
		} });
	}

	public void showAD() {
		if (!loaded) return;
		loaded = false;
		main.post(new Runnable() { public void run() {
			listener.onADShow();
			listener.onADExpose();
			listener.onVideoComplete();
			listener.onReward();
			listener.onADClose();
		} });
	}
}
