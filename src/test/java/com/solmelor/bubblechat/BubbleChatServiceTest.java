/*
 * Runs one long flow through AppHost against a ChatServer in this JVM: anonymous login, the Wi-Fi
 * and GPS prompts, logout, a login the server never answers, loss and return of the network with
 * an update-available prompt, a disconnection sent by the server, and finally a client version the
 * server refuses. Two local broadcast receivers record each connection status and each generic
 * broadcast code into lists, and runUntil conditions poll those lists. Session and connection are
 * read through the BubbleChatService singleton on every check. The server's version properties are
 * cleared before and after, so a test that sets them cannot affect the next.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.solmelor.bubblechat.activity.AlertDialogActivity;
import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.ConnectionStatusBroadcastReceiver;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.activity.LoginActivity;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * The service's connection and session, driven from the screens with the server stand-in in this
 * JVM: one flow, since the service and ContentManager are singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleChatServiceTest {

	private final AppHost mHost = new AppHost();
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write lists, so the conditions can read them while the receivers append.
	 */
	private final List<Connection.Status> mStatuses = new CopyOnWriteArrayList<>();
	private final List<Integer> mBroadcastCodes = new CopyOnWriteArrayList<>();
	private ChatServer mServer;

	@Before
	public void setUp() throws Exception {
		// Cleared before the server starts, so it begins with no version limits set by an earlier
		// run.
		System.clearProperty(ChatServer.PROPERTY_MIN_CLIENT_VERSION);
		System.clearProperty(ChatServer.PROPERTY_CURRENT_CLIENT_VERSION);
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
		// With the tour off, launching goes straight to the login screen.
		mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		// Records the status in the bundle of each connection-status broadcast, in arrival order.
		LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mStatuses.add(intent.getBundleExtra(ContentManager.KEY_BUNDLE)
						.<Connection.Status>getParcelable(ContentManager.KEY_CONNECTION_STATUS));
			}
		}, new IntentFilter(ConnectionStatusBroadcastReceiver.CONNECTION_STATUS_INTENT_FILTER_ACTION));
		// Records the code in the bundle of each generic broadcast; later conditions compare the
		// positions of these codes.
		LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mBroadcastCodes.add(intent.getBundleExtra(ContentManager.KEY_BUNDLE).getInt(ContentManager.KEY_BROADCAST_CODE));
			}
		}, new IntentFilter("com.solmelor.bubblechat.generic.intentFilter.action"));
	}

	@After
	public void tearDown() {
		// mServer may have been replaced during the test; this closes the latest one.
		mServer.close();
		System.clearProperty(ChatServer.PROPERTY_MIN_CLIENT_VERSION);
		System.clearProperty(ChatServer.PROPERTY_CURRENT_CLIENT_VERSION);
	}

	@Test
	public void connectsPromptsLogsOutReconnectsTimesOutAndChecksTheClientVersion() throws Exception {
		((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// GPS is switched off through the shadow, Wi-Fi through the manager itself.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
			.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mHost.launch();
		logInAnonymously();
		assertEquals(Connection.Status.CONNECTED_TO_SERVER, connection().getStatus());
		// Wi-Fi and GPS are off: the bubble list asks for each in turn
		assertEquals(mApp.getString(R.string.dialog_title_wifiIsDisabled), answerNo());
		assertEquals(mApp.getString(R.string.dialog_title_gpsIsDisabled), answerNo());
		// A Wi-Fi-disabled broadcast makes the bubble list ask again, even after the earlier no.
		mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(mApp.getString(R.string.dialog_title_wifiIsDisabled), answerNo());

		// Log out from the menu
		selectMenuItem(R.id.menu_action_bar_log_out);
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof LoginActivity, 5000));
		// Logging out resets the session, drops the login token and removes the stored session
		// type.
		assertEquals(Session.Type.UNINITIALIZED, session().getType());
		assertFalse(session().hasLoginToken());
		assertFalse(mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.contains(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE));
		assertTrue(mHost.runUntil(() -> connection().getStatus() == Connection.Status.DISCONNECTED, 5000));

		// The server takes the LoginRequest but doesn't answer it: task 730 gives up
		mStatuses.clear();
		// The lock on mServer is held for the whole wait and released only once the error status
		// has arrived.
		synchronized (mServer) {
			mHost.current().findViewById(R.id.login_button_anonymous_login).performClick();
			assertTrue(mHost.runUntil(() -> mStatuses.contains(Connection.Status.ERROR_SERVER_UNAVAILABLE), 30000));
		}
		// After the attempt fails the connection closes with no token, and a normal login still
		// works afterwards.
		assertTrue(mHost.runUntil(() -> connection().getStatus() == Connection.Status.DISCONNECTED, 5000));
		assertFalse(session().hasLoginToken());
		logInAnonymously();

		// The network and the server go away, then come back with a newer client version
		ConnectivityManager connectivityManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be made active again later.
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		mStatuses.clear();
		// No active network plus a closed server: the service reports the network as unavailable
		// and drops the token.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		mServer.close();
		assertTrue(mHost.runUntil(() -> mStatuses.contains(Connection.Status.ERROR_NETWORK_UNAVAILABLE), 20000));
		assertFalse(session().hasLoginToken());
		// Set before the new server starts, so the reconnect is answered with a newer current
		// version.
		System.setProperty(ChatServer.PROPERTY_CURRENT_CLIENT_VERSION, "9.9");
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
		// Only the network returns; no login is clicked, yet the session gets its token back after
		// the prompt is declined.
		shadowOf(connectivityManager).setActiveNetworkInfo(network);
		assertEquals(mApp.getString(R.string.dialog_title_updateAvailable), answerNo());
		assertTrue(mHost.runUntil(() -> session().hasLoginToken(), 10000));
		assertEquals(Connection.Status.CONNECTED_TO_SERVER, connection().getStatus());

		// The server ends the session, once the update that follows the login is in (a server
		// sends nothing after the notification)
		assertTrue(mHost.runUntil(() -> mBroadcastCodes.lastIndexOf(Action.CODE_BUBBLE_LISTING_VALUE) > mBroadcastCodes.lastIndexOf(Action.CODE_LOGIN_CONFIRMATION_VALUE), 10000));
		// Waits until nothing has happened for 2 seconds, so the notification is not mixed into
		// the end of the login update.
		mHost.settle(2000, 5000);
		// The notification is put into the connection as if the server had sent it.
		connection().offerIncomingMessage(BubbleProtocol.ServerMessage.newBuilder()
				.setMessageType(BubbleProtocol.ServerMessage.MessageType.DISCONNECTION_NOTIFICATION).build());
		assertTrue(mHost.runUntil(() -> mBroadcastCodes.contains(Action.CODE_DISCONNECTION_NOTIFICATION_VALUE), 5000));
		assertEquals(Session.Type.UNINITIALIZED, session().getType());
		assertTrue(mHost.runUntil(() -> connection().getStatus() == Connection.Status.DISCONNECTED, 5000));

		// This client version is no longer accepted
		mServer.close();
		System.setProperty(ChatServer.PROPERTY_MIN_CLIENT_VERSION, "9.0");
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
		selectMenuItem(R.id.menu_action_bar_log_out);
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof LoginActivity, 5000));
		// Lets the login screen become idle before the click.
		mHost.settle(1000, 5000);
		mHost.current().findViewById(R.id.login_button_anonymous_login).performClick();
		// The refused version brings up the update-required dialog, no token is given and the
		// connection closes.
		assertEquals(mApp.getString(R.string.dialog_title_updateRequired), answerNo());
		assertFalse(session().hasLoginToken());
		assertTrue(mHost.runUntil(() -> connection().getStatus() == Connection.Status.DISCONNECTED, 5000));
	}

	/**
	 * Both logins in the flow start from the login screen and end once the session holds a token.
	 */
	private void logInAnonymously() {
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof LoginActivity, 10000));
		mHost.current().findViewById(R.id.login_button_anonymous_login).performClick();
		// The bubble list may already have put a dialog over itself
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof BubbleListActivity
				|| mHost.current() instanceof AlertDialogActivity, 20000));
		assertTrue(session().hasLoginToken());
	}

	/** Waits for AlertDialogActivity, answers no to its dialog and returns the dialog's title. */
	private String answerNo() {
		// The prompts are shown by AlertDialogActivity, so each wait is for that activity to come
		// to the top.
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof AlertDialogActivity, 30000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		// The negative button answers no; the activity then finishes, and AppHost takes it off its
		// stack.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(mHost.runUntil(() -> !(mHost.current() instanceof AlertDialogActivity), 5000));
		return title;
	}

	private void selectMenuItem(int itemId) {
		Activity activity = mHost.current();
		// A RoboMenu inflated by the activity's own onCreateOptionsMenu holds the real item ids,
		// so the selection goes to the activity's handler without an action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/**
	 * Read anew on each call, so the conditions always see the service's current session and
	 * connection.
	 */
	private static Session session() {
		return BubbleChatService.getService().getCurrentSession();
	}

	private static Connection connection() {
		return BubbleChatService.getService().getConnection();
	}
}
