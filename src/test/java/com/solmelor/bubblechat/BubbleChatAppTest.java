/*
 * Tests what BubbleChatApp.onCreate leaves behind: default preferences, the password length limit,
 * the service it starts and the move of settings from the old preference file. The second test
 * clears the preferences and calls onCreate itself, so migration runs again; a second call shows
 * that migration happens only once. The last test checks where LauncherActivity sends the user: to
 * the tour first, then to login, and to the bubble list after an anonymous login through AppHost.
 * launcherRoute builds LauncherActivity on its own and reads the class of the activity it started.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solmelor.bubblechat.activity.BubbleCreationActivity;
import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.IntroductoryTourActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.activity.LoginActivity;
import com.solmelor.bubblechat.util.CredentialFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ChatServer;

/** BubbleChatApp.onCreate has run, as Robolectric creates the app before each test. */
@RunWith(RobolectricTestRunner.class)
public class BubbleChatAppTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The preferences the app and LauncherActivity use; the test reads and writes them directly.
	 */
	private final SharedPreferences mPrefs = mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);

	@Test
	public void startWritesDefaultsSetsFiltersAndStartsTheService() {
		assertTrue(mPrefs.getBoolean(LauncherActivity.PREF_KEY_SHOW_NOTIFICATIONS, false));
		assertTrue(mPrefs.getBoolean(LauncherActivity.PREF_KEY_AUTO_FOLLOW_BUBBLES, false));
		assertTrue(mPrefs.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false));
		assertEquals("22:00", mPrefs.getString(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_START, null));
		// The fallback is true, so a missing key would make the check fail; only a stored false
		// passes.
		assertFalse(mPrefs.getBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_GPS, true));
		assertTrue(mPrefs.getBoolean(LauncherActivity.PREF_KEY_MIGRATION_COMPLETED, false));

		// the upper bounds come from R.integer too (CredentialFilterTest checks the lower ones)
		assertTrue(CredentialFilter.PasswordFilter.validate("x".repeat(32)));
		// 32 characters pass and 33 fail, so the upper limit is 32.
		assertFalse(CredentialFilter.PasswordFilter.validate("x".repeat(33)));

		// The first service started is BubbleChatService, with the action for its first
		// instantiation.
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(BubbleChatService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.solmelor.bubblechat.BubbleChatService.FIRST_INSTANTIATION", service.getAction());
	}

	@Test
	public void oldPreferencesAreMigratedOnlyOnce() {
		SharedPreferences oldPrefs = mApp.getSharedPreferences(LauncherActivity.OLD_PREFS_NAME, Context.MODE_PRIVATE);
		// The old times are milliseconds after midnight: (22*60+30)*60000 = 81,000,000 is 22:30
		// and 7*3,600,000 = 25,200,000 is 07:00.
		oldPrefs.edit()
			.putString(LauncherActivity.OLD_KEY_ACCOUNT_NAME, "old@example.com")
			.putBoolean(LauncherActivity.OLD_KEY_CONNECT_TO_TEST_SERVER, true)
			.putBoolean(LauncherActivity.OLD_KEY_DISPLAY_INTRODUCTORY_TOUR, false)
			.putInt(LauncherActivity.OLD_KEY_SILENT_NOTIFICATION_HOURS_START, (22 * 60 + 30) * 60000)
			.putInt(LauncherActivity.OLD_KEY_SILENT_NOTIFICATION_HOURS_END, 7 * 3600000)
			.putBoolean("useDebugPort", true)
			.putString("someUnmappedKey", "x")
			.commit();
		// an update from the old version: nothing migrated yet, the radius still an int
		mPrefs.edit().clear().putInt("lastBubbleRadius", 250).commit();
		// clear also removed the migration-completed flag, so this second onCreate migrates again.
		mApp.onCreate();

		assertEquals("old@example.com", mPrefs.getString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, null));
		assertTrue(mPrefs.getBoolean(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, false));
		assertFalse(mPrefs.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true));
		assertEquals("22:30", mPrefs.getString(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_START, null));
		assertEquals("07:00", mPrefs.getString(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_END, null));
		// The old int 250 is now the float 250 under the new key, and the old key has been
		// removed.
		assertEquals(250f, mPrefs.getFloat(BubbleCreationActivity.PREF_KEY_LAST_BUBBLE_RADIUS, 0f), 0f);
		assertFalse(mPrefs.contains("lastBubbleRadius"));
		// Keys with no mapping are not copied over, and useDebugPort is removed from the old file
		// too.
		assertFalse(mPrefs.contains("useDebugPort"));
		assertFalse(mPrefs.contains("someUnmappedKey"));
		assertFalse(oldPrefs.contains("useDebugPort"));

		// The old file changes, but onCreate leaves the new value as it was, since the migration
		// flag is now set.
		oldPrefs.edit().putString(LauncherActivity.OLD_KEY_ACCOUNT_NAME, "other@example.com").commit();
		mApp.onCreate();
		assertEquals("old@example.com", mPrefs.getString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, null));
	}

	@Test
	public void launcherOpensTheTourThenLoginThenTheBubbleList() throws Exception {
		// Fresh defaults have the tour switched on, so the launcher opens the tour.
		assertEquals(IntroductoryTourActivity.class.getName(), launcherRoute());
		mPrefs.edit().putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		assertEquals(LoginActivity.class.getName(), launcherRoute());

		// try-with-resources closes the server even when an assertion fails.
		try (ChatServer server = ChatServer.start(ChatServer.MAIN_PORT)) {
			AppHost host = new AppHost();
			host.launch();
			assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
			host.current().findViewById(R.id.login_button_anonymous_login).performClick();
			// On failure, the message is the current screen's text.
			assertTrue(host.screen(), host.runUntil(() -> host.current() instanceof BubbleListActivity, 30000));
			// Once logged in, a new launcher skips login and opens the bubble list.
			assertEquals(BubbleListActivity.class.getName(), launcherRoute());
		}
	}

	/** Opens LauncherActivity on its own and returns the class of the screen it starts. */
	private static String launcherRoute() {
		// setup runs the launcher through its creation and resume; by then it has already finished
		// itself.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}
}
