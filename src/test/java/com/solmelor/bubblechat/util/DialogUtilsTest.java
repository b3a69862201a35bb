/*
 * Runs the app end to end against a local ChatServer, moving through activities with AppHost and
 * clicking views directly. A first account creates a public bubble and logs out. A second account
 * opens that bubble, picks a private chat from the first account's message in the popup menu, and
 * fills in the private-bubble dialog, where a name that is too short keeps the dialog open. The
 * first account then logs in again and must list the private bubble. The asynchronous steps are
 * checked with host.runUntil on the next activity or on the bubble list's rows, flattened into one
 * string by rows().
 */
package com.solmelor.bubblechat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.activity.AccountCreationActivity;
import com.solmelor.bubblechat.activity.BubbleCreationActivity;
import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.BubbleViewActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.activity.LoginActivity;
import com.solmelor.bubblechat.widget.BubbleHolderListAdapter.BubbleHolderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import server.ChatServer;

/**
 * A private bubble with a message's sender. Two accounts take turns on the device: Bea
 * writes in a public bubble, Alan opens a private bubble with her from her message, and Bea, back,
 * has it too.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	/**
	 * A new server is started before each test and closed after it.
	 */
	private ChatServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	@Test
	public void privateBubbleWithAMessagesSenderReachesTheSender() {
		Context app = RuntimeEnvironment.getApplication();
		// Turns off the introductory tour, so each createAccount call starts from LoginActivity.
		app.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.81);
		location.setLongitude(-71.21);
		location.setAccuracy(10f);
		location.setTime(System.currentTimeMillis());
		// Gives the app a current location fix, taken just now with 10 m accuracy, before it
		// launches.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		AppHost host = new AppHost();
		host.launch();

		createAccount(host, "bea@example.com", "Bea");
		selectMenuItem(host.current(), R.id.menu_action_bar_create_bubble);
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleCreationActivity, 5000));
		type(host, R.id.bubble_creation_edit_text_bubble_name, "Square");
		type(host, R.id.bubble_creation_edit_text_initial_message, "Hi, I am Bea");
		host.current().findViewById(R.id.bubble_creation_button_create_bubble).performClick();
		// The expected string is the list's rows joined by '|': a section title followed by the
		// bubble name.
		assertTrue(host.runUntil(() -> rows(host).equals("Public bubbles|Square|"), 15000));
		// Logging out returns to LoginActivity, where the next createAccount starts.
		selectMenuItem(host.current(), R.id.menu_action_bar_log_out);

		// Alan opens the bubble and chooses a private chat from Bea's message
		createAccount(host, "al@example.com", "Alan");
		// The second account sees the public bubble made by the first.
		assertTrue(host.runUntil(() -> rows(host).equals("Public bubbles|Square|"), 15000));
		ListView bubbles = (ListView) host.current().findViewById(android.R.id.list);
		// Position 1, since position 0 is the section title row.
		bubbles.performItemClick(bubbles.getAdapter().getView(1, null, bubbles), 1, 1);
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleViewActivity
				&& ((ListView) host.current().findViewById(R.id.bubble_view_list_view)).getCount() == 2, 10000));
		ListView messages = (ListView) host.current().findViewById(R.id.bubble_view_list_view);
		messages.getAdapter().getView(1, null, messages).performClick();
		ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The first popup entry must be the private chat with the message's sender.
		assertEquals(app.getString(R.string.menu_item_participant_chat), popup.getAdapter().getItem(0).toString());
		popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialog_create_private_bubble_name);
		EditText message = (EditText) dialog.findViewById(R.id.dialog_create_private_bubble_message);
		name.setText("Al");
		message.setText("Just us?");
		// "Al" is too short for a bubble name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A name too short keeps the dialog open with an error on the field
		assertEquals(app.getString(R.string.bubble_creation_edit_error_bubble_name_length), name.getError().toString());
		assertTrue(dialog.isShowing());
		name.setText("Tea for two");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A valid name closes the dialog.
		assertFalse(dialog.isShowing());
		// Back to the bubble list, which must now show both sections.
		host.current().onBackPressed();
		assertTrue(host.runUntil(() -> rows(host).equals("Public bubbles|Square|Private bubbles|Tea for two|"), 15000));
		selectMenuItem(host.current(), R.id.menu_action_bar_log_out);

		// Bea logs in again and has the private bubble
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		// The same password createAccount gave both accounts.
		type(host, R.id.login_edit_text_account_name, "bea@example.com");
		type(host, R.id.login_edit_text_account_password, "secret1");
		host.current().findViewById(R.id.login_button_login).performClick();
		assertTrue(host.runUntil(() -> rows(host).equals("Public bubbles|Square|Private bubbles|Tea for two|"), 20000));
	}

	/**
	 * Starts and ends on known activities: it waits for LoginActivity first and for
	 * BubbleListActivity last, with "secret1" as the password.
	 */
	private static void createAccount(AppHost host, String accountName, String displayName) {
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		host.current().findViewById(R.id.login_button_create_account).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof AccountCreationActivity, 5000));
		type(host, R.id.account_creation_edit_text_account_name, accountName);
		type(host, R.id.account_creation_edit_text_password, "secret1");
		type(host, R.id.account_creation_edit_text_password_confirmation, "secret1");
		type(host, R.id.account_creation_edit_text_display_name, displayName);
		host.current().findViewById(R.id.account_creation_button_create_account).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
	}

	/** The bubble list's rows: section titles and bubble names. */
	private static String rows(AppHost host) {
		// Stays empty unless the bubble list is showing, so a runUntil polling this string keeps
		// waiting through other activities.
		StringBuilder rows = new StringBuilder();
		if (host.current() instanceof BubbleListActivity) {
			ListView list = (ListView) host.current().findViewById(android.R.id.list);
			for (int i = 0; i < list.getCount(); i++) {
				BubbleHolderItem item = (BubbleHolderItem) list.getItemAtPosition(i);
				// An item with no bubble holder is a section title, so its text is read from its
				// view.
				rows.append(item.getBubbleHolder() == null
						? ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText()
						: item.getBubbleHolder().getDisplayName()).append('|');
			}
		}
		return rows.toString();
	}

	private static void type(AppHost host, int id, String text) {
		((EditText) host.current().findViewById(id)).setText(text);
	}

	/**
	 * A RoboMenu filled by onCreateOptionsMenu has the item for findItem, so the activity handles
	 * the selection as if it were tapped.
	 */
	private static void selectMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}
}
