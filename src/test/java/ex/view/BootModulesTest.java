/*
 * Checks the modules the boot starts from the served config: two alarms, the ad controller,
 * quick-play mode, the launch ad and the receipt sender. Each test changes one config or
 * preference input and checks whether the launch ad is set or shown.
 */
package ex.view;

import android.app.AlarmManager;
import android.content.Context;

import app.ad.AdGAD;

import ex.S;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the modules the boot starts from the config. */
public class BootModulesTest extends BootCase {
	@Test
	public void startsTheReceiptSenderSetsBothAlarmsAndPicksTheController() throws Exception {
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		assertEquals(2, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertTrue(app().g.ad instanceof AdGAD);
		assertFalse(app().g.isQPMode);
		assertEquals("launch", app().g.launchAdName);
		// Stores a receipt in the "__S__" preferences. The loop waits up to 100 rounds of 20 ms
		// for the sender to empty them, and the extra 50 ms lets the post reach the server.
		S.save("{\"order\":1}");
		for (int i = 0; i < 100 && !app().getSharedPreferences("__S__", Context.MODE_PRIVATE).getAll().isEmpty(); i++) idle(20);
		idle(50);
		assertEquals("[{\"order\":1}]", server.posts.toString());
	}

	@Test
	public void theFakeVersionOfTheChannelIsQpModeWithoutLaunchAd() throws Exception {
		// A fakeVer of 1.5 for the google channel equals the app version, and that switches on
		// quick-play mode.
		conf.put("fakeVer", new JSONObject().put("google", 1.5));
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		assertTrue(app().g.isQPMode);
		assertFalse(logged("Patch", "[AD] show:launch"));
	}

	@Test
	public void theFirstProtectedRunsHaveNoLaunchAd() throws Exception {
		// With protectedModeInRunTimes 5 and a fresh run count, this run falls in the protected
		// range, so no launch ad is named.
		slot("ad").put("protectedModeInRunTimes", 5);
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		assertNull(app().g.launchAdName);
		assertFalse(logged("Patch", "[AD] show:launch"));
	}

	@Test
	public void anAdFreeUserHasNoLaunchAd() throws Exception {
		// Stored with commit before boot so the boot reads the flag.
		app().getSharedPreferences("boot", Context.MODE_PRIVATE).edit().putBoolean("isAd0", true).commit();
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		assertFalse(logged("Patch", "[AD] show:launch"));
	}
}
