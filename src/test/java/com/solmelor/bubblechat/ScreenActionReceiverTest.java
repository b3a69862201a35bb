/*
 * Checks how the app reacts to screen off and screen on after logging in through AppHost against a
 * ChatServer. Screen off is expected to schedule a repeating RTC_WAKEUP alarm every 300000 ms, and
 * firing it to produce a bubble listing update under a wake lock that is released afterwards;
 * screen on cancels the alarm and restarts updates. The codes of the app's local broadcasts are
 * collected in mBroadcastCodes, and an OtherUser bubble at the device's position shows the server
 * learned where it is.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.content.ContentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenActionReceiverTest {

	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * A list that can be read while the receiver adds to it.
	 */
	private final List<Integer> mBroadcastCodes = new CopyOnWriteArrayList<>();
	private ChatServer mServer;

	@Before
	public void setUp() throws Exception {
		// No PING meanwhile: its PONG would tell the server the location too
		System.setProperty(ChatServer.PROPERTY_PING_SECONDS, "600");
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
		mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
	}

	@After
	public void tearDown() {
		mServer.close();
		// Cleared so other tests run with the server's usual interval.
		System.clearProperty(ChatServer.PROPERTY_PING_SECONDS);
	}

	@Test
	public void screenOffSleepsWithAKeepAliveAlarmAndScreenOnWakesUp() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		host.settle(500, 10000);
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast carries its code inside the bundle under KEY_BUNDLE.
				mBroadcastCodes.add(intent.getBundleExtra(ContentManager.KEY_BUNDLE).getInt(ContentManager.KEY_BROADCAST_CODE));
			}
		}, new IntentFilter("com.solmelor.bubblechat.generic.intentFilter.action"));
		// The first fix comes after the login, so the server doesn't know where the device is
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Waits until LocationService holds the new fix; 48.85 is the latitude set above.
		assertTrue(host.runUntil(() -> LocationService.getLocation().getLatitude() == 48.85, 5000));

		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Waits for the service to record the screen as off.
		assertTrue(host.runUntil(() -> !BubbleChatService.isScreenOn(), 5000));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(300000L, alarm.interval);
		// The trigger time may differ by up to 10000 ms from now plus five minutes.
		assertEquals(System.currentTimeMillis() + 300000L, alarm.triggerAtTime, 10000L);

		// The alarm goes off: the service sends an update (code 50) under a wake lock, then lets it go
		mBroadcastCodes.clear();
		alarms.fireAlarm(alarm);
		// Runs what the alarm queued on the main looper before the wake lock is checked.
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Code CODE_BUBBLE_LISTING_VALUE is the update; the lock must be released once it is sent.
		assertTrue(host.runUntil(() -> !wakeLock.isHeld() && mBroadcastCodes.contains(Action.CODE_BUBBLE_LISTING_VALUE), 20000));

		// The sleep notification told the server where the device is: another user's bubble there reaches it
		new NotificationTrackerTest.OtherUser(here).createBubble("Night market", here);
		assertTrue(host.runUntil(() -> ContentManager.getTemporary(mApp).getDatabase().selectActiveBubbles().size() == 1, 20000));

		// Screen on: no more alarm, and the updates start again at once
		mBroadcastCodes.clear();
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(host.runUntil(() -> BubbleChatService.isScreenOn(), 5000));
		// Screen on cancels the alarm.
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(host.runUntil(() -> mBroadcastCodes.contains(Action.CODE_BUBBLE_LISTING_VALUE), 20000));
		// The update after screen on runs without taking the wake lock again.
		assertFalse(wakeLock.isHeld());
	}
}
