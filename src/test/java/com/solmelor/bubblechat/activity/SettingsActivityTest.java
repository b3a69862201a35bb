/*
 * Checks the settings screen in three tests. Two tests run the whole app through AppHost against a
 * ChatServer opened fresh for each test. One signs up as Alice and changes the avatar, display
 * name, password and a sharing box, each through the server. The other logs in anonymously and
 * watches the account title and summary as the server goes away. The third builds the activity
 * alone and checks the notification switches against NotificationTracker and the quiet-hours
 * alarms. The helpers find a preference by key, tap its row in the fragment's list, and press OK
 * on its dialog, so click must come before ok.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.solmelor.bubblechat.AlarmReceiver;
import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.NotificationTracker;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

/** The account settings, which go through the server, and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Opened before and closed after each test. One test also closes it mid-test, and another
	 * holds its monitor.
	 */
	private ChatServer mServer;
	/**
	 * Set by each test to the settings screen under test, and read by every helper.
	 */
	private SettingsActivity mActivity;

	@Before
	public void startServer() throws Exception {
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	@Test
	public void accountSettingsShowTheAccountAndChangeItOnTheServer() throws Exception {
		AppHost host = new AppHost();
		OtherUser.signUpInApp(host, "Alice");
		OtherUser.chooseFromMenu(host, R.id.menu_action_bar_settings);
		assertTrue(host.runUntil(() -> host.current() instanceof SettingsActivity, 10000));
		mActivity = (SettingsActivity) host.current();
		// The account summary fills in only after the app has the account, hence the wait.
		assertTrue(host.runUntil(() -> "Alice@example.com".equals(summaryOf("pref_key_current_account")), 10000));

		// Picks the third grid cell and maps its resource back to a built-in avatar id through
		// AvatarManager's map. That id must end up cached in the session.
		GridView grid = (GridView) click("pref_key_avatar").findViewById(R.id.avatar_selection_grid_view);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		int builtIn = AvatarManager.getAvatarIdToResourceIdMap().entrySet().stream()
				.filter(e -> e.getValue().equals(grid.getItemAtPosition(2))).findFirst().get().getKey();
		ok("pref_key_avatar");
		assertTrue(host.runUntil(() -> cachedAvatarId() == builtIn, 10000));

		// A picked image is uploaded, and the server gives it an id of its own
		click("pref_key_avatar").findViewById(R.id.avatar_selection_button_browse).performClick();
		// Idling lets the browse click start the chooser before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// Robolectric's content resolver serves a 120x90 PNG for this uri, for the activity to
		// read once the chooser returns it.
		Uri image = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(mActivity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
		// Delivers the picked uri to the activity as the chooser's OK result.
		shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
		assertTrue(host.runUntil(() -> cachedAvatarId() > 0, 10000));

		((EditText) click("pref_key_display_name").findViewById(R.id.dialog_edit_text_requested_display_name)).setText("Alicia");
		// The summary shows the new name once the change has gone through.
		ok("pref_key_display_name");
		assertTrue(host.runUntil(() -> "Alicia".equals(summaryOf("pref_key_display_name")), 10000));

		// A wrong current password brings the failure toast and the right one the success toast.
		// changePassword resets toasts, so each wait sees only its own.
		changePassword("wrong12", "newpass1");
		assertTrue(host.runUntil(() -> toastIs(R.string.toast_password_change_failure), 10000));
		changePassword("secret1", "newpass1");
		assertTrue(host.runUntil(() -> toastIs(R.string.toast_password_changed_successfully), 10000));

		// The box waits for the server's answer, its row drawn again meanwhile
		CheckBoxPreference sharing = (CheckBoxPreference) find("pref_key_location_sharing_friend");
		// Scrolls the list to the sharing row, so that its view exists when the row is clicked
		// below.
		ListView list = fragment().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == sharing) {
				list.setSelection(i);
			}
		}
		host.settle(500, 2000);
		// The click and the checks that follow run while this thread holds mServer's monitor.
		// During that time the box must read disabled and ticked.
		synchronized (mServer) {
			click("pref_key_location_sharing_friend");
			host.settle(500, 2000);
			assertFalse(sharing.isEnabled());
			assertTrue(sharing.isChecked());
		}
		// Once the monitor is released, the box must be enabled again within 10 s and still
		// ticked.
		assertTrue(host.runUntil(() -> sharing.isEnabled(), 10000));
		assertTrue(sharing.isChecked());
	}

	@Test
	public void anAnonymousAccountsTitleEndsWithItsSession() {
		// The tour flag is off, so launching leads to the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		OtherUser.chooseFromMenu(host, R.id.menu_action_bar_settings);
		assertTrue(host.runUntil(() -> host.current() instanceof SettingsActivity, 10000));
		mActivity = (SettingsActivity) host.current();
		assertTrue(host.runUntil(() -> mActivity.getString(R.string.pref_current_account_title_anonymous)
				.equals(find("pref_key_current_account").getTitle().toString()), 10000));
		// Once the server is closed, the summary must fall back to its default within 20 s, and
		// the title must return from the anonymous one to the plain one.
		mServer.close();
		assertTrue(host.runUntil(() -> mActivity.getString(R.string.pref_current_account_summary_default)
				.equals(summaryOf("pref_key_current_account")), 20000));
		assertEquals(mActivity.getString(R.string.pref_current_account_title), find("pref_key_current_account").getTitle().toString());
	}

	@Test
	public void notificationSettingsReachTheTrackerAndQuietHoursKeepTheirAlarms() {
		// Built alone, with no host or server; only local preferences and system services take
		// part.
		mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationTracker tracker = NotificationTracker.getInstance(mActivity);
		// After the private-bubble box is tapped, the first bubble posts nothing. Turning the main
		// switch off blocks the second, and turning it back on lets the third through, which
		// leaves one notification.
		click("pref_key_notify_private_bubble");
		tracker.sendNewBubbleNotification(new BubbleHolder(1, "Private", true, true, false, false, false, false));
		assertEquals(0, shadowOf(notifications).size());
		click("pref_key_show_notifications");
		tracker.sendNewBubbleNotification(new BubbleHolder(2, "Public", true, false, false, false, false, false));
		assertEquals(0, shadowOf(notifications).size());
		click("pref_key_show_notifications");
		tracker.sendNewBubbleNotification(new BubbleHolder(3, "Public", true, false, false, false, false, false));
		assertEquals(1, shadowOf(notifications).size());

		// On: a daily alarm at each edge of the default 22:00-07:00 window; a new start, a minute ago,
		// moves its alarm only, to tomorrow
		AlarmManager alarms = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		click("pref_key_use_quiet_notifications");
		assertAlarm(alarms, AlarmReceiver.USE_QUIET_NOTIFICATIONS_START_ACTION, 22, 0);
		assertAlarm(alarms, AlarmReceiver.USE_QUIET_NOTIFICATIONS_END_ACTION, 7, 0);
		// A start one minute in the past must next fire tomorrow. For example, at 14:30 the start
		// becomes 14:29, due at 14:29 the next day, while the end alarm stays at 07:00.
		DateTime minuteAgo = DateTime.now().minusMinutes(1);
		TimePicker picker = (TimePicker) click("pref_key_use_quiet_notifications_start");
		picker.setHour(minuteAgo.getHourOfDay());
		picker.setMinute(minuteAgo.getMinuteOfHour());
		ok("pref_key_use_quiet_notifications_start");
		// Idling lets the time change reschedule the alarm before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertAlarm(alarms, AlarmReceiver.USE_QUIET_NOTIFICATIONS_START_ACTION, minuteAgo.getHourOfDay(), minuteAgo.getMinuteOfHour());
		assertAlarm(alarms, AlarmReceiver.USE_QUIET_NOTIFICATIONS_END_ACTION, 7, 0);
		// Off: neither can go off any more
		click("pref_key_use_quiet_notifications");
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			assertTrue(shadowOf(alarm.operation).isCanceled());
		}
	}

	/** One live alarm for the action, every day at hour:minute from the next one on. */
	private static void assertAlarm(AlarmManager alarms, String action, int hour, int minute) {
		// A second live alarm with the same action fails on assertEquals(null, found). With no
		// match, found stays null and getType throws.
		ScheduledAlarm found = null;
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (!shadowOf(alarm.operation).isCanceled() && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				assertEquals(action, null, found);
				found = alarm;
			}
		}
		assertEquals(AlarmManager.RTC_WAKEUP, found.getType());
		// The expected trigger is today at hour:minute, or tomorrow if that time has passed. For
		// example, at 08:00 a 07:00 alarm is due at 07:00 the next day, and a 22:00 alarm is due
		// tonight.
		DateTime next = DateTime.now().withTimeAtStartOfDay().withHourOfDay(hour).withMinuteOfHour(minute);
		assertEquals((next.isBeforeNow() ? next.plusDays(1) : next).getMillis(), found.getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, found.getIntervalMs());
	}

	private void changePassword(String current, String newPassword) {
		// Clears the last toast, so toastIs cannot match a toast from an earlier change.
		ShadowToast.reset();
		View dialog = click("pref_key_account_password");
		((EditText) dialog.findViewById(R.id.dialog_change_account_password_editText_current_password)).setText(current);
		((EditText) dialog.findViewById(R.id.dialog_change_account_password_editText_new_password)).setText(newPassword);
		((EditText) dialog.findViewById(R.id.dialog_change_account_password_editText_confirm_new_password)).setText(newPassword);
		ok("pref_key_account_password");
	}

	private boolean toastIs(int textId) {
		return mActivity.getString(textId).equals(ShadowToast.getTextOfLatestToast());
	}

	private int cachedAvatarId() {
		return ContentManager.getTemporary(mActivity).getSession().getCachedAvatarId();
	}

	private SettingsActivity.SettingsFragment fragment() {
		// The settings fragment is looked up by its container id in the support fragment manager.
		return (SettingsActivity.SettingsFragment) mActivity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_settings_fragment);
	}

	private Preference find(String key) {
		return fragment().findPreference(key);
	}

	private String summaryOf(String key) {
		// String.valueOf turns a null summary into "null", so callers can compare with equals
		// without a null check.
		return String.valueOf(find(key).getSummary());
	}

	/**
	 * Presses the dialog's positive button. The dialog must already be open through click, or
	 * getDialog has nothing to return.
	 */
	private void ok(String key) {
		((AlertDialog) ((DialogPreference) find(key)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the preference's row; returns what the dialog it opens shows, if any. */
	private View click(String key) {
		// Finds the row by identity among the list's items, taps it, and idles the looper so any
		// dialog gets built. It returns the first child of that dialog's custom frame, or null for
		// a preference without a dialog.
		Preference preference = find(key);
		ListView list = fragment().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				boolean hasDialog = preference instanceof DialogPreference && ((DialogPreference) preference).getDialog() != null;
				return hasDialog ? ((ViewGroup) ((DialogPreference) preference).getDialog().findViewById(android.R.id.custom)).getChildAt(0) : null;
			}
		}
		throw new AssertionError("No row for " + key);
	}
}
