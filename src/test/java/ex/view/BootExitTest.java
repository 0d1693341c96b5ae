/*
 * Covers the back key, the exit and the answer to the permission request. A security manager
 * installed before each test turns System.exit into a SecurityException carrying "exit N", and
 * exits() requires status 0. The security manager is removed after each test. A granted permission
 * goes straight to the game screen. A refusal shows a dialog, and what its buttons do depends on
 * the runTimes value stored in the "boot" preferences before boot.
 */
package ex.view;

import air.pool.AppStart;

import alib.LocalDB;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.view.KeyEvent;

import app.G;

import java.io.File;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: exit, stats, and the answer to the permission request. */
public class BootExitTest extends BootCase {
	@Before
	public void catchExit() {
		// checkPermission is left empty so that everything else stays allowed; only exit is
		// intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}

			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
	}

	@After
	public void allowExit() {
		System.setSecurityManager(null);
	}

	void exits(Runnable action) {
		try {
			action.run();
			// fail throws AssertionError, not SecurityException, so the catch below does not
			// swallow it.
			fail("did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
	}

	@Test
	public void backAfterTheGameScreenExitsClosingEverything() throws Exception {
		new G().noDie("bootView", "app_exit", "no analytics yet", 0);
		serve();
		MainViewCocos main = (MainViewCocos) boot();
		LocalDB db = new LocalDB();
		db.open(new File(app().getFilesDir(), "t.db").getPath(), "create table t(a int)");
		// The database is registered in g.dbs so the test can check that the exit closes
		// registered databases.
		app().g.dbs.put("t", db);
		exits(() -> view().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(view().isFinishing() && main.isFinishing());
		try {
			// On the closed database, execSql throws NullPointerException, which the test takes as
			// proof that it was closed.
			db.execSql("insert into t values (1)");
			fail("database still open");
		} catch (NullPointerException closed) { }
	}

	@Test
	public void backBeforeTheGameScreenDoesNotExit() throws Exception {
		// launch only creates the activity without starting it, so the back key arrives before any
		// game screen.
		controller = AppStart.launch();
		assertFalse(view().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// The response cache is already installed at creation, and the back key did not finish the
		// activity.
		assertTrue(HttpResponseCache.getInstalled() != null && !view().isFinishing());
		// The boot then goes on normally, showing that the ignored back key did not stop it.
		assertTrue(AppStart.settle(controller, 10000, null) instanceof MainViewCocos);
	}

	AlertDialog refuse(int runTimes) throws Exception {
		// commit is synchronous, so the count is stored before the boot reads it.
		app().getSharedPreferences("boot", Context.MODE_PRIVATE).edit().putInt("runTimes", runTimes).commit();
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		view().onRequestPermissionsResult(1024, new String[] {"android.permission.CAMERA"}, new int[] {PackageManager.PERMISSION_DENIED});
		// Drives the looper for up to 1 s after the refusal to pick up the dialog it posts.
		AlertDialog dialog = (AlertDialog) AppStart.run(view(), 1000, null);
		assertEquals("The game needs this permission to run.", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the main-thread work that the click posts before the test looks at its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws NullPointerException if no activity was started.
	 */
	String started() { return shadowOf(app()).getNextStartedActivity().toString(); }

	@Test
	public void grantedEntersTheGameScreen() throws Exception {
		serve();
		boot();
		view().onRequestPermissionsResult(1024, new String[] {"android.permission.CAMERA"}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Intent { cmp=air.pool/ex.view.MainViewCocos }", started());
	}

	@Test
	public void refusedInTheFirstRunsEntersTheGameScreen() throws Exception {
		click(refuse(0), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Intent { cmp=air.pool/ex.view.MainViewCocos }", started());
	}

	@Test
	public void refusedInTheFirstRunsOpensTheSettingsThenEntersOnReturn() throws Exception {
		// With runTimes 2, the positive button opens the app's settings. The pause and resume then
		// act as the user coming back, after which the game screen starts.
		click(refuse(2), AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:air.pool", settings.getAction() + " " + settings.getDataString());
		controller.pause().resume();
		assertEquals("Intent { cmp=air.pool/ex.view.MainViewCocos }", started());
	}

	@Test
	public void refusedLaterOpensTheSettingsWithAPromptOrExits() throws Exception {
		// With runTimes 3, the positive button shows a prompt and opens the settings. A later
		// negative click on the same dialog exits with status 0.
		AlertDialog dialog = refuse(3);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Allow the permission in the settings and come back.", view()._textPrompt.getText().toString());
		assertTrue(started().contains("APPLICATION_DETAILS_SETTINGS"));
		exits(() -> click(dialog, AlertDialog.BUTTON_NEGATIVE));
	}
}
