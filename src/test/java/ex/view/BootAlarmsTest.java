/*
 * Checks the alarms the boot schedules by sending their PendingIntents and reading the
 * notifications they post. Alarm tid 1 is the reminder and tid 2 the update check. newVersion
 * rewrites the served conf after boot so the next check sees another appVer, and a notice appears
 * only for a newer version.
 */
package ex.view;

import alib.Timer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the alarms the boot sets, as they fire. */
public class BootAlarmsTest extends BootCase {
	List<Notification> notes() { return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications(); }

	/** Boots, then fires the alarm tid and waits up to 2 s for its notification. */
	void fire(int tid) throws Exception {
		// Sends each scheduled alarm whose intent holds this tid; getIntExtra gives 0 when none is
		// set.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("tid", 0) == tid) alarm.operation.send();
		}
		// Up to 100 rounds of 20 ms, ending at the first notification.
		for (int i = 0; i < 100 && notes().isEmpty(); i++) idle(20);
	}

	Intent opens(Notification note) { return shadowOf(note.contentIntent).getSavedIntent(); }

	@Test
	public void theReminderPostsTheAppsTitleAndOpensTheApp() throws Exception {
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		fire(1);
		Notification note = notes().get(0);
		assertEquals("Air Pool", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("We miss you(come back for a game)", note.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the reminder opens BootView, which boots the app again.
		assertEquals(BootView.class.getName(), opens(note).getComponent().getClassName());
	}

	@Test
	public void aDeletedReminderCanBeSetAgain() {
		Timer.start(false, System.currentTimeMillis(), 3600, "a");
		Timer.del(1);
		Timer.start(false, System.currentTimeMillis(), 3600, "b");
		// Deleting tid 1 removed the first alarm, so starting again leaves one alarm rather than
		// two.
		assertEquals(1, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	void newVersion(double appVer) throws Exception {
		// {version} and the $NO and $CN variables are left for the update check to fill.
		slot("appUpdate").put("appVer", appVer).put("downloadUrl", "http://localhost:8731/files/air_pool_{version}.apk?no=$NO&cn=$CN");
		put("app_conf.json", conf.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theUpdateCheckPostsOnlyANewerVersionOpeningItsDownloadUrl() throws Exception {
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		newVersion(1.5);
		fire(2);
		// 1.5 is the installed version and not newer, so there is no notice.
		assertTrue(notes().isEmpty());
		newVersion(1.6);
		fire(2);
		Notification note = notes().get(0);
		assertEquals("New version 1.6(tap to update)", note.extras.getString(Notification.EXTRA_TEXT));
		// {version} became 1.6, $NO the app number 7 and $CN the channel google.
		assertEquals("http://localhost:8731/files/air_pool_1.6.apk?no=7&cn=google", opens(note).getDataString());
	}

	@Test
	public void theUpdateNoticeOpensTheMarketWhereThePlayStoreIs() throws Exception {
		// With the Play Store installed, the notice opens the package's market page instead.
		installPlayStore();
		serve();
		assertTrue(boot() instanceof MainViewCocos);
		newVersion(1.6);
		fire(2);
		assertEquals("market://details?id=air.pool", opens(notes().get(0)).getDataString());
	}
}
