/*
 * onCreate requests the window features and builds the progress dialog and the three receivers.
 * onPostCreate, which runs after the subclass has set its layout, maps the layout's buttons and
 * edit texts by id. The receivers are registered in onResume and unregistered in onPause, so only
 * the screen in front reacts to the local broadcasts. onDestroy dismisses a showing dialog and
 * clears the croutons. Menu items either open screens or send codes to BubbleChatService.
 * AlertDialogActivity and settings results come back through onActivityResult, keyed by the
 * request code that startActivityForResultWithBroadcastCode set equal to the broadcast code.
 */
package com.solmelor.bubblechat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.BubbleProtocolSender;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.request.FriendshipRequest;
import com.solmelor.bubblechat.util.CroutonUtils;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Base of the app's screens. While a screen is in front, it receives the app's local broadcasts
 * through {@link GenericReceiver}, {@link SessionInfoBroadcastReceiver} and
 * {@link ConnectionStatusBroadcastReceiver}, which call back the protected methods below; the
 * subclasses override those they need. It also holds the action-bar menu shared by the screens.
 */
public class GenericActivity extends ActionBarActivity {

	private static final String CLASSTAG = GenericActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Must equal the action BubbleChatService.sendGenericBroadcast uses, or generic broadcasts
	 * never reach GenericReceiver.
	 */
	private static final String GENERIC_INTENT_FILTER_ACTION = "com.solmelor.bubblechat.generic.intentFilter.action";

	// Request codes of AlertDialogActivity, also used as its broadcast codes
	private static final int ACTION_MENU_REPORT_BUG_ID = 1;
	/**
	 * These share onActivityResult's switch with the Action request codes, so their values must
	 * stay distinct from those codes; duplicate case labels would not compile.
	 */
	private static final int ACTION_MENU_REQUEST_FEATURE_ID = 2;
	private static final int ACTION_MENU_LEAVE_COMMENT_ID = 3;

	/**
	 * Log tag of the subclass.
	 */
	protected final String subActivityName = getClass().getSimpleName();

	/**
	 * Created in onCreate; GenericReceiver dismisses it when any broadcast arrives.
	 */
	protected ProgressDialog mGenericProgressDialog;

	private GenericReceiver mGenericReceiver;
	private SessionInfoBroadcastReceiver mSessionInfoReceiver;
	private ConnectionStatusBroadcastReceiver mConnectionStatusReceiver;

	/**
	 * Filled once, in onPostCreate. When a view id occurs twice in the layout, append replaces the
	 * entry, so the last view found wins.
	 */
	private final SparseArray<View> mInteractiveViews = new SparseArray<View>();

	// Style of the connection crouton shown, null when none is shown
	private Style mConnectionCroutonStyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the subclasses set their content
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Built for every screen but shown only by subclasses, which may retitle it before showing
		// it.
		mGenericProgressDialog = new ProgressDialog(this);
		mGenericProgressDialog.setTitle(R.string.dialog_connectingToServerPleaseWait);

		mGenericReceiver = new GenericReceiver(this);
		mSessionInfoReceiver = new SessionInfoBroadcastReceiver(this);
		mConnectionStatusReceiver = new ConnectionStatusBroadcastReceiver(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclasses have set their content by now
		mapInteractiveViewsFromViewGroup((ViewGroup) findViewById(android.R.id.content));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(DEBUG, subActivityName, "onResume: registering receivers");
		// Each registration here is matched by an unregistration in onPause. Registering twice
		// without that pairing would deliver each broadcast twice.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(mGenericReceiver,
				new IntentFilter(GENERIC_INTENT_FILTER_ACTION));
		broadcastManager.registerReceiver(mSessionInfoReceiver,
				new IntentFilter(SessionInfoBroadcastReceiver.SESSION_INFO_INTENT_FILTER_ACTION));
		broadcastManager.registerReceiver(mConnectionStatusReceiver,
				new IntentFilter(ConnectionStatusBroadcastReceiver.CONNECTION_STATUS_INTENT_FILTER_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d(DEBUG, subActivityName, "onPause: unregistering receivers");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(mGenericReceiver);
		broadcastManager.unregisterReceiver(mSessionInfoReceiver);
		broadcastManager.unregisterReceiver(mConnectionStatusReceiver);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed first.
		if (mGenericProgressDialog != null && mGenericProgressDialog.isShowing()) {
			mGenericProgressDialog.dismiss();
		}
		// Drops croutons still queued for this activity, including the connection crouton.
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}

	// *** MENU ***

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_action_bar_generic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item listed below counts as handled. Unknown items are left to super, whose answer
		// is returned.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_action_bar_friend_list:
			startActivity(new Intent(this, FriendListActivity.class));
			break;
		case R.id.menu_action_bar_create_bubble:
			startActivity(new Intent(this, BubbleCreationActivity.class));
			break;
		case R.id.menu_action_bar_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.menu_action_bar_report_bug:
			startActivityForResultWithBroadcastCode(AlertDialogActivity.class, ACTION_MENU_REPORT_BUG_ID);
			break;
		case R.id.menu_action_bar_request_feature:
			startActivityForResultWithBroadcastCode(AlertDialogActivity.class, ACTION_MENU_REQUEST_FEATURE_ID);
			break;
		case R.id.menu_action_bar_leave_comment:
			startActivityForResultWithBroadcastCode(AlertDialogActivity.class, ACTION_MENU_LEAVE_COMMENT_ID);
			break;
		case R.id.menu_action_bar_log_out:
			// The service sends the logout request and clears the session
			Intent logoutIntent = new Intent(this, BubbleChatService.class);
			// No action is set, so onStartCommand reaches its code switch and runs the logout
			// branch.
			logoutIntent.putExtra("code", Action.CODE_LOGOUT_REQUEST_VALUE);
			startService(logoutIntent);
			// LoginActivity receives the same code in its "code" extra, and this screen finishes.
			startActivityWithBroadcastCodeAndFinish(LoginActivity.class, Action.CODE_LOGOUT_REQUEST_VALUE);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results act. A cancelled dialog leaves everything unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTION_MENU_REPORT_BUG_ID:
			case ACTION_MENU_REQUEST_FEATURE_ID:
			case ACTION_MENU_LEAVE_COMMENT_ID:
				// AlertDialogActivity leaves the message out when it is blank
				String userMessage = data.getStringExtra(AlertDialogActivity.USER_MESSAGE);
				if (userMessage != null) {
					sendUserReport(requestCode, userMessage);
				}
				break;
			case Action.CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE:
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				break;
			case Action.CODE_GPS_IS_DISABLED_VALUE:
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			// Both the available and the required update open this package's store page.
			case Action.ClientStatus.AVAILABLE: // update available
			case Action.ClientStatus.REQUIRED: // update required
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName())));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Files a silent ACRA report carrying the user's text. PackageHandler finds the report type
	 * and the comment in the custom data, so BubbleProtocolSender sends it as a REPORT; a
	 * comment has no type marker.
	 */
	private void sendUserReport(int requestCode, String userMessage) {
		Logger.d(DEBUG, CLASSTAG, "sendUserReport: " + requestCode);
		ErrorReporter errorReporter = ACRA.getErrorReporter();
		if (requestCode == ACTION_MENU_REPORT_BUG_ID) {
			errorReporter.putCustomData(BubbleProtocolSender.CustomData.REPORT_TYPE,
					BubbleProtocolSender.CustomData.BUG_REPORT);
		} else if (requestCode == ACTION_MENU_REQUEST_FEATURE_ID) {
			errorReporter.putCustomData(BubbleProtocolSender.CustomData.REPORT_TYPE,
					BubbleProtocolSender.CustomData.FEATURE_REQUEST);
		}
		// Every report carries the comment. Only a bug report or a feature request also carries a
		// REPORT_TYPE.
		errorReporter.putCustomData(BubbleProtocolSender.CustomData.USER_COMMENT, userMessage);
		// The report data is collected before this returns, so the markers can go afterwards
		errorReporter.handleSilentException(null);
		// Removed so that a later report, such as a crash, does not carry this user's type or
		// comment.
		errorReporter.removeCustomData(BubbleProtocolSender.CustomData.REPORT_TYPE);
		errorReporter.removeCustomData(BubbleProtocolSender.CustomData.USER_COMMENT);
	}

	// *** HELPERS ***

	protected boolean isLoggedOutAndDisconnected() {
		// No service, or no connection, counts as logged out and disconnected. Otherwise both must
		// hold, so a LOGGED_OUT session on a still-connected socket gives false.
		BubbleChatService service = BubbleChatService.getService();
		if (service == null || service.getConnection() == null) {
			return true;
		}
		return service.getCurrentSession().getStatus() == Session.Status.LOGGED_OUT
				&& service.getConnection().getStatus() != Connection.Status.CONNECTED_TO_SERVER;
	}

	protected boolean isConnectionAndSessionOK() {
		BubbleChatService service = BubbleChatService.getService();
		// True only when connected and the session is LOGGED_IN_UNSYNCHRONIZED. Any other session
		// status, for example LOGGED_OUT, gives false. The null checks come first, so getStatus is
		// never called on a missing service or connection.
		return service != null
				&& service.getConnection() != null
				&& service.getConnection().getStatus() == Connection.Status.CONNECTED_TO_SERVER
				&& service.getCurrentSession().getStatus() == Session.Status.LOGGED_IN_UNSYNCHRONIZED;
	}

	/**
	 * The code travels as the int extra "code".
	 */
	protected void startActivityWithBroadcastCodeAndFinish(Class<?> activityClass, int broadcastCode) {
		Intent intent = new Intent(this, activityClass);
		intent.putExtra("code", broadcastCode);
		startActivity(intent);
		// Finishing right after the start keeps this screen out of the back stack.
		finish();
	}

	/**
	 * The code travels in the bundle "bubblechat.bundle", as in the broadcasts, and is also the
	 * request code.
	 */
	protected void startActivityForResultWithBroadcastCode(Class<?> activityClass, int broadcastCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(ContentManager.KEY_BROADCAST_CODE, broadcastCode);
		Intent intent = new Intent(this, activityClass);
		intent.putExtra(ContentManager.KEY_BUNDLE, bundle);
		// The request code equals the broadcast code, which is how onActivityResult tells the
		// dialogs apart.
		startActivityForResult(intent, broadcastCode);
	}

	protected void sendClientRequest(ClientRequest request) {
		// Goes through ContentManager.getInstance rather than through the running service.
		ContentManager.getInstance(this).offerClientRequest(request);
	}

	protected void showSoftInputMethod() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	protected void showShortToastWithText(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showLongToastWithText(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	protected void showLongToastWithText(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	protected SparseArray<View> getInteractiveViews() {
		return mInteractiveViews;
	}

	/**
	 * Maps the buttons and edit texts found in the container by their id.
	 */
	protected void mapInteractiveViewsFromViewGroup(ViewGroup container) {
		mapInteractiveChildren(container);
	}

	private void mapInteractiveChildren(ViewGroup container) {
		// Depth-first over the whole tree. ViewGroups themselves are never mapped, even when they
		// have ids, and buttons or edit texts with NO_ID are skipped.
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup) {
				mapInteractiveChildren((ViewGroup) child);
			} else if ((child instanceof Button || child instanceof EditText) && child.getId() != View.NO_ID) {
				mInteractiveViews.append(child.getId(), child);
			}
		}
	}

	/**
	 * Asks once per launch to enable Wi-Fi when it is off; the preference is set either way so
	 * that the GPS is checked next.
	 */
	protected void checkForWifi() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			startActivityForResultWithBroadcastCode(AlertDialogActivity.class,
					Action.CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE);
		}
		// Written whether or not the dialog was shown, so the next check moves on to the GPS.
		getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI, true)
			.commit();
	}

	/**
	 * Asks once per launch to enable the GPS when it is off.
	 */
	protected void checkForGps() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startActivityForResultWithBroadcastCode(AlertDialogActivity.class,
					Action.CODE_GPS_IS_DISABLED_VALUE);
		}
		// As with Wi-Fi, the flag is set even when the GPS is already on.
		getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_GPS, true)
			.commit();
	}

	protected void handleSessionInfoBundle(Bundle bundle) {
		// Either value may be absent. Each present value is handled on its own, status first, then
		// type.
		Session.Status sessionStatus = bundle.getParcelable(ContentManager.KEY_SESSION_STATUS);
		if (sessionStatus != null) {
			handleSessionStatus(sessionStatus);
		}
		Session.Type sessionType = bundle.getParcelable(ContentManager.KEY_SESSION_TYPE);
		if (sessionType != null) {
			handleSessionType(sessionType);
		}
	}

	// *** CALLBACKS ***

	protected void updateViewWithBroadcastContent(Bundle bundle, int broadcastCode) {
		Logger.d(DEBUG, subActivityName, "updateViewWithBroadcastContent: " + broadcastCode);
	}

	/**
	 * Shows a crouton while the network or the server is unavailable, until the connection is
	 * back.
	 */
	protected void updateActivityBasedOnConnectionStatus(Connection.Status connectionStatus) {
		Logger.d(DEBUG, subActivityName, "updateActivityBasedOnConnectionStatus: " + connectionStatus);
		switch (connectionStatus) {
		case ERROR_NETWORK_UNAVAILABLE:
			showConnectionCrouton(R.string.crouton_no_network, CroutonUtils.STYLE_NO_NETWORK);
			break;
		case ERROR_SERVER_UNAVAILABLE:
			showConnectionCrouton(R.string.crouton_no_server, CroutonUtils.STYLE_NO_SERVER);
			break;
		case CONNECTED_TO_SERVER:
			Crouton.clearCroutonsForActivity(this);
			// Resetting the style lets the next outage show its crouton again, even if it is the
			// same kind as before.
			mConnectionCroutonStyle = null;
			break;
		default:
			break;
		}
	}

	private void showConnectionCrouton(int textId, Style style) {
		// Compares by reference. A repeated status with the same style shows nothing new, so
		// repeated broadcasts don't stack croutons, while a switch between no network and no
		// server first clears the old crouton.
		if (mConnectionCroutonStyle != style) {
			Crouton.clearCroutonsForActivity(this);
			Crouton.makeText(this, textId, style).show();
			mConnectionCroutonStyle = style;
		}
	}

	protected void handleSessionStatus(Session.Status sessionStatus) {
		Logger.d(DEBUG, subActivityName, "handleSessionStatus: " + sessionStatus);
	}

	protected void handleSessionType(Session.Type sessionType) {
		Logger.d(DEBUG, subActivityName, "handleSessionType: " + sessionType);
	}

	/**
	 * The bundle holds the session status and type.
	 */
	protected void onLoginConfirmation(Bundle contentBundle, int broadcastCode) {
		handleSessionInfoBundle(contentBundle);
	}

	/**
	 * Sends the user back to LoginActivity with the broadcast code and closes this screen.
	 */
	protected void onInvalidLogin(int broadcastCode) {
		startActivityWithBroadcastCodeAndFinish(LoginActivity.class, broadcastCode);
	}

	protected void onFriendshipRequestDenied(Bundle bundle) {
		// An unknown motive comes without one
		FriendshipRequest.DenialMotive motive = bundle.getParcelable(ContentManager.KEY_FRIENDSHIP_DENIAL_MOTIVE);
		if (motive != null) {
			switch (motive) {
			case PENDING_INVITATION:
				showLongToastWithText(R.string.toast_friendship_request_denied_pending_invitation);
				break;
			case CURRENTLY_ACTIVE:
				showLongToastWithText(R.string.toast_friendship_request_denied_currently_active);
				break;
			case ALREADY_REFUSED:
				showLongToastWithText(R.string.toast_friendship_request_denied_already_refused);
				break;
			case SELF:
				showLongToastWithText(R.string.toast_friendship_request_denied_self);
				break;
			}
		}
	}
}
