/*
 * Checks the background side: the boot broadcast sets one hourly RTC alarm, due at once or one
 * hour after the last one. A fired alarm stores its time, starts the update service only once the
 * app is set up, and writes lines to the debug log.
 */
package de.lorneto.vplan.updating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import de.lorneto.vplan.Host;
import de.lorneto.vplan.util.Debug;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class BackgroundTest extends Host {

	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private ScheduledAlarm boot() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(HOUR, alarm.getIntervalMs());
		return alarm;
	}

	@Test
	public void bootSetsHourlyAlarmDueAtOnceOrAnHourAfterTheLast() {
		long now = System.currentTimeMillis();
		// No stored last alarm, so the alarm is due now, within 5 seconds.
		assertEquals(now, boot().getTriggerAtMs(), 5000);
		prefs().edit().putLong(BootCompletedReceiver.PREF_LAST_ALARM, now - 20 * 60 * 1000).commit();
		// The last alarm was 20 minutes before now, so the next is due at last plus one hour, 40
		// minutes after now; this is exact because it is computed from the stored value.
		assertEquals(now + 40 * 60 * 1000, boot().getTriggerAtMs());
	}

	@Test
	public void alarmStoresItsTimeAndUpdatesOnlyOnceSetUpAndLogs() throws Exception {
		// Not set up yet: the alarm's time is stored, but no service starts.
		alarms().fireAlarm(boot());
		idle();
		long last = prefs().getLong(BootCompletedReceiver.PREF_LAST_ALARM, -1);
		assertEquals(System.currentTimeMillis(), last, 5000);
		assertNull(shadowOf(app()).getNextStartedService());

		setUp("7", "b", "");
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		assertEquals(UpdateService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// Closed before reading, so the log ends with its closing line; resetStatics discards the
		// instance before the next test.
		Debug.close();
		List<String> log = Files.readAllLines(new File(app().getFilesDir(), Debug.FILENAME).toPath(),
				StandardCharsets.UTF_8);
		// Each log line starts with a day.month.year hour:minute:second stamp and a colon.
		assertTrue(log.get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d: Boot completed, setting up alarm"));
		assertTrue(log.get(1).contains(": Next update should be "));
		assertTrue(log.get(2).contains(": Updated: "));
		assertTrue(log.get(log.size() - 1).endsWith(": Debug manually closed."));
	}
}
