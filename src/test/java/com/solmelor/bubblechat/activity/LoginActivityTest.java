/*
 * Walks one user through the login screen, with ChatServers on the test port and the main port
 * both open for the whole test. The preferences are seeded so the launcher skips the tour and the
 * test-server box starts ticked. The test then checks, in order: form validation toasts, a failed
 * login with no account, account creation, logout and identified re-login, and anonymous login.
 * Each step relies on the account or session left by the one before. logOut, logIn and type are
 * the shared gestures.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.Installation;
import com.solmelor.bubblechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);
	/**
	 * Runs and inspects the app's screens.
	 */
	private final AppHost mHost = new AppHost();

	@Test
	public void identifiedLoginOnTheTestServerThenAnonymousLogin() throws Exception {
		// the tour was seen and the box ticked at the last visit (account creation reads it too)
		mPrefs.edit().putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false)
			.putBoolean(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, true).commit();
		// Both servers stay up: the ticked box points the identified steps at the test port, and
		// the anonymous step unticks it to reach the main port.
		try (ChatServer testServer = ChatServer.start(ChatServer.TEST_PORT);
				ChatServer mainServer = ChatServer.start(ChatServer.MAIN_PORT)) {
			mHost.launch();
			assertTrue(mHost.runUntil(() -> mHost.current() instanceof LoginActivity, 10000));
			Activity login = mHost.current();
			CheckBox testServerBox = (CheckBox) login.findViewById(R.id.login_check_box_connect_to_test_server);
			assertTrue(testServerBox.isChecked());
			// The toast is read right after the click, with no wait, so this rejection must be
			// shown synchronously by the click itself.
			logIn(login, "not-an-address", "secret1");
			assertEquals(mApp.getString(R.string.toast_email_is_invalid), ShadowToast.getTextOfLatestToast());
			// The address is now valid, but "12345" fails the password check, which "secret1"
			// later passes.
			logIn(login, "alice@example.com", "12345");
			assertEquals(mApp.getString(R.string.toast_password_is_invalid), ShadowToast.getTextOfLatestToast());
			// The form is valid but no such account exists yet, so the answer comes from the
			// server and needs a wait of up to 30 s.
			logIn(login, "alice@example.com", "secret1");
			String invalidLogin = mApp.getString(R.string.toast_invalid_login);
			assertTrue(mHost.screen(), mHost.runUntil(() -> invalidLogin.equals(ShadowToast.getTextOfLatestToast()), 30000));

			login.findViewById(R.id.login_button_create_account).performClick();
			assertTrue(mHost.runUntil(() -> mHost.current() instanceof AccountCreationActivity, 10000));
			Activity creation = mHost.current();
			type(creation, R.id.account_creation_edit_text_account_name, "alice@example.com");
			type(creation, R.id.account_creation_edit_text_password, "secret1");
			type(creation, R.id.account_creation_edit_text_password_confirmation, "secret1");
			type(creation, R.id.account_creation_edit_text_display_name, "Alice");
			creation.findViewById(R.id.account_creation_button_create_account).performClick();
			assertTrue(mHost.screen(), mHost.runUntil(() -> mHost.current() instanceof BubbleListActivity, 30000));

			// log out, then in again with the name the screen keeps and the password
			login = logOut();
			assertEquals("alice@example.com", ((EditText) login.findViewById(R.id.login_edit_text_account_name)).getText().toString());
			type(login, R.id.login_edit_text_account_password, "secret1");
			login.findViewById(R.id.login_button_login).performClick();
			assertTrue(mHost.screen(), mHost.runUntil(() -> mHost.current() instanceof BubbleListActivity, 30000));
			// Each successful login records its session type in the preferences; here it is
			// identified.
			assertEquals(LoginActivity.IDENTIFIED_LOGIN, mPrefs.getString(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE, null));

			// log out, then in anonymously, on the main server, with this installation's id
			login = logOut();
			((CheckBox) login.findViewById(R.id.login_check_box_connect_to_test_server)).setChecked(false);
			login.findViewById(R.id.login_button_anonymous_login).performClick();
			assertTrue(mHost.screen(), mHost.runUntil(() -> mHost.current() instanceof BubbleListActivity, 30000));
			assertEquals(LoginActivity.ANONYMOUS_LOGIN, mPrefs.getString(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE, null));
			// The anonymous login stores this installation's id, and no password is kept after it.
			assertEquals(Installation.id(mApp), mPrefs.getString(LauncherActivity.PREF_KEY_INSTALLATION_ID, null));
			assertFalse(mPrefs.contains(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD));
		}
	}

	/** Logs out through the bubble list's menu; returns the login screen that follows. */
	private Activity logOut() {
		// Builds the options menu the way the framework would, on a RoboMenu, and then selects log
		// out from it.
		Activity bubbleList = mHost.current();
		RoboMenu menu = new RoboMenu(bubbleList);
		bubbleList.onCreateOptionsMenu(menu);
		bubbleList.onOptionsItemSelected(menu.findItem(R.id.menu_action_bar_log_out));
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof LoginActivity, 10000));
		// Gives the new login screen time to finish starting before callers read or type into its
		// fields.
		mHost.settle(1500, 10000);
		return mHost.current();
	}

	/**
	 * Fills both fields and taps login without waiting, so callers check the toasts or run the
	 * host themselves.
	 */
	private static void logIn(Activity login, String name, String password) {
		type(login, R.id.login_edit_text_account_name, name);
		type(login, R.id.login_edit_text_account_password, password);
		login.findViewById(R.id.login_button_login).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
