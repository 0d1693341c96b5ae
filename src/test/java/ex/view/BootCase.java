/*
 * Base class for the boot tests. Before each test it reads the bundled app config JSON, which the
 * test may then edit. serve() writes that config and any extra files into a temporary folder and
 * serves them on localhost port 8731. boot() launches the launcher activity and drives the main
 * looper, recording every change to the boot screen's texts into an in-memory stream that screen()
 * returns. The server is stopped after each test. Helpers read a section's first slot, idle the
 * looper in real time, look up log lines, register a store package and build one-entry zips.
 */
package ex.view;

import air.pool.App;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import air.pool.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.ConfServer;

import static org.robolectric.Shadows.shadowOf;

/** Boots the app as the start does, against the config server stand-in serving a copy of its config. */
@RunWith(RobolectricTestRunner.class)
public abstract class BootCase {
	/**
	 * TemporaryFolder gives each test a fresh folder, so files served in one test never reach
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Reloaded before every test. Tests must finish editing it before calling serve, because serve
	 * writes it as it stands at that moment.
	 */
	protected JSONObject conf;
	/**
	 * Stays null in tests that never call serve, which then boot with nothing listening on the
	 * port.
	 */
	protected ConfServer server;
	protected ActivityController<? extends Activity> controller;

	@Before
	public void readConf() throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// folder.
		conf = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/app_conf.json")), StandardCharsets.UTF_8));
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** Starts the server with conf as it stands and the given files (name, bytes, ...). */
	protected void serve(Object... files) throws Exception {
		put("app_conf.json", conf.toString().getBytes(StandardCharsets.UTF_8));
		// Arguments alternate between name and bytes. An odd count throws
		// ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException. The config is
		// written first, so a file argument named app_conf.json replaces it.
		for (int i = 0; i < files.length; i += 2) put((String) files[i], (byte[]) files[i + 1]);
		// The server starts only after every file is written, on the port that the localhost URLs
		// in the tests' config entries name.
		server = new ConfServer(8731, tmp.getRoot());
	}

	protected void put(String name, byte[] data) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), data);
	}

	/** Boots until the game screen starts or a dialog waits (returned), or 10 s pass (null); screen() tells what it showed. */
	protected Object boot() throws Exception {
		// Kept in a field so that view() and lifecycle calls reach this same activity.
		controller = AppStart.launch();
		return AppStart.settle(controller, 10000, log);
	}

	/**
	 * The stream is never reset, so this holds every line printed in the test, including boot
	 * screens from earlier calls.
	 */
	protected String screen() { return screen.toString(); }

	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	/**
	 * Autoflush is on, so each printed line is in the buffer as soon as settle prints it.
	 */
	private final PrintStream log = new PrintStream(screen, true);

	/**
	 * The cast fails if the launcher activity is not a BootView.
	 */
	protected BootView view() { return (BootView) controller.get(); }

	protected App app() { return App.ins; }

	protected JSONObject slot(String section) throws Exception {
		// Throws JSONException if the section, its slots array or the first slot is missing.
		return conf.getJSONObject(section).getJSONArray("slots").getJSONObject(0);
	}

	/** Runs the main looper for ms of real time. */
	protected static void idle(long ms) throws Exception {
		// Each step sleeps 10 ms of real time, so background threads progress, then runs 10 ms of
		// main-looper work. ms is rounded up to a multiple of 10: idle(25) runs three steps.
		for (long t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	protected static boolean logged(String tag, String message) {
		// Only exact message matches count; a message that merely starts with the text is not
		// found.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.equals(message)) return true;
		return false;
	}

	protected void installPlayStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		// Registers a bare com.android.vending package with the shadow package manager, so code
		// that looks for the store finds it.
		shadowOf(app().getPackageManager()).installPackage(store);
	}

	protected static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try-with-resources closes the stream, which writes the archive's central directory
		// before toByteArray reads the bytes.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
