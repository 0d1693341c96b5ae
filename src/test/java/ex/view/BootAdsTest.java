/*
 * Checks the ads through a full boot from BootCase. slot and conf edit the served conf before
 * serve, boot returns the activity the boot ends on, and logged searches the log by tag and text.
 * MainViewCocos shows the launch ad once it has loaded and passes ad events to the scripts as JSON
 * of name, type and value.
 */
package ex.view;

import air.pool.App;

import app.ad.AD;
import app.ad.AdGAD;
import app.ad.AdGDT;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 7 and 8: the ads and the game screen that passes their events on. */
public class BootAdsTest extends BootCase {
	@Test
	public void theLaunchAdIsLoadedWaitedForAndShownOnTheGameScreen() throws Exception {
		serve();
		Object main = boot();
		assertTrue(main instanceof MainViewCocos);
		// onCreate and onResume made the game screen currentActivity.
		assertSame(main, App.ins.currentActivity);
		assertTrue(logged("Patch", "[AD] interstitial load success:ca-app-pub-0000000000000000/1000000001"));
		assertTrue(logged("Patch", "[AD] show:launch"));
		// A loaded event carries the unit id as name, an empty type and 0; the JSON escapes the
		// slash.
		assertTrue(logged("Cocos2dxLuaJavaBridge", "NativeBridgeCocosOnLoadedAd {\"name\":\"ca-app-pub-0000000000000000\\/1000000002\",\"type\":\"\",\"value\":0}"));
	}

	@Test
	public void aLaunchAdThatDoesNotLoadIsWaitedForUpToMaxPreLoadMs() throws Exception {
		// A single empty id, so the launch ad never loads.
		slot("ad").getJSONObject("units").getJSONObject("launch").put("ids", new JSONArray("[\"\"]"));
		conf.getJSONObject("ad").put("maxPreLoadMs", 1000);
		serve();
		long start = System.currentTimeMillis();
		assertTrue(boot() instanceof MainViewCocos);
		// The boot waits the full maxPreLoadMs before going on, and with nothing loaded no launch
		// ad is shown.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertFalse(logged("Patch", "[AD] show:launch"));
	}

	@Test
	public void aRewardedVideoThroughAdGadReachesTheScripts() throws Exception {
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		AD ad = App.ins.g.ad;
		assertTrue(ad instanceof AdGAD);
		// video and reward name the same unit.
		assertSame(ad.getUnit("video"), ad.getUnit("reward"));
		assertEquals(AD.TYPE_REWARD, ad.getType("reward"));
		assertTrue(ad.getLoaded("reward"));
		assertTrue(ad.show("reward", false, false));
		idle(300);
		assertTrue(logged("Cocos2dxLuaJavaBridge", "NativeBridgeCocosOnRewardAd {\"name\":\"reward\",\"type\":\"reward\",\"value\":1}"));
		// an unknown unit gives no ad and no error
		ad.load("nope");
		// An or of the four is false only if each one is, so all must fail.
		assertFalse(ad.show("nope", false, false) || ad.getLoaded("nope") || ad.isAllow("nope") || ad.close("nope"));
		assertNull(ad.getViewBy("nope"));
	}

	@Test
	public void onSdk2AdGdtShowsTheLaunchAdResumesTheGameAndRewards() throws Exception {
		// sdk 2 selects AdGDT, with unit types 2, 3 and 1.
		slot("ad").put("sdk", 2).getJSONObject("units")
				.put("launch", new JSONObject().put("type", 2).put("rand", 0.5).put("ids", new JSONArray("[\"app\",\"launch-pos\"]")))
				.put("video", new JSONObject().put("type", 3).put("rand", 0.5).put("ids", new JSONArray("[\"app\",\"video-pos\"]")))
				.put("banner", new JSONObject().put("type", 1).put("rand", 0.5).put("ids", new JSONArray("[\"app\",\"banner-pos\"]")));
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		idle(100);
		AD ad = App.ins.g.ad;
		assertTrue(ad instanceof AdGDT);
		assertTrue(logged("Patch", "[AD] show:launch"));
		assertTrue(logged("Cocos2dx", "engine resumed"));
		assertTrue(ad.show("reward", false, false));
		idle(400);
		// Here type is "1" and value 100, where AdGAD's reward gave "reward" and 1.
		assertTrue(logged("Cocos2dxLuaJavaBridge", "NativeBridgeCocosOnRewardAd {\"name\":\"reward\",\"type\":\"1\",\"value\":100}"));
	}
}
