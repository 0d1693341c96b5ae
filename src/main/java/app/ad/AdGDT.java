/*
 * Manages the same unit-map state as the other back end ("ins", "load" as 0/1/-1, "rewarded"),
 * here backed by the com.qq.e ad SDK, with "ids" supplying two strings per unit. A closed
 * interstitial or reward video is not reloaded: a new SDK object is built and stored back into
 * "ins". setContext does no SDK setup. New objects are built against App.ins.currentActivity, so
 * load needs that activity to be set. Reward results reach the game screen 100 ms after close,
 * with a reward item made up here when onReward fired.
 */
package app.ad;

import air.pool.App;

import alib.Patch;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.reward.RewardItem;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import ex.view.MainViewCocos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AdGDT implements AD {

	private Context context;
	private HashMap slots;

	private String showingId = "";
	private boolean showing = false;

	public void setSlot(HashMap slots0) { slots = slots0; }

	public void setContext(Context context0){
		context = context0;
	}

	/**
	 * Resolves string aliases until a map is found, for example {"a":"b","b":{...}} maps "a" to
	 * b's map. A null or dangling name gives null, and aliases must not form a cycle.
	 */
	public HashMap getUnit(String unit) {
		if (unit == null) { return null; }
		HashMap units = (HashMap)slots.get("units");
		// a string value is an alias pointing to another unit
		for ( ; ; ) {
			Object v = units.get(unit);
			if (v == null) { return null; }
			if (!(v instanceof String)) { return (HashMap)v; }
			unit = (String)v;
		}
	}

	public int getType(String unit) {
		HashMap u = getUnit(unit);
		if (u == null) { return 0; }
		return (Integer)u.get("type");
	}

	/**
	 * "rand" must be a Double; any non-zero value allows the unit.
	 */
	public boolean isAllow(String unit) {
		HashMap u = getUnit(unit);
		if (u == null) { return false; }
		return ((Double)u.get("rand") != 0);
	}

	/**
	 * Loads every non-alias unit that has no "ins" yet, using the entry key as the unit name.
	 */
	public void preLoadAll() {
		HashMap units = (HashMap)slots.get("units");
		Set<HashMap.Entry<String, Object>> entrySet = units.entrySet();
		String k;
		Object v;
		for (Iterator<HashMap.Entry<String, Object>> it = entrySet.iterator(); it.hasNext(); ) {
			HashMap.Entry<String, Object> entry = it.next();
			k = entry.getKey();
			v = entry.getValue();
			if (v instanceof String) { continue; }
			if (((HashMap)v).get("ins") == null) {
				load(k);
			}
		}
	}

	/**
	 * Interstitial and reward objects are created only when "load" is absent or -1. Banners are
	 * only reloaded from -1 through the stored BannerView, and a banner with no "load" key is just
	 * logged.
	 */
	public void load(final String unit) {
		final HashMap u = getUnit(unit);
		if (u == null) { return; }
		final String app_id = (String)((Object[])u.get("ids"))[0];
		// Both elements of "ids" are passed to the SDK constructors, so "ids" needs at least two
		// entries here.
		final String unit_id = (String)((Object[])u.get("ids"))[1];
		final int type = (Integer)u.get("type");
		switch (type) {
			case AD.TYPE_BANNER:
			{
				if (u.get("load") == null) {
					Patch.trace("[AD] load-1:%s", unit);
				} else {
					if ((Integer)u.get("load") == -1) {
						Patch.trace("[AD] load-2:%s", unit);
						BannerView bannerView = (BannerView)u.get("ins");
						bannerView.setVisibility(View.GONE);
						// The banner stays hidden while reloading; show reveals it once "load" is
						// 1.
						bannerView.loadAD();
					}
				}
			} break;
			case AD.TYPE_INTERSTITIAL:
			{
				if (u.get("load") == null || (Integer)u.get("load") == -1) {
					Patch.trace("[AD] load:%s,%s,%s", unit, app_id, unit_id);
					InterstitialAD interstitialAD = createInterstitial(u, app_id, unit_id);
					u.put("ins", interstitialAD);
				}
			} break;
			case AD.TYPE_REWARD:
			{
				if (u.get("load") == null || (Integer)u.get("load") == -1) {
					Patch.trace("[AD] load:%s", unit);
					RewardVideoAD rewardVideoAD = createRewardVideo(u, app_id, unit_id);
					u.put("ins", rewardVideoAD);
				}
			} break;
		}
	}

	/**
	 * detect true only reports readiness. detect false displays a ready unit, or calls load and
	 * returns false. While an interstitial or reward is showing, false is returned unless force is
	 * set.
	 */
	public boolean show(final String unit, boolean detect, boolean force) {
		if (showing && !force) { return false; }
		final HashMap u = getUnit(unit);
		if (u == null) { return false; }
		if (!detect) { Patch.trace("[AD] show:%s", unit); }
		final int type = (Integer)u.get("type");
		switch (type) {
			case AD.TYPE_BANNER:
			{
				if (getLoaded(unit)) {
					BannerView bannerView = (BannerView)u.get("ins");
					if (bannerView.getVisibility() != View.VISIBLE) {
						if (!detect) {
							showingId = unit;
							bannerView.setVisibility(View.VISIBLE);
							bannerView.bringToFront();
						}
					}
					return true;
				} else {
					if (!detect) { load(unit); }
				}
			} break;
			case AD.TYPE_INTERSTITIAL:
			{
				if (getLoaded(unit)) {
					if (!detect) {
						showing = true; showingId = unit;
						InterstitialAD interstitialAD = (InterstitialAD)u.get("ins");
						// Shown as a popup over the current activity, not as a full-screen
						// activity.
						interstitialAD.showAsPopupWindow(App.ins.currentActivity);
					}
					return true;
				} else {
					if (!detect) { load(unit); }
				}
			} break;
			case AD.TYPE_REWARD:
			{
				if (getLoaded(unit)) {
					if (!detect) {
						showing = true; showingId = unit;
						RewardVideoAD rewardVideoAD = (RewardVideoAD)u.get("ins");
						rewardVideoAD.showAD();
					}
					return true;
				} else {
					if (!detect) { load(unit); }
				}
			} break;
		}
		return false;
	}

	/**
	 * Only banners are hidden, and true is returned even without a view; other types return false.
	 */
	public boolean close(String unit) {
		final HashMap u = getUnit(unit);
		if (u == null) { return false; }
		final int type = (Integer)u.get("type");
		switch (type) {
			case AD.TYPE_BANNER:
			{
				Object v = u.get("ins");
				if (v != null) {
					BannerView bannerView = (BannerView)v;
					if (bannerView.getVisibility() != View.GONE) {
						bannerView.setVisibility(View.GONE);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for "load" equal to 1.
	 */
	public boolean getLoaded(String unit) {
		final HashMap u = getUnit(unit);
		if (u == null) { return false; }
		Object v = u.get("load");
		if (v != null) {
			return ((Integer)v == 1);
		}
		return false;
	}

	public View getViewBy(String unit) {
		final HashMap u = getUnit(unit);
		if (u == null) { return null; }
		if ((Integer)u.get("type") == AD.TYPE_BANNER) {
			Object v = u.get("ins");
			if (v != null) {
				return (BannerView)v;
			}
		}
		return null;
	}

	/**
	 * Sets "load" to 0, then attaches the listener and starts loading. The close callback frees
	 * the showing lock and replaces "ins" with a new interstitial, which restarts at 0, and then
	 * calls _resume on the current activity as a MainViewCocos.
	 */
	InterstitialAD createInterstitial(final HashMap unit, final String app_id, final String unit_id){
		unit.put("load", 0);
		final InterstitialAD interstitialAD = new InterstitialAD(App.ins.currentActivity, unit_id, app_id);
		interstitialAD.setADListener(new AbstractInterstitialADListener() {

			@Override
			public void onADReceive() {
				Patch.trace("[AD] interstitial load success:%s,%s", app_id, unit_id);
				unit.put("load", 1);
			}

			@Override
			public void onNoAD(AdError adError) {
				Patch.trace("[AD] interstitial load fail:%s,%s", app_id, adError.getErrorMsg());
				// -1 lets the next load or show call build a replacement.
				unit.put("load", -1);
			}

			@Override
			public void onADOpened() {}

			@Override
			public void onADLeftApplication() {}

			@Override
			public void onADClosed() {
				super.onADClosed();
				showing = false;
				unit.put("load", 0);
				unit.put("ins", createInterstitial(unit, app_id, unit_id));
				((MainViewCocos)App.ins.currentActivity)._resume();
			}

		});
		interstitialAD.loadAD();
		return interstitialAD;
	}

	/**
	 * Clears "rewarded" and "load", then builds the reward object with its listener and starts
	 * loading; the object is created against the activity current at this moment.
	 */
	RewardVideoAD createRewardVideo(final HashMap unit, final String app_id, final String unit_id){
		unit.put("load", 0);
		unit.put("rewarded", null);
		final RewardVideoAD rewardVideoAD = new RewardVideoAD(App.ins.currentActivity, unit_id, app_id, new RewardVideoADListener() {
			@Override
			public void onADLoad() {
				Patch.trace("[AD] reward load success:%s", app_id);
				unit.put("load", 1);
				// Reports the first "ids" entry to the game screen as the loaded id.
				if (App.ins.currentActivity instanceof MainViewCocos) {
					((MainViewCocos) App.ins.currentActivity).onLoadedAd(app_id);
				}
			}

			@Override
			public void onVideoCached() {
			}

			@Override
			public void onADShow() {
			}

			@Override
			public void onADExpose() {
			}

			@Override
			public void onReward() {
				if (App.ins.currentActivity instanceof MainViewCocos) {
					// Stores true instead of an item; onADClose turns it into a RewardItem.
					unit.put("rewarded", true);
				}
			}

			@Override
			public void onADClick() {
			}

			@Override
			public void onVideoComplete() {
			}

			// The report goes through a Handler on the calling thread's looper after 100 ms, and
			// goes to MainViewCocos.ins rather than the activity that was checked. With a reward
			// the item has type "1" and amount 100; without one it is null. showingId is read when
			// the runnable runs, not when the ad closes.
			@Override
			public void onADClose() {
				showing = false;
				if (App.ins.currentActivity instanceof MainViewCocos) {
					if (unit.get("rewarded") == null) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								MainViewCocos.ins.onRewardAd(null, showingId);
							}
						}, 100);
					} else {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								MainViewCocos.ins.onRewardAd(new RewardItem() {
									@Override
									public String getType() {
										return "1";
									}

									@Override
									public int getAmount() {
										return 100;
									}
								}, showingId);
							}
						}, 100);
					}
				}
				// "load" and "rewarded" are reset before the replacement is built;
				// createRewardVideo resets them again and starts the next load.
				unit.put("load", 0);
				unit.put("rewarded", null);
				unit.put("ins", createRewardVideo(unit, app_id, unit_id));
			}

			@Override
			public void onError(AdError adError) {
				Patch.trace("[AD] reward load fail:%d,%s", adError.getErrorCode(), adError.getErrorMsg());
				// -1 lets the next load or show call build a new object.
				unit.put("load", -1);
			}

		});
		rewardVideoAD.loadAD();
		return rewardVideoAD;
	}

}
