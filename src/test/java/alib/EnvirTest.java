/*
 * Checks Envir's device and app queries under Robolectric: locale, time zone, screen, package name
 * and version, tablet size, cached device ids, file trees, network type and commands run in a
 * process. Tests that change the default locale or time zone rely on restore to put back the
 * values captured when the test object was built.
 */
package alib;

import air.pool.App;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: device and app info. */
@RunWith(RobolectricTestRunner.class)
public class EnvirTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds one test object per test, so these are captured before each test body runs.
	 */
	final Locale locale = Locale.getDefault();
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void localeTimeZoneScreenAndApp() {
		Locale.setDefault(Locale.CHINA);
		assertEquals("zh-CN zh CN", Envir.getISO_639_3166() + " " + Envir.getISO_639() + " " + Envir.getISO_3166());
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		// GMT+08:00 is 28800000 ms.
		assertEquals(8 * 3600 * 1000, Envir.getTimeZoneOffsetMs());
		// Robolectric's default qualifiers give a 320 by 470 screen at density 1.
		assertArrayEquals(new int[] {320, 470}, Envir.getScreenSize());
		assertEquals(1.0f, Envir.getScreenDensity(), 0);
		assertEquals("Air Pool air.pool 1.5 android", Envir.getAppName() + " " + Envir.getAppPackageName() + " " + Envir.getAppVer() + " " + Envir.getSysName());
		assertEquals(1.5f, Envir.getAppVerFloat(), 0);
		// Given a path, the version is read from that APK instead, 1.6 here.
		assertEquals(1.6f, Envir.getAppVerFloat(new File("src/test/data/app_update.apk").getAbsolutePath()), 0);
		assertFalse(Envir.isInstalledFacebook());
	}

	@Test
	public void aThreePartOrMissingVersionNameGivesAVersionNumber() {
		// Edits the info the shadow package manager hands out, so the next call sees the new
		// versionName.
		PackageInfo info = shadowOf(App.ins.getPackageManager()).getInternalMutablePackageInfo("air.pool");
		// Only major and minor count: 1.6.2 gives 1.6.
		info.versionName = "1.6.2";
		assertEquals(1.6f, Envir.getAppVerFloat(), 0);
		// No versionName gives 0, not an exception.
		info.versionName = null;
		assertEquals(0, Envir.getAppVerFloat(), 0);
	}

	@Test
	public void aTabletHasAScreenOfSevenInchesOrMore() {
		// isTablet needs a currentActivity; at the default size the answer is no, and a fresh
		// activity is built below so it picks up the changed qualifiers.
		App.ins.currentActivity = Robolectric.setupActivity(Activity.class);
		assertFalse(Envir.isTablet());
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
		App.ins.currentActivity = Robolectric.setupActivity(Activity.class);
		assertTrue(Envir.isTablet());
	}

	@Test
	public void withoutAdvertisingIdTheDeviceIdIsACachedRandomOne() {
		// Robolectric has no advertising id, so a random one prefixed R- is expected.
		String id = Envir.getAdUid();
		assertTrue(id.startsWith("R-"));
		// It is cached in preferences cache_1 under the key value, and the second call returns the
		// cached id.
		assertEquals(id, App.ins.getSharedPreferences("cache_1", Context.MODE_PRIVATE).getString("value", null));
		assertEquals(id, Envir.getAdUid());
		assertTrue(Envir.getPseudoUid().matches("[0-9a-f]{32}"));
		assertEquals(Envir.getPseudoUid(), Envir.getPseudoUid());
	}

	@Test
	public void filesAreListedAndTreesDeleted() throws Exception {
		File dir = tmp.newFolder("tree");
		DataIo.utf8ToFile("1", new File(dir, "a/b.txt"));
		DataIo.utf8ToFile("2", new File(dir, "c.txt"));
		// The tree holds two files and its top level two entries, a and c.txt, so both flags give
		// two.
		assertEquals(2, Envir.getDirFileList(dir, true, null).length);
		assertEquals(2, Envir.getDirFileList(dir, false, null).length);
		assertTrue(((File) Envir.getDirFileList(dir, true, null)[0]).isFile());
		// The nested a/b.txt shows the deletion recurses.
		Envir.deleteTree(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void theNetworkTypeIsZeroWithoutNetwork() {
		// Robolectric starts with an active network; clearing it must give type 0.
		assertTrue(Envir.getNetworkType() > 0);
		shadowOf((ConnectivityManager) App.ins.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, Envir.getNetworkType());
	}

	@Test
	public void aCommandThatSucceedsCallsBackWithItsOutputLines() throws Exception {
		BlockingQueue<String> outputs = new ArrayBlockingQueue<>(2);
		// Prints a and b on two lines; the expected ab shows the lines are joined without a
		// separator.
		Envir.runCmdInProcess("printf a\\nb", (command, output) -> outputs.add(command + " > " + output));
		assertEquals("printf a\\nb > ab", outputs.poll(5, TimeUnit.SECONDS));
		// A failing command gives no callback, so the poll returns null after 1 s.
		Envir.runCmdInProcess("ls /nonexistent", (command, output) -> outputs.add(output));
		assertNull(outputs.poll(1, TimeUnit.SECONDS));
		// more than a pipe holds: 1 to 100000 is 488895 digits
		Envir.runCmdInProcess("seq 100000", (command, output) -> outputs.add(output));
		assertEquals(488895, outputs.poll(10, TimeUnit.SECONDS).length());
	}
}
