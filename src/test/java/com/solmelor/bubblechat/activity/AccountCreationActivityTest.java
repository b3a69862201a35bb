/*
 * Checks account creation in Robolectric against a locally started ChatServer. One test drives the
 * whole app through AppHost: login screen, creation form, avatar picker, back to the form, then
 * the bubble list, and finally asks the server for the stored avatar. The other builds the
 * creation activity alone to check a mismatched-password error and a second, refused creation
 * under the same name. Both tests run the server in try-with-resources. fill types the four fields
 * and taps create. idleUntil advances only the main looper, so a service start the activity asks
 * for is recorded, not run.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.request.AccountInfoRequest;
import com.solmelor.bubblechat.request.ClientRequest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class AccountCreationActivityTest {

	/**
	 * The Robolectric application whose shared preferences and started-service queue the tests set
	 * and inspect.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void accountWithAChosenAvatarLogsIn() throws Exception {
		// With the introductory tour preference off before launch, the next wait expects
		// LoginActivity to be the first screen reached.
		mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		// Try-with-resources closes the server even when an assertion throws, so each test can
		// start its own server on the same main port.
		try (ChatServer server = ChatServer.start(ChatServer.MAIN_PORT)) {
			AppHost host = new AppHost();
			host.launch();
			// Waits are bounded in milliseconds; runUntil returning false on timeout fails the
			// assertTrue.
			assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
			host.current().findViewById(R.id.login_button_create_account).performClick();
			assertTrue(host.runUntil(() -> host.current() instanceof AccountCreationActivity, 10000));
			// Kept so the test can later require that the picker returns to this very instance and
			// then fill its fields.
			Activity creation = host.current();

			creation.findViewById(R.id.account_creation_button_choose_avatar).performClick();
			assertTrue(host.runUntil(() -> host.current() instanceof ChooseAvatarActivity, 10000));
			GridView grid = (GridView) host.current().findViewById(R.id.avatar_selection_grid_view);
			grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2)); // the robot head, avatar -3
			// The grid click raises a confirmation dialog; only its positive button confirms the
			// choice and leads back to the creation screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(host.runUntil(() -> host.current() == creation, 10000));

			fill(creation, "dana@example.com", "secret1", "secret1", "Dana");
			// host.screen() is the failure message, so a timeout reports what was on screen; 30 s
			// covers both the creation and the login that follows it.
			assertTrue(host.screen(), host.runUntil(() -> host.current() instanceof BubbleListActivity, 30000));
			// the server keeps the chosen avatar: ask it, as the avatar setting does
			ContentManager.getInstance(mApp).offerClientRequest(ClientRequest.newAccountInfo(AccountInfoRequest.Info.AVATAR_ID));
			// The cached id changes only once the server's account info answer reaches the
			// service's current session; -3 is the value of the grid cell picked above.
			assertTrue(host.runUntil(() -> BubbleChatService.getService().getCurrentSession().getCachedAvatarId() == -3, 20000));
		}
	}

	@Test
	public void anInvalidFieldOrATakenNameIsRefused() throws Exception {
		try (ChatServer server = ChatServer.start(ChatServer.MAIN_PORT)) {
			// Removing this queued start leaves the queue holding only starts caused by the form.
			shadowOf(mApp).getNextStartedService(); // the application's own start of the service
			AccountCreationActivity creation = Robolectric.buildActivity(AccountCreationActivity.class).setup().get();
			fill(creation, "erin@example.com", "secret1", "secret2", "Erin");
			EditText confirmation = (EditText) creation.findViewById(R.id.account_creation_edit_text_password_confirmation);
			// The error is read right after the click with no looper run, so the mismatch is
			// caught during the click itself.
			assertEquals(mApp.getString(R.string.account_creation_edit_error_password_match), confirmation.getError().toString());

			// created only now (so not by the refused form): the activity then asks the service to
			// log in, which nothing runs here
			fill(creation, "erin@example.com", "secret1", "secret1", "Erin");
			// getNextStartedService also removes the start it returns, so the peek at the end sees
			// only starts made after this point.
			assertTrue(idleUntil(() -> shadowOf(mApp).getNextStartedService() != null, 30000));
			// The same account name a second time; the first attempt has already created it.
			fill(creation, "erin@example.com", "secret1", "secret1", "Erin");
			String refused = mApp.getString(R.string.toast_account_creation_refused);
			assertTrue(idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 30000));
			// peekNextStartedService looks without removing: the refused attempt must not have
			// asked for a new service start.
			assertNull(shadowOf(mApp).peekNextStartedService());
		}
	}

	/** Types the four fields and taps "create". */
	private static void fill(Activity creation, String name, String password, String confirmation, String displayName) {
		((EditText) creation.findViewById(R.id.account_creation_edit_text_account_name)).setText(name);
		((EditText) creation.findViewById(R.id.account_creation_edit_text_password)).setText(password);
		((EditText) creation.findViewById(R.id.account_creation_edit_text_password_confirmation)).setText(confirmation);
		((EditText) creation.findViewById(R.id.account_creation_edit_text_display_name)).setText(displayName);
		// The tap comes after all four setText calls, so the click reads the complete form.
		creation.findViewById(R.id.account_creation_button_create_account).performClick();
	}

	/** Runs the main looper, and nothing that the app starts, until the condition holds. */
	private static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The deadline is wall-clock time. Each round sleeps 50 ms so the server and other threads
		// progress, then advances the paused main looper 50 ms so posted callbacks run. With 30000
		// ms, that is about 600 rounds before false. A condition that is already true returns at
		// once.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}
}
