package com.solmelor.bubblechat;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solmelor.bubblechat.activity.ConnectionStatusBroadcastReceiver;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.activity.LoginActivity;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.connection.ConnectionStatusReceiver;
import com.solmelor.bubblechat.content.ConnectionErrorReceiver;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionCredentials;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the connection to the server and the session: it logs in from the intents it is started
 * with, drives the Connection thread through its states, and runs the timed tasks.
 */
public class BubbleChatService extends Service implements ConnectionStatusReceiver, ConnectionErrorReceiver {

	private static final boolean DEBUG = false;
	private static final String CLASSTAG = BubbleChatService.class.getSimpleName();

	public static final String FIRST_INSTANTIATION = "com.solmelor.bubblechat.BubbleChatService.FIRST_INSTANTIATION";
	public static final String LOGIN_ATTEMPT = "com.solmelor.bubblechat.BubbleChatService.LOGIN_ATTEMPT";
	public static final String LOGIN_CONFIRMATION = "com.solmelor.bubblechat.BubbleChatService.LOGIN_CONFIRMATION";
	public static final String INVALID_LOGIN_ACTION = "com.solmelor.bubblechat.BubbleChatService.INVALID_LOGIN_ACTION";

	private static final String CONNECTION_THREAD_NAME = "com.solmelor.bubblechat.thread.connection";

	// In milliseconds.
	// Period of the update request (710) and of the single location update (720); the location
	// task accepts a fix up to this old.
	private static final long UPDATE_PERIOD = 60000L;
	private static final long LOCATION_UPDATE_PERIOD = 60000L;
	// Delay given to the server to answer a LoginRequest (730)
	private static final long SERVER_RESPONSE_TIMEOUT = 10000L;
	// Delay before disconnecting on log out, so the Sender (200 ms poll) writes the LogoutRequest
	private static final long LOGOUT_DISCONNECTION_DELAY = 500L;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while the service is not running.
	 * Activities reach the service through it from their own threads.
	 */
	private static volatile BubbleChatService sService;
	/**
	 * Activities set it in onResume and reset it to 0 in onPause, so 0 means no screen is in
	 * front.
	 */
	private static volatile int sCurrentActivity = 0;
	private static volatile boolean sScreenOn = true;

	private Connection mConnection;
	private ContentManager mContentManager;
	private ScreenActionReceiver mScreenActionReceiver;
	private String mClientVersion;
	/**
	 * Starts as an empty Intent so getLastIntent has a value before the first start command.
	 * onStartCommand only stores non-null intents.
	 */
	private volatile Intent mLastIntent = new Intent();

	// Runs the BubbleTimerTasks. Unlike a java.util.Timer, it outlives a task that throws (task
	// 710 does once the session's database is closed), and only that task's runs stop.
	private ScheduledThreadPoolExecutor mTimer;
	private ScheduledFuture<?> mUpdateTask;
	private ScheduledFuture<?> mLocationTask;
	private ScheduledFuture<?> mCheckServerTimeoutTask;
	private ScheduledFuture<?> mLogoutDisconnectionTask;

	public static BubbleChatService getService() {
		return sService;
	}

	public static int getCurrentActivity() {
		return sCurrentActivity;
	}

	public static void setCurrentActivity(int currentActivity) {
		sCurrentActivity = currentActivity;
	}

	public static boolean isScreenOn() {
		return sScreenOn;
	}

	public static void setScreenOn(boolean screenOn) {
		sScreenOn = screenOn;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(DEBUG, CLASSTAG, "onCreate@" + System.currentTimeMillis());
		sService = this;

		try {
			// If the lookup fails, mClientVersion stays null, and the LoginRequest is built with
			// it.
			mClientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.w(true, CLASSTAG, nnfe);
		}

		mContentManager = ContentManager.getTemporary(this);
		// A single thread runs the timed tasks one at a time. An update, a location task, a
		// timeout and the logout disconnection never overlap.
		mTimer = new ScheduledThreadPoolExecutor(1);

		// The main port here is only a starting value. The port actually used comes from the
		// session's credentials once the status reaches WAITING_FOR_CONNECTION_INFORMATIONS.
		mConnection = new Connection(this, Connection.SERVER_MAIN_PORT, CONNECTION_THREAD_NAME);
		mConnection.start();

		// Screen on/off broadcasts are only delivered to receivers registered at run time.
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenActionReceiver = new ScreenActionReceiver();
		registerReceiver(mScreenActionReceiver, screenFilter);

		// The location service runs alongside this one. Its latest fix goes into login requests
		// and sleep notifications.
		startService(new Intent(this, LocationService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is a restart by the system: the application sends FIRST_INSTANTIATION again.
		if (intent == null)
			return START_STICKY;

		Logger.d(DEBUG, CLASSTAG, "onStartCommand/action:" + intent.getAction() + "/code:" + intent.getIntExtra("code", 0));
		// Stored before handling, so the intent is already visible while its action runs.
		setLastIntent(intent);

		if (FIRST_INSTANTIATION.equals(intent.getAction())) {
			// Log in again with the last active session, if there was one; if its cached
			// preferences no longer make a valid session, send the user to LoginActivity (code 30).
			SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
			String lastSessionType = settings.getString(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE, "");
			// An empty type means no session to restore, because a log out removes this key. The
			// service then starts without logging in.
			if (!lastSessionType.equals("")
					&& !login(lastSessionType,
						settings.getString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, ""),
						settings.getString(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, ""),
						settings.getString(LauncherActivity.PREF_KEY_INSTALLATION_ID, ""),
						settings.getBoolean(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, false))) {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				loginIntent.putExtra("code", Action.CODE_INVALID_CACHED_PREFS_VALUE);
				startActivity(loginIntent);
			}
		}
		else if (LOGIN_ATTEMPT.equals(intent.getAction())) {
			login(intent.getStringExtra(LoginActivity.KEY_LOGIN_TYPE),
					intent.getStringExtra(LauncherActivity.PREF_KEY_ACCOUNT_NAME),
					intent.getStringExtra(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD),
					intent.getStringExtra(LauncherActivity.PREF_KEY_INSTALLATION_ID),
					intent.getBooleanExtra(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, false));
		}
		else {
			switch (intent.getIntExtra("code", 0)) {
			case Action.CODE_LOGOUT_REQUEST_VALUE:
				// Log out, and don't log in again at the next start
				mConnection.offerOutgoingMessage(PackageHandler.buildLogoutRequest(getCurrentSession().getLoginId()));
				// The LogoutRequest must be built before this call, since building it reads the
				// login id of the session being cleared.
				mContentManager.clearSession();
				getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE).edit()
					.remove(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE).commit();
				// The disconnection waits 500 ms so the queued LogoutRequest gets written first. A
				// login within that delay cancels it.
				mLogoutDisconnectionTask = mTimer.schedule(new Runnable() {
					@Override
					public void run() {
						mConnection.offerRequest(Connection.Request.DISCONNECT_FROM_SERVER);
					}
				}, LOGOUT_DISCONNECTION_DELAY, TimeUnit.MILLISECONDS);
				break;
			case Action.CODE_WAKE_LOCK_REQUEST_VALUE:
				// Keep-alive while the screen is off: send an update, or reconnect, as task 710 does.
				mTimer.execute(new BubbleTimerTask(Action.REQUEST_UPDATE));
				// The lock is released as soon as the task is queued, not after it has run.
				WakeLockService.releaseWakeLock(getApplicationContext());
				break;
			default:
				break;
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.i(DEBUG, CLASSTAG, "onDestroy@" + System.currentTimeMillis());
		sService = null;
		unregisterReceiver(mScreenActionReceiver);
		// Pending tasks are dropped here, including a pending logout disconnection, so the
		// disconnection is requested directly below.
		mTimer.shutdownNow();
		mConnection.offerRequest(Connection.Request.DISCONNECT_FROM_SERVER);
		super.onDestroy();
	}

	/**
	 * Set a new session from the given login informations and connect with it; the LoginRequest
	 * is sent once connected.
	 * 
	 * @param loginType LoginActivity.IDENTIFIED_LOGIN or LoginActivity.ANONYMOUS_LOGIN
	 * @return false if the informations don't make a valid session
	 */
	private boolean login(String loginType, String accountName, String accountPassword,
			String installationId, boolean connectToTestServer) {
		// The test server differs from the main one only by port; the host is the same.
		int port = connectToTestServer ? Connection.SERVER_TEST_PORT : Connection.SERVER_MAIN_PORT;
		boolean isSessionSet = false;

		// A null or unknown loginType leaves isSessionSet false. The connection is then left
		// untouched and the method returns false.
		if (LoginActivity.IDENTIFIED_LOGIN.equals(loginType))
			isSessionSet = mContentManager.setNewSession(Session.Type.IDENTIFIED,
					new SessionCredentials(accountName, accountPassword, Connection.HOST_NAME, port));
		else if (LoginActivity.ANONYMOUS_LOGIN.equals(loginType))
			isSessionSet = mContentManager.setNewSession(Session.Type.ANONYMOUS,
					new SessionCredentials(installationId, Connection.HOST_NAME, port));

		Logger.d(DEBUG, CLASSTAG, "login/" + loginType + "/port:" + port + "/valid:" + isSessionSet);

		if (isSessionSet) {
			// A log out's pending disconnection would end the new connection
			if (mLogoutDisconnectionTask != null)
				mLogoutDisconnectionTask.cancel(false);
			// Stop waiting for the network, if it was, and (re)connect
			mConnection.cancelCurrentRequest();
			mConnection.offerRequest(Connection.Request.INITIALIZE_SOCKET_ADDRESS);
			// The first update runs after a full period (60 s); the location task runs at once.
			scheduleTimerTasks(UPDATE_PERIOD);
		}

		return isSessionSet;
	}

	/**
	 * Called on the Connection thread while it holds the Connection's lock: nothing here waits.
	 */
	@Override
	public void onConnectionStatusChanged(Connection.Status status) {
		Logger.d(DEBUG, CLASSTAG, "Connection.Status:" + status);

		// The broadcast goes out before the status is acted on, so screens see every status,
		// including the one set again by re-entry below.
		sendConnectionStatusBroadcast(status);

		switch (status) {
		case WAITING_FOR_CONNECTION_INFORMATIONS:
			// This re-enters Connection.setStatus on this thread (READY_TO_CONNECT). With no
			// session to connect with, disconnect: the next INITIALIZE_SOCKET_ADDRESS then
			// changes the status again.
			Session session = getCurrentSession();
			// Without valid credentials there is nothing to connect with.
			if (session.hasValidCredentials())
				mConnection.updateConnectionInformations(this, session.copyCredentials().getHostPort());
			else
				mConnection.offerRequest(Connection.Request.DISCONNECT_FROM_SERVER);
			break;
		case READY_TO_CONNECT:
			mConnection.offerRequest(Connection.Request.CONNECT_TO_SERVER);
			break;
		case CONNECTED_TO_SERVER:
			mContentManager.setLastErrorSentToUser(Connection.Error.NO_ERROR);
			// The connection can be up without a login, when the session is not yet fit for a
			// LoginRequest.
			if (getCurrentSession().isSessionValidForLoginRequest())
				sendLoginRequest();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnectionErrorReceived(Connection.Error error) {
		Logger.d(DEBUG, CLASSTAG, "Connection.Error:" + error);
		mContentManager.offerConnectionError(error);
	}

	/**
	 * Synchronized with the scheduling methods, because it runs on the Connection thread while the
	 * timer thread may be rescheduling.
	 */
	private synchronized void sendLoginRequest() {
		Session session = getCurrentSession();
		BubbleProtocol.LoginRequest loginRequest = PackageHandler.buildLoginRequest(session.getType(),
				session.copyCredentials(), mClientVersion, LocationService.getLocation());

		// The timeout is armed only when the message was queued. Any earlier timeout is replaced,
		// so at most one is pending.
		if (mConnection.offerOutgoingMessage(loginRequest)) {
			cancelAndPurgeCheckServerTimeoutTask();
			mCheckServerTimeoutTask = mTimer.schedule(new BubbleTimerTask(Action.SERVER_RESPONSE_TIMEOUT),
					SERVER_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * cancel(false) lets a timeout task already running finish. purge then removes cancelled tasks
	 * from the executor's queue, where they would otherwise wait until their delay expires.
	 */
	public synchronized void cancelAndPurgeCheckServerTimeoutTask() {
		if (mCheckServerTimeoutTask != null) {
			mCheckServerTimeoutTask.cancel(false);
			mCheckServerTimeoutTask = null;
		}
		mTimer.purge();
	}

	/**
	 * Schedule the update request (710) after the given delay and the single location update
	 * (720) now, both periodic; the tasks already scheduled are cancelled.
	 */
	private synchronized void scheduleTimerTasks(long updateDelay) {
		cancelTimerTasks();
		// With a fixed delay, the next run starts 60 s after the previous one ends, so runs never
		// pile up. A run that throws stops that task's later runs.
		mUpdateTask = mTimer.scheduleWithFixedDelay(new BubbleTimerTask(Action.REQUEST_UPDATE),
				updateDelay, UPDATE_PERIOD, TimeUnit.MILLISECONDS);
		mLocationTask = mTimer.scheduleWithFixedDelay(new BubbleTimerTask(Action.SINGLE_LOCATION_UPDATE),
				0L, LOCATION_UPDATE_PERIOD, TimeUnit.MILLISECONDS);
	}

	/**
	 * Both tasks are cancelled without interrupting a run in progress. Cancelling a future that is
	 * null or already done does nothing.
	 */
	private synchronized void cancelTimerTasks() {
		if (mUpdateTask != null)
			mUpdateTask.cancel(false);
		if (mLocationTask != null)
			mLocationTask.cancel(false);
		mTimer.purge();
	}

	/**
	 * Screen off: tell the server, and stop the periodic tasks; the wake-lock alarm (code 50)
	 * keeps the session alive meanwhile.
	 */
	public void prepareForSleepMode() {
		Logger.d(DEBUG, CLASSTAG, "prepareForSleepMode");
		mConnection.offerOutgoingMessage(PackageHandler.buildSleepNotification(
				getCurrentSession().getLoginId(), LocationService.getLocation()));
		// No periodic task runs while the screen is off.
		cancelTimerTasks();
	}

	/**
	 * Screen on: restart the periodic tasks, the update request (or reconnection) right away.
	 */
	public void prepareForWakeUp() {
		Logger.d(DEBUG, CLASSTAG, "prepareForWakeUp");
		// A delay of 0 sends the update, or reconnects, at once rather than 60 s later.
		scheduleTimerTasks(0L);
	}

	/**
	 * The server's pings are answered while logged in.
	 */
	public boolean isAcceptingPing() {
		return getCurrentSession().hasLoginToken();
	}

	public Connection getConnection() {
		return mConnection;
	}

	public ContentManager getContentManager() {
		return mContentManager;
	}

	public Session getCurrentSession() {
		return mContentManager.getSession();
	}

	public Intent getLastIntent() {
		return mLastIntent;
	}

	public void setLastIntent(Intent intent) {
		mLastIntent = intent;
	}

	public void sendGenericBroadcast(int broadcastCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(ContentManager.KEY_BROADCAST_CODE, broadcastCode);
		Intent intent = new Intent("com.solmelor.bubblechat.generic.intentFilter.action");
		intent.putExtra(ContentManager.KEY_BUNDLE, bundle);
		sendBroadcastFromOutsideNetworkingService(intent);
	}

	/**
	 * The status is sent as a Parcelable in the bundle "bubblechat.bundle", which
	 * ConnectionStatusBroadcastReceiver reads.
	 */
	private void sendConnectionStatusBroadcast(Connection.Status status) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(ContentManager.KEY_CONNECTION_STATUS, status);
		Intent intent = new Intent(ConnectionStatusBroadcastReceiver.CONNECTION_STATUS_INTENT_FILTER_ACTION);
		intent.putExtra(ContentManager.KEY_BUNDLE, bundle);
		sendBroadcastFromOutsideNetworkingService(intent);
	}

	public void sendBroadcastFromOutsideNetworkingService(Intent intent) {
		// Local broadcasts stay inside the app's process and only reach receivers registered at
		// that moment.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
