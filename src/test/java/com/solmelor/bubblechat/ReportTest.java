/*
 * Runs the app against a ChatServer and checks that three reports sent from the menu and one
 * handled exception arrive, by capturing System.out, where the server logs each REPORT. Reports
 * are numbered in order of arrival, so each assertion depends on the steps before it.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;

import com.solmelor.bubblechat.activity.AlertDialogActivity;
import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ChatServer;

/**
 * User reports from the menu and crash reports go through ACRA and BubbleProtocolSender to the
 * server stand-in, which logs each REPORT it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/**
	 * Drives the launched app; report() reads the current activity from it.
	 */
	private final AppHost mHost = new AppHost();
	/**
	 * Collects everything printed while the test runs, including the server's log lines.
	 */
	private final ByteArrayOutputStream mServerLog = new ByteArrayOutputStream();
	/**
	 * The real System.out, restored in tearDown.
	 */
	private PrintStream mOut;
	private ChatServer mServer;

	@Before
	public void setUp() throws Exception {
		mOut = System.out;
		// Each byte goes to the real output and to mServerLog; the PrintStream flushes
		// automatically.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				mOut.write(b);
				mServerLog.write(b);
			}
		}, true));
		// Started after the redirection so its log lines are captured.
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void tearDown() {
		mServer.close();
		// Restored after the server closes, so its last output is still captured.
		System.setOut(mOut);
	}

	@Test
	public void reportsFromTheMenuAndCrashesReachTheServer() {
		// Skips the introductory tour so the login button can be clicked right away.
		RuntimeEnvironment.getApplication().getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		mHost.launch();
		mHost.settle(500, 10000);
		mHost.current().findViewById(R.id.login_button_anonymous_login).performClick();
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof BubbleListActivity, 20000));

		// The report numbers 1 to 4 below follow from this order.
		report(R.id.menu_action_bar_report_bug, "The list is empty");
		assertLogged("Report 1 from anonymous Anonymous: BUG_REPORT", "USER_COMMENT = The list is empty");
		report(R.id.menu_action_bar_request_feature, "Bubbles in colour");
		assertLogged("Report 2 from anonymous Anonymous: FEATURE_REQUEST", "USER_COMMENT = Bubbles in colour");
		// A comment has no type of its own
		report(R.id.menu_action_bar_leave_comment, "Nice app");
		assertLogged("Report 3 from anonymous Anonymous: CRASH_REPORT", "USER_COMMENT = Nice app");

		// An exception handed to ACRA carries no custom data marker, so it arrives as
		// CRASH_REPORT.
		ACRA.getErrorReporter().handleException(new IllegalStateException("Broken bubble"));
		assertLogged("Report 4 from anonymous Anonymous: CRASH_REPORT", "IllegalStateException: Broken bubble");
	}

	/** Picks the menu item, types the text in the dialog it opens and sends it. */
	private void report(int menuItemId, String text) {
		Activity activity = mHost.current();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(menuItemId));
		// The dialog is opened by AlertDialogActivity, so wait for it to become current.
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof AlertDialogActivity, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_text_block_body)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending closes the dialog and returns to the bubble list.
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof BubbleListActivity, 5000));
	}

	private void assertLogged(String... texts) {
		// Every text must appear somewhere in the whole log, not necessarily on the same line.
		assertTrue(mHost.runUntil(() -> {
			String log = mServerLog.toString();
			for (String text : texts) {
				if (!log.contains(text)) {
					return false;
				}
			}
			return true;
		}, 20000));
	}
}
