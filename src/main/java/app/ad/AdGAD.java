/*
 * Drives banners, interstitials and rewarded videos through the Google Mobile Ads SDK, using the
 * slot map's "units" entries both as config and as mutable per-unit state. Each unit map holds
 * "type", "ids" and "rand", plus runtime keys: "ins" keeps the SDK object, "load" is 0 while
 * loading, 1 when ready and -1 after failure, and "rewarded" keeps a pending reward item. setSlot
 * must run first because every lookup reads slots, and setContext initialises the SDK. load
 * creates SDK objects whose listeners update "load". show checks getLoaded and either displays the
 * unit or falls back to load. Close callbacks reset the state and reload the same object.
 */
package app.ad;

import air.pool.App;

import alib.Envir;
import alib.Patch;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import ex.view.MainViewCocos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AdGAD implements AD {

	private Context context;
	/**
	 * Config tree from setSlot: its "units" map serves every unit lookup, and its optional
	 * "ratings" map is read by buildRequest.
	 */
	private HashMap slots;

	/**
	 * Name passed to the last show call, before alias resolution; the reward close callback
	 * reports this name back.
	 */
	private String showingId = "";
	/**
	 * True from an interstitial or reward show until that ad's close callback, and it makes show
	 * return false unless force is set; banners do not set it.
	 */
	private boolean showing = false;

	public void setSlot(HashMap slots0) { slots = slots0; }

	public void setContext(Context context0){
		context = context0;
		//GAD
		MobileAds.initialize(context);
		MobileAds.setAppVolume(0.5f);
	}

	/**
	 * Follows string values as aliases until a map is found, so with units {"a":"b","b":{...}}
	 * getUnit("a") returns b's map. A null name or a dangling alias gives null. Aliases must not
	 * form a cycle, because the loop has no other exit.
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

	/**
	 * Returns 0 for an unknown unit, which matches none of the TYPE_ codes, so callers switching
	 * on the type do nothing.
	 */
	public int getType(String unit) {
		HashMap u = getUnit(unit);
		if (u == null) { return 0; }
		return (Integer)u.get("type");
	}

	/**
	 * "rand" must be stored as a Double, or the cast throws; any non-zero value, negative
	 * included, allows the unit.
	 */
	public boolean isAllow(String unit) {
		HashMap u = getUnit(unit);
		if (u == null) { return false; }
		return ((Double)u.get("rand") != 0);
	}

	/**
	 * Alias entries are skipped and so are units that already hold "ins", so a repeated call only
	 * loads units that have no SDK object yet; the entry key is passed to load as the unit name.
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
	 * Only the first element of "ids" is used as the ad unit id. Interstitial and reward objects
	 * are built only when "load" is absent or -1, so a unit that is loading (0) or ready (1) is
	 * left alone. A banner with no "load" key is only logged and is not created here; from -1 it
	 * reloads through the AdView already stored in "ins".
	 */
	public void load(final String unit) {
		final HashMap u = getUnit(unit);
		if (u == null) { return; }
		final String unit_id = (String)((Object[])u.get("ids"))[0];
		final int type = (Integer)u.get("type");
		switch (type) {
			case AD.TYPE_BANNER:
			{
				if (u.get("load") == null) {
					Patch.trace("[AD] load-1:%s", unit);
				} else {
					if ((Integer)u.get("load") == -1) {
						Patch.trace("[AD] load-2:%s", unit);
						AdView bannerView = (AdView)u.get("ins");
						// The banner stays hidden during the reload; show makes it visible only
						// once getLoaded sees 1.
						bannerView.setVisibility(View.GONE);
						AdRequest adRequest = buildRequest();
						bannerView.loadAd(adRequest);
					}
				}
			} break;
			case AD.TYPE_INTERSTITIAL:
			{
				if (u.get("load") == null || (Integer)u.get("load") == -1) {
					Patch.trace("[AD] load:%s", unit);
					InterstitialAd interstitialAd = createInterstitial(u, unit_id);
					// Stored so that show, close and preLoadAll can find the object;
					// createInterstitial has already set "load" to 0.
					u.put("ins", interstitialAd);
				}
			} break;
			case AD.TYPE_REWARD:
			{
				if (u.get("load") == null || (Integer)u.get("load") == -1) {
					Patch.trace("[AD] load:%s", unit);
					RewardedVideoAd rewardedVideoAd = createRewardVideo(u, unit_id);
					u.put("ins", rewardedVideoAd);
				}
			} break;
		}
	}

	/**
	 * With detect true nothing is displayed or loaded, and the result only reports whether the
	 * unit is ready. With detect false a ready unit is displayed and true is returned; a unit that
	 * is not ready gets a load call and false. An unknown unit or type returns false.
	 */
	public boolean show(final String unit, boolean detect, boolean force) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeBridgeCocosOnRewardAd", "{\"name\":\"" + "reward_money" + "\",\"type\":\"\",\"value\":99}");
		if (showing && !force) { return false; }
		final HashMap u = getUnit(unit);
		if (u == null) { return false; }
		if (!detect) { Patch.trace("[AD] show:%s", unit); }
		final int type = (Integer)u.get("type");
		switch (type) {
			case AD.TYPE_BANNER:
			{
				if (getLoaded(unit)) {
					AdView bannerView = (AdView)u.get("ins");
					// A banner that is already visible is left as it is but still counts as shown.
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
						// Set before display so that a second show during playback is rejected;
						// the listener's close callback clears it.
						showing = true; showingId = unit;
						InterstitialAd interstitialAd = (InterstitialAd)u.get("ins");
						interstitialAd.show();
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
						RewardedVideoAd rewardedVideoAd = (RewardedVideoAd)u.get("ins");
						rewardedVideoAd.show();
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
	 * Only banners can be closed. Their view is hidden rather than released, and true is returned
	 * even when no view exists yet; other types return false.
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
					AdView bannerView = (AdView)v;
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
	 * True only when "load" is exactly 1; an absent key, 0 (loading) and -1 (failed) all give
	 * false.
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

	/**
	 * Gives the caller the stored banner view to place in a layout; returns null for non-banner
	 * units or for a banner with no view yet.
	 */
	public View getViewBy(String unit) {
		final HashMap u = getUnit(unit);
		if (u == null) { return null; }
		if ((Integer)u.get("type") == AD.TYPE_BANNER) {
			Object v = u.get("ins");
			if (v != null) {
				return (AdView)v;
			}
		}
		return null;
	}

	/**
	 * The content rating is chosen per country: the "ratings" value for the current ISO 3166 code,
	 * else the "DEF" value. With {"US":"G","DEF":"T"} a US device gets max_ad_content_rating "G"
	 * and any other device gets "T"; with neither key, no extras bundle is attached.
	 */
	AdRequest buildRequest(){
		Bundle extras = null;
		Object obj = slots.get("ratings");
		if (obj != null) {
			//""/"G"/"PG"/"T"/"MA"
			HashMap ratings = (HashMap)obj;
			String v = (String)ratings.get(Envir.getISO_3166());
			if (v == null) { v = (String)ratings.get("DEF"); }
			if (v != null) {
				extras = new Bundle();
				extras.putString("max_ad_content_rating", v);
			}
		}
		// The SDK serves test ads to the devices listed here.
		AdRequest.Builder builder = new AdRequest.Builder()
				.addTestDevice("84906A8F5B4DEC323C8CA68DF2AED7BC")
				.addTestDevice("3A695DBFFB97010B2579BA0037E406D5")
				.addTestDevice("96016E551AA791789EB567863561727A")
				.addTestDevice("6C2447DD4EE927133C54707B9215AD9A")
				.addTestDevice("6D4C5794CD892745F21D80A0D106AB5D")
			;
		if (extras != null) {
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		AdRequest adRequest = builder.build();
		return adRequest;
	}

	/**
	 * Marks the unit as loading, starts the request and installs a listener that sets "load" to 1
	 * or -1. After each close the same InterstitialAd object is reloaded, so "ins" stays valid
	 * across displays.
	 */
	InterstitialAd createInterstitial(final HashMap unit, final String unit_id){
		unit.put("load", 0);
		final InterstitialAd interstitialAd = new InterstitialAd(App.ins);
		interstitialAd.setAdUnitId(unit_id);
		AdRequest adRequest = buildRequest();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Patch.trace("[AD] interstitial load success:%s", unit_id);
				unit.put("load", 1);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				Patch.trace("[AD] interstitial load fail:%s, %d", unit_id, i);
				// -1 lets the next load or show call replace this object with a new one.
				unit.put("load", -1);
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				showing = false;
				unit.put("load", 0);
				AdRequest adRequest = buildRequest();
				interstitialAd.loadAd(adRequest);
			}

		});
		return interstitialAd;
	}

	/**
	 * The rewarded video object comes from MobileAds instead of being constructed. "rewarded" is
	 * cleared first so that an earlier reward cannot carry over into this load.
	 */
	RewardedVideoAd createRewardVideo(final HashMap unit, final String unit_id){
		unit.put("load", 0);
		unit.put("rewarded", null);
		final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(App.ins);
		AdRequest adRequest = buildRequest();
		rewardedVideoAd.loadAd(unit_id, adRequest);
		rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdLoaded() {
				Patch.trace("[AD] reward load success:%s", unit_id);
				unit.put("load", 1);
				// Tells the game screen that this ad unit id is ready; nothing is sent when
				// another activity is current.
				if (App.ins.currentActivity instanceof MainViewCocos) {
					((MainViewCocos) App.ins.currentActivity).onLoadedAd(unit_id);
				}
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int i) {
				Patch.trace("[AD] reward load fail:%d", i);
				unit.put("load", -1);
			}

			@Override
			public void onRewardedVideoAdClosed() {
				showing = false;
				if (App.ins.currentActivity instanceof MainViewCocos) {
					MainViewCocos mvc = (MainViewCocos)App.ins.currentActivity;
					// onRewarded fills "rewarded" during playback. null here means that callback
					// did not fire, and the screen receives a null item.
					if (unit.get("rewarded") == null) {
						mvc.onRewardAd(null, showingId);
					} else {
						mvc.onRewardAd((RewardItem)unit.get("rewarded"), showingId);
					}
				}
				// The state is reset only after the reward is reported, then the same ad unit id
				// is reloaded for the next display.
				unit.put("load", 0);
				unit.put("rewarded", null);
				AdRequest adRequest = buildRequest();
				rewardedVideoAd.loadAd(unit_id, adRequest);
			}

			@Override
			public void onRewardedVideoAdOpened() {
			}

			@Override
			public void onRewardedVideoCompleted() {
			}

			@Override
			public void onRewarded(RewardItem rewardItem) {
				if (App.ins.currentActivity instanceof MainViewCocos) {
					// Recorded only while the game screen is current, matching the close callback,
					// which reports only to that activity.
					unit.put("rewarded", rewardItem);
				}
			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
			}

			@Override
			public void onRewardedVideoStarted() {
			}

		});
		return rewardedVideoAd;
	}

}
