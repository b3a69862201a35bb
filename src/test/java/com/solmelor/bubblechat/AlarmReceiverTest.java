/*
 * Tests how AlarmReceiver decides quiet hours from three stored settings and the current time, and
 * how its alarms at the window's edges change the defaults of later notifications. quietAt writes
 * the enabled flag, start and end to the preferences with commit, pins the Joda clock to a time
 * today and then asks AlarmReceiver. The edge-alarm helper uses the same settings, runs the
 * receiver, then runs the service the receiver starts, and finally posts a bubble notification
 * whose defaults it returns. Each test leaves the clock pinned, and releaseTheClock undoes that
 * afterwards.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solmelor.bubblechat.content.BubbleHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The quiet-hours window, read from the settings, and the alarms at its edges. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Runs after every test, so later tests do not read a clock pinned by quietAt.
	 */
	@After
	public void releaseTheClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void windowHoldsItsStartButNotItsEndAlsoAcrossMidnight() {
		// With the setting off, 23:00 is not quiet even though it lies inside 22:00-07:00.
		assertFalse(quietAt(false, "22:00", "07:00", 23, 0));

		// Same-day window: 09:00 counts as inside, 17:00 as outside, so the start is inclusive and
		// the end exclusive.
		assertTrue(quietAt(true, "09:00", "17:00", 9, 0));
		assertTrue(quietAt(true, "09:00", "17:00", 16, 59));
		assertFalse(quietAt(true, "09:00", "17:00", 17, 0));
		assertFalse(quietAt(true, "09:00", "17:00", 8, 59));

		// When start is later than end the window wraps past midnight, so both 23:30 and 06:59
		// fall inside it.
		assertTrue(quietAt(true, "22:00", "07:00", 22, 0));
		assertTrue(quietAt(true, "22:00", "07:00", 23, 30));
		assertTrue(quietAt(true, "22:00", "07:00", 6, 59));
		assertFalse(quietAt(true, "22:00", "07:00", 7, 0));
		assertFalse(quietAt(true, "22:00", "07:00", 12, 0));

		// Equal start and end give an empty window, so not even 00:00 counts.
		assertFalse(quietAt(true, "00:00", "00:00", 0, 0));
		assertFalse(quietAt(true, "00:00", "00:00", 12, 0));
	}

	@Test
	public void edgeAlarmsSetTheQuietModeOfNotificationsUnderAWakeLock() {
		// After the start alarm only the lights are left in the defaults; after the end alarm
		// every default is back.
		assertEquals(Notification.DEFAULT_LIGHTS, defaultsOfANotificationAfterTheAlarm(
				AlarmReceiver.USE_QUIET_NOTIFICATIONS_START_ACTION, 22, 0));
		assertEquals(Notification.DEFAULT_ALL, defaultsOfANotificationAfterTheAlarm(
				AlarmReceiver.USE_QUIET_NOTIFICATIONS_END_ACTION, 7, 0));
	}

	/** The alarm goes off in the 22:00-07:00 window's settings at hour:minute; then a new bubble is notified. */
	private int defaultsOfANotificationAfterTheAlarm(String action, int hour, int minute) {
		// The result is ignored; the call only stores the settings and pins the clock.
		quietAt(true, "22:00", "07:00", hour, minute);
		// Drops services started earlier, so the next read returns the one this alarm starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		new AlarmReceiver().onReceive(mContext, new Intent(action));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WakeLockService.class.getName(), started.getComponent().getClassName());
		assertEquals(action, started.getAction());
		// The wake lock is taken before the service runs, and the assertion below checks that the
		// service's work releases it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(WakeLockService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		NotificationTracker.getInstance(mContext).sendNewBubbleNotification(
				new BubbleHolder(hour, "Bubble", true, false, false, false, false, false));
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the defaults of the notification posted under the public-bubble code.
		return shadowOf(manager).getNotification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE).defaults;
	}

	/** Stores the settings, puts the clock at hour:minute today, and asks. */
	private boolean quietAt(boolean enabled, String start, String end, int hour, int minute) {
		// The file name takes the package-name-plus-_preferences form that PreferenceManager uses
		// for default preferences. commit writes at once, so the values are in place before the
		// check.
		mContext.getSharedPreferences("com.solmelor.bubblechat_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_key_use_quiet_notifications", enabled)
				.putString("pref_key_use_quiet_notifications_start", start)
				.putString("pref_key_use_quiet_notifications_end", end).commit();
		// The time is set on today's date; setCurrentMillisFixed makes every later Joda "now"
		// return that moment.
		DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(hour, minute, 0, 0).getMillis());
		return AlarmReceiver.isDuringQuietNotificationHours(mContext);
	}
}
