package air.pool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ConfServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app under Robolectric, its Android host, as Android starts it (the Application
 * from the manifest, then the launcher activity), with the config/file server stand-in on
 * localhost. Run from the project folder:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ConfServer server = new ConfServer(8731, new File("stubs/server/data"));
		try {
			Object end = settle(launch(), 30000, System.out);
			System.out.println(end instanceof Activity ? "ended on: " + end.getClass().getName() : "ended waiting for an answer");
		} finally {
			server.stop();
		}
	}

	/** Creates the launcher activity that the manifest names, for the Application Robolectric made from it. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).create();
	}

	/**
	 * Brings the created activity to the front and drives the main looper in real time, printing
	 * each change of the boot screen's texts and each activity started, until an activity of this app starts (started and returned), a dialog waits
	 * for an answer (returned) or capMs pass (null).
	 */
	public static Object settle(ActivityController<? extends Activity> controller, long capMs, PrintStream out) throws Exception {
		Activity boot = controller.get();
		String[] names = {"logo", "step", "prompt", "error"};
		int[] ids = {R.id._textLogo, R.id._textStep, R.id._textPrompt, R.id._textError};
		for (int i = 0; i < ids.length && out != null; i++) {
			final String name = names[i];
			TextView view = boot.findViewById(ids[i]);
			out.println(name + ": " + view.getText());
			view.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				public void afterTextChanged(Editable s) { out.println(name + ": " + s.toString().replace("\r\n", " / ").replace("\n", " / ")); }
			});
		}
		controller.start().postCreate(null).resume().visible();
		return run(boot, capMs, out);
	}

	/** Drives the main looper as settle does, for an activity already in front. */
	public static Object run(Activity boot, long capMs, PrintStream out) throws Exception {
		ShadowLooper looper = shadowOf(boot.getMainLooper());
		for (long ms = 0; ms <= capMs; ms += 10) {
			Thread.sleep(10);
			looper.idleFor(Duration.ofMillis(10));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				if (out != null) out.println("dialog: " + shadowOf(dialog).getMessage());
				return dialog;
			}
			for (Intent next; (next = shadowOf(boot).getNextStartedActivity()) != null; ) {
				if (out != null) out.println("started: " + next);
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(boot.getPackageName())) {
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					Activity started = Robolectric.buildActivity(type, next).setup().get();
					looper.idle();
					return started;
				}
			}
		}
		return null;
	}
}
