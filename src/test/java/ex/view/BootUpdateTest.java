/*
 * Checks the app update offer. offer() gives the appUpdate slot version 1.6 and a type, serves the
 * config and expects the boot to stop at the dialog. answer() clicks a button, runs the looper for
 * 300 ms and returns the next started intent. In these tests, type 1 opens the store, 2 a download
 * page and 4 a downloaded apk. Adding bit 8 makes declining stop the boot.
 */
package ex.view;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import air.pool.AppStart;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the app update offer and each answer to it. */
public class BootUpdateTest extends BootCase {
	AlertDialog offer(int type) throws Exception {
		slot("appUpdate").put("appVer", 1.6).put("type", type);
		serve();
		// The cast fails if the boot reaches the game screen instead of waiting on the offer.
		return (AlertDialog) boot();
	}

	Intent answer(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// Gives the click's posted work 300 ms of real time before the started intent is read.
		idle(300);
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void acceptingOpensTheMarketWhereThePlayStoreIs() throws Exception {
		installPlayStore();
		AlertDialog dialog = offer(1);
		assertEquals("Your version 1.50 is older than 1.60\r\nUpdate now?", shadowOf(dialog).getMessage().toString());
		// With the store package present, accepting opens the market URI and leaves a prompt on
		// the boot screen.
		assertEquals("market://details?id=air.pool", answer(dialog, AlertDialog.BUTTON_POSITIVE).getDataString());
		assertEquals("Please update the game to play.", view()._textPrompt.getText().toString());
	}

	@Test
	public void acceptingTheMarketWithoutThePlayStoreGoesOn() throws Exception {
		// Without the store package, accepting starts the game screen.
		assertEquals(MainViewCocos.class.getName(), answer(offer(1), AlertDialog.BUTTON_POSITIVE).getComponent().getClassName());
	}

	@Test
	public void acceptingOpensTheUrl() throws Exception {
		// The channel, google here, is passed as cn to the download page.
		assertEquals("http://localhost:8731/files/download.html?cn=google", answer(offer(2), AlertDialog.BUTTON_POSITIVE).getDataString());
	}

	@Test
	public void acceptingInstallsTheDownloadedApkThroughTheFileProvider() throws Exception {
		// The apk is copied into the cache before boot, so type 4 finds it already downloaded and
		// says so.
		Files.copy(Paths.get("src/test/data/app_update.apk"), new File(app().getCacheDir(), "app_update.apk").toPath());
		AlertDialog dialog = offer(4);
		assertEquals("The update is downloaded(1.60)\r\nUpdate now?", shadowOf(dialog).getMessage().toString());
		Intent install = answer(dialog, AlertDialog.BUTTON_POSITIVE);
		// The apk is handed to the installer through a file provider content URI, not a file path.
		assertEquals("content://air.pool.billiards.v1d.fileProvider/cache/app_update.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void theApkIsDownloadedFirstWhileBootGoesOn() throws Exception {
		byte[] apk = Files.readAllBytes(Paths.get("src/test/data/app_update.apk"));
		// With the apk's md5 in the slot and the apk served as air_pool_1.6.apk, the download
		// happens while the boot goes on. The loop waits up to about 2 s until the cached file
		// reaches the full length.
		slot("appUpdate").put("appVer", 1.6).put("type", 4).put("md5", alib.DataIo.getHexMd5ByStream(new java.io.ByteArrayInputStream(apk)));
		serve("air_pool_1.6.apk", apk);
		assertTrue(boot() instanceof MainViewCocos);
		File file = new File(app().getCacheDir(), "app_update.apk");
		for (int i = 0; i < 100 && file.length() != apk.length; i++) idle(20);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void decliningWithBit8Stops() throws Exception {
		// 1 | 8 is 9. Declining starts nothing, and the next second of the looper brings neither a
		// dialog nor an activity.
		assertNull(answer(offer(1 | 8), AlertDialog.BUTTON_NEGATIVE));
		assertNull(AppStart.run(view(), 1000, null));
		assertEquals("Please update the game to play.", view()._textPrompt.getText().toString());
	}

	@Test
	public void decliningWithoutBit8GoesOn() throws Exception {
		assertEquals(MainViewCocos.class.getName(), answer(offer(1), AlertDialog.BUTTON_NEGATIVE).getComponent().getClassName());
	}
}
