/*
 * Runs one background thread that handles all chat content in turn: server messages, requests from
 * the UI and connection errors go into one bounded queue, and run() takes them one at a time.
 * Server messages are written to a per-account database, update the session caches and the
 * in-memory bubble and message lists, and then reach the UI as local broadcasts tagged with an
 * integer code. Client requests are either answered from the database or the session caches, or
 * turned into protocol messages handed to the service's connection. setNewSession creates the
 * database handler and clearSession closes it, so database-touching messages depend on a session
 * having been set first. The Session reports its status changes back through
 * onSessionStatusChanged, which rebroadcasts them.
 */
package com.solmelor.bubblechat.content;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.AccountModificationConfirmation;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.AvatarIdNotification;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.LocationSharingNotification;
import com.solmelor.bubblechat.LocationService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.NotificationTracker;
import com.solmelor.bubblechat.PackageHandler;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.activity.ConnectionStatusBroadcastReceiver;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.activity.LoginActivity;
import com.solmelor.bubblechat.activity.SessionInfoBroadcastReceiver;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.connection.Connection.Error;
import com.solmelor.bubblechat.connection.Connection.Request;
import com.solmelor.bubblechat.request.AccountInfoRequest;
import com.solmelor.bubblechat.request.AvatarDownloadRequest;
import com.solmelor.bubblechat.request.AvatarModificationRequest;
import com.solmelor.bubblechat.request.AvatarUploadRequest;
import com.solmelor.bubblechat.request.BubbleCreationRequest;
import com.solmelor.bubblechat.request.BubbleViewUpdateRequest;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.request.DisplayNameModificationRequest;
import com.solmelor.bubblechat.request.FriendLocationRequest;
import com.solmelor.bubblechat.request.FriendshipModificationRequest;
import com.solmelor.bubblechat.request.FriendshipRequest;
import com.solmelor.bubblechat.request.LocationSharingModificationRequest;
import com.solmelor.bubblechat.request.LocationSharingModificationRequest.Group;
import com.solmelor.bubblechat.request.MessagePublishingRequest;
import com.solmelor.bubblechat.request.PasswordModificationRequest;
import com.solmelor.bubblechat.util.ComparableMessageDelivery;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.acra.ACRA;

/**
 * Extends Thread so that run() can drain mContentQueue on its own thread. Implements
 * SessionStatusReceiver because the constructor passes this object to its Session, which calls
 * back on status changes.
 */
public class ContentManager extends Thread implements IContentManager, SessionStatusReceiver {
	private static final String CLASSTAG = ContentManager.class.getSimpleName();
	/**
	 * Passed as the first argument of the Logger calls below; the warning calls pass true instead.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Added to the timestamp of a bubble's newest message to date the synthesized pop warning: 9 *
	 * 60 = 540 in the units of that timestamp.
	 */
	private static final int BUBBLE_POP_WARNING_DELAY = 9 * 60;
	/**
	 * Appended to the account name for the test-port database, so data for the same account on the
	 * main and test servers is kept in two separate databases.
	 */
	private static final String DATABASE_NAME_TEST_SUFFIX = "_test";

	/**
	 * Thread name handed to super() in the constructor, so this thread can be identified by name.
	 */
	public static final String CONTENT_MANAGER_THREAD_NAME = "com.solmelor.bubblechat.thread.contentManager";
	
	/**
	 * Extra key under which every broadcast Intent carries its Bundle; the remaining KEY_
	 * constants name entries inside that Bundle.
	 */
	public static final String KEY_BUNDLE = "bubblechat.bundle";
	/**
	 * Each bundle from getBundleForBroadcast stores its Action code under this key, so receivers
	 * of the single shared action string can tell the broadcasts apart.
	 */
	public static final String KEY_BROADCAST_CODE = "bubblechat.bundle.broadcastCode";
	public static final String KEY_SESSION_STATUS = "bubblechat.bundle.sessionStatus";
	public static final String KEY_SESSION_TYPE = "bubblechat.bundle.sessionType";
	public static final String KEY_ACCOUNT_NAME = "bubblechat.bundle.accountName";
	public static final String KEY_CONNECTION_STATUS = "bubblechat.bundle.connectionStatus";
	public static final String KEY_DISPLAY_NAME = "bubblechat.bundle.displayName";
	/**
	 * KEY_BUBBLE_HOLDER carries one parcelable holder; KEY_BUBBLE_HOLDER_LIST carries an ArrayList
	 * of them. The message keys below follow the same single/list pattern.
	 */
	public static final String KEY_BUBBLE_HOLDER = "bubblechat.bundle.bubbleHolder";
	public static final String KEY_BUBBLE_HOLDER_LIST = "bubblechat.bundle.bubbleHolderList";
	public static final String KEY_BUBBLE_ID = "bubblechat.bundle.bubbleId";
	public static final String KEY_MESSAGE_HOLDER = "bubblechat.bundle.messageHolder";
	public static final String KEY_MESSAGE_HOLDER_LIST = "bubblechat.bundle.messageHolderList";
	public static final String KEY_AVATAR_ID = "bubblechat.bundle.avatarId";
	public static final String KEY_SUCCESS = "bubblechat.bundle.success";
	public static final String KEY_BUBBLE_VIEW_UPDATE_TYPE = "bubblechat.bundle.bubbleViewUpdateType";
	public static final String KEY_FRIENDSHIP_DENIAL_MOTIVE = "bubblechat.bundle.friendshipDenialMotive";
	public static final String KEY_FRIEND = "bubblechat.bundle.friend";
	/**
	 * Boolean entry holding the cached location-sharing setting for the FRIEND group only.
	 */
	public static final String KEY_LOCATION_SHARING_FRIEND = "bubblechat.bundle.locationSharing.friend";
	
	// Concurrency:
	private static final Object mLock = new Object();

	// Content Management:
	private final Context mAppContext;
	/**
	 * Singleton reference, written only inside getInstance while holding mLock.
	 */
	private static ContentManager mInstance;
	/**
	 * Null until the first setNewSession with a recognized port. instantiateDatabase replaces it
	 * and clearSession closes it; after clearSession the field still holds the closed handler.
	 */
	private DatabaseHandler mDatabase;
	/**
	 * Bubble currently open in the UI. It starts as an invalid holder so that the getId()
	 * comparisons in the handlers work before any bubble is opened.
	 */
	private BubbleHolder mCurrentBubble; 
	/**
	 * Active bubbles. refreshBubbleHolderListFromDatabase replaces this reference with the
	 * database's list, while BUBBLE_CREATION_NOTIFICATION appends to it.
	 */
	private List<BubbleHolder> mBubbleHolderList = new Vector<BubbleHolder>();
	/**
	 * Messages of mCurrentBubble as shown in the UI. setMessageHolderList rebuilds it from the
	 * database, and the delivery handlers append to it after the duplicate check in
	 * shouldMessageBeAddedToList.
	 */
	private List<MessageHolder> mMessageHolderList = new Vector<MessageHolder>();
	/**
	 * Volatile because public synchronized accessors and the content thread both read it; the
	 * Session object itself is created once and reused across logins.
	 */
	private volatile Session mSession;
	/**
	 * Holds at most 25 items. The offer methods return false instead of blocking when it is full,
	 * so producers never wait, while run() blocks on take() until an item arrives.
	 */
	private BlockingQueue<ContentHolder> mContentQueue = new ArrayBlockingQueue<ContentHolder>(25);
	/**
	 * Last unavailable-status error already shown to the user, kept so that repeated identical
	 * errors do not flood the UI with broadcasts.
	 */
	private volatile Connection.Error mLastErrorSentToUser;
	/**
	 * Set when the post-login update request is sent and cleared by the next UPDATE_PACKAGE, so
	 * the pending-friendship notification is considered at most once per login.
	 */
	private boolean mWaitingForPendingFriendships = false;

	/**
	 * Private so that instances come only from getInstance. It keeps the application context
	 * rather than the caller's context, so an Activity passed in is not retained by the long-lived
	 * thread.
	 */
	private ContentManager(Context context) {
		super(CONTENT_MANAGER_THREAD_NAME);
		mAppContext = context.getApplicationContext();

		// An invalid placeholder instead of null, so mCurrentBubble.getId() never dereferences
		// null.
		mCurrentBubble = BubbleHolder.newInvalidBubbleHolder();
		// The session gets this object as its status receiver, so status changes come back through
		// onSessionStatusChanged.
		mSession = new Session(this);
		mLastErrorSentToUser = Error.NO_ERROR;
	}

	/**
	 * Returns the single instance, creating and starting its thread on the first call.
	 */ 
	public static IContentManager getInstance(Context context) {
		// Locks on the static mLock so that concurrent first calls create and start a single
		// thread. start() runs inside the lock, so any returned instance already has its thread
		// running.
		synchronized (mLock) {
			if (mInstance == null) {				
				Logger.i(DEBUG, CLASSTAG, "Initializing@" + System.currentTimeMillis());
				mInstance = new ContentManager(context);
				mInstance.start();
			}

			return mInstance;
		}
	}

	/**
	 * Same singleton as getInstance, cast to the concrete class to reach methods that are not on
	 * IContentManager, such as getDatabase and setNewSession.
	 */
	public static ContentManager getTemporary(Context context) {
		return (ContentManager) getInstance(context);
	}

	/**
	 * When called, it creates/opens a database using the passed session logging account database name
	 * with the current Database Version determined by the database itself.
	 * @param session: The session whose log will be stored in this database.
	 */
	private void instantiateDatabase(Session session) {
		// Closes the previous account's database before opening another, so no handler is left
		// open when it is replaced.
		if (mDatabase != null) mDatabase.closeDatabase();

		SessionCredentials credentials = session.copyCredentials();
		String accountName = credentials.getAccountName();
		int portNumber = credentials.getHostPort();
		// The database name depends on the server port: on the main port it is the account name,
		// and on the test port an account named N uses N + "_test".
		if (portNumber == Connection.SERVER_MAIN_PORT) {
			mDatabase = new DatabaseHandler(mAppContext, accountName);
		} else if (portNumber == Connection.SERVER_TEST_PORT) {
			mDatabase = new DatabaseHandler(mAppContext, accountName + DATABASE_NAME_TEST_SUFFIX);
		} else {
			// For an unrecognized port no new handler is created, and mDatabase keeps the handler
			// closed above.
			return;
		}

		Logger.i(DEBUG, CLASSTAG, "Instantiated Database/Version:" + Database.getVersion());
	}

	/**
	 * Returns false for null and when the 25-slot queue is full; the message is then dropped and
	 * not queued later.
	 */
	@Override
	public boolean offerServerMessage(@Nullable ServerMessage message) {
		boolean isOffered = false;
		if (message != null)
			isOffered = mContentQueue.offer(ContentHolder.newHolderFor(message));
		return isOffered;
	}

	/**
	 * Same contract as offerServerMessage: a null request or a full queue returns false and
	 * nothing is queued. The handlers also use this to queue follow-up requests for themselves.
	 */
	@Override
	public boolean offerClientRequest(@Nullable ClientRequest request) {
		boolean isOffered = false;
		if (request != null)
			isOffered = mContentQueue.offer(ContentHolder.newHolderFor(request));
		return isOffered;
	}

	/**
	 * Same contract as the other offer methods. Errors are handled later on the content thread by
	 * processConnectionError.
	 */
	@Override
	public boolean offerConnectionError(@Nullable Error error) {
		boolean isOffered = false;
		if (error != null)
			isOffered = mContentQueue.offer(ContentHolder.newHolderFor(error));
		return isOffered;
	}

	/**
	 * Removes only the queued SERVER_MESSAGE items and leaves client requests and connection
	 * updates in place. The ArrayBlockingQueue iterator is weakly consistent and supports
	 * remove(), so producers can keep offering while this runs.
	 */
	@Override
	public void clearIncomingServerMessages() {
		Iterator<ContentHolder> iterator = mContentQueue.iterator();
		while (iterator.hasNext()) {
			ContentHolder content = iterator.next();
			if (content != null) {
				if (content.getType() == ContentHolder.ContentType.SERVER_MESSAGE) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Removes only the queued CONNECTION_UPDATE items, leaving server messages and client requests
	 * untouched.
	 */
	@Override
	public void clearPendingConnectionErrors() {
		Iterator<ContentHolder> iterator = mContentQueue.iterator();
		while (iterator.hasNext()) {
			ContentHolder content = iterator.next();
			if (content != null) {
				if (content.getType() == ContentHolder.ContentType.CONNECTION_UPDATE) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Main loop. take() blocks until content arrives. When take() is interrupted the
	 * InterruptedException clears the thread's interrupt flag, so interrupt() sets it again and
	 * the isInterrupted() check ends the loop. On exit the session is cleared and the database
	 * closed.
	 */
	@Override
	public void run() {
		ContentHolder nextContent = null;
		
		while (!isInterrupted()) {
			try {
				nextContent = mContentQueue.take();
				determineTypeAndProcessContent(nextContent);
			} catch (InterruptedException interrupt) {
				interrupt();
			}
		}
		
		clearSession();
	}
	
	/**
	 * Determine the type of content and calls the appropriate method to process it.
	 * @param content: A content holder.
	 */
	private void determineTypeAndProcessContent(ContentHolder content) {
		// Routes each holder by its ContentType tag to the matching processor, using the
		// ContentHolder accessor that unwraps that type; an unrecognized type is ignored.
		switch (content.getType()) {
		case SERVER_MESSAGE:
			ServerMessage message = ContentHolder.asServerMessage(content);
			processServerMessage(message);
			break;
		case CLIENT_REQUEST:
			ClientRequest request = ContentHolder.asClientRequest(content);
			processClientRequest(request);
			break;
		case CONNECTION_UPDATE:
			Error update = ContentHolder.asConnectionUpdate(content);
			processConnectionError(update);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Creates an OUTGOING message to the connection.
	 * @param clientMessage: A client message
	 */
	private void offerNextClientMessage(@Nullable ClientMessage clientMessage) {
		// Hands a protocol message to the connection only when the service and its connection both
		// exist. Otherwise the message is dropped without any error or retry.
		if (clientMessage != null) {
        	BubbleChatService service = BubbleChatService.getService();
        	if (service != null) {
        		Connection connection = service.getConnection();
        		if (connection != null) {
    	        	connection.offerOutgoingMessage(clientMessage);
        		}
        	}
		}
	}
	
	/**
	 * Creates a request to the connection service.
	 * @param request: A connection request
	 */
	private void offerNextConnectionRequest(@Nullable Request request) {
		// Same lookup as offerNextClientMessage, but for control requests such as
		// DISCONNECT_FROM_SERVER or WAIT_FOR_NETWORK_CONNECTION; a null request or a missing
		// service or connection drops it.
		if (request != null) {
        	BubbleChatService service = BubbleChatService.getService();
        	if (service != null) {
        		Connection connection = service.getConnection();
        		if (connection != null) {
    	        	connection.offerRequest(request);
        		}
        	}
		}
	}
	
	/**
	 * Processes ConnectionError sent by the paired connection.
	 * @param error The ConnectionError reported.
	 */
	private void processConnectionError(Error error) {
		// Turns connection errors into connection requests or UI broadcasts. Each decision depends
		// on whether the service's last intent was a login attempt and whether the session holds a
		// login token.
		if (error != null) {
			Logger.d(DEBUG, CLASSTAG, "Connection.Error:" + error);
			switch (error) {
			// An I/O error on a logged-in session drops the token and waits for the network.
			// During a login attempt without a token it disconnects, so the attempt fails instead
			// of retrying. Otherwise it waits for the network.
			case ERROR_IO:
				boolean isLoginAttemptIntent = BubbleChatService.LOGIN_ATTEMPT.equals(BubbleChatService.getService().getLastIntent().getAction());
				if (mSession.hasLoginToken()) {
					// Drop the login token and wait for the network to reconnect:
					mSession.clearLoginToken();
					offerNextConnectionRequest(Request.WAIT_FOR_NETWORK_CONNECTION);
				} else if (isLoginAttemptIntent) {
					offerNextConnectionRequest(Request.DISCONNECT_FROM_SERVER);
				} else {
					// Try reconnecting to what's not connected:
					offerNextConnectionRequest(Request.WAIT_FOR_NETWORK_CONNECTION);
				}
				break;
			case ERROR_SERVER_UNAVAILABLE:
				// Broadcasts only when the error changes. For example, two
				// ERROR_SERVER_UNAVAILABLE errors in a row produce one broadcast, while
				// alternating server and network errors produce a broadcast each time.
				// setLastErrorSentToUser can reset this.
				if (mLastErrorSentToUser != error) {
					sendConnectionStatusBroadcast(mAppContext, Connection.Status.ERROR_SERVER_UNAVAILABLE);
					mLastErrorSentToUser = error;
				}
				break;
			case ERROR_NETWORK_UNAVAILABLE:
				if (mLastErrorSentToUser != error) {
					sendConnectionStatusBroadcast(mAppContext, Connection.Status.ERROR_NETWORK_UNAVAILABLE);
					mLastErrorSentToUser = error;
				}
				break;
			// During a login attempt it disconnects and reports server or network unavailability,
			// depending on current connectivity. This path does not update mLastErrorSentToUser.
			// Outside a login attempt it waits for the network to retry.
			case ERROR_WHILE_CONNECTING:
				boolean isLoginAttemptIntent2 = BubbleChatService.LOGIN_ATTEMPT.equals(BubbleChatService.getService().getLastIntent().getAction());
				if (isLoginAttemptIntent2) {
					// No retry during a login attempt:
					offerNextConnectionRequest(Request.DISCONNECT_FROM_SERVER);
					if (Connection.isNetworkConnected(mAppContext)) {
						sendConnectionStatusBroadcast(mAppContext, Connection.Status.ERROR_SERVER_UNAVAILABLE);
					} else {
						sendConnectionStatusBroadcast(mAppContext, Connection.Status.ERROR_NETWORK_UNAVAILABLE);
					}
				} else {
					offerNextConnectionRequest(Request.WAIT_FOR_NETWORK_CONNECTION);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Determines the message type of this server message and performs
	 * appropriate action, such as login, disconnection, message reception, etc.
	 * @param serverMessage: A server message
	 */
	private void processServerMessage(ServerMessage serverMessage) {
		// Handles one server message per call on the content thread. Most cases first refresh the
		// session's last timestamp, then update the database or caches, then broadcast. A null
		// message is ignored.
		if (serverMessage != null) {
			Logger.d(DEBUG, CLASSTAG, "ServerMessage:" + serverMessage.getMessageType());
			
			switch (serverMessage.getMessageType()) {
			case CLIENT_VERSION_STATUS:
				ServerMessage.ClientVersionStatus.Status versionStatus = serverMessage.getClientVersionStatus().getStatus();
				handleClientVersionStatus(versionStatus);
				break;
			// The last intent is set to LOGIN_CONFIRMATION, so later I/O errors are no longer
			// treated as a login attempt by processConnectionError. The server timeout task is
			// cancelled because the server has answered.
			case LOGIN_CONFIRMATION:
				if (serverMessage.hasLoginConfirmation()) {
					
		        	BubbleChatService.getService().cancelAndPurgeCheckServerTimeoutTask();
					Intent intent = new Intent();
					intent.setAction(BubbleChatService.LOGIN_CONFIRMATION);		        	
		        	BubbleChatService.getService().setLastIntent(intent);
					
					boolean isNewAnonymousUser = false;
					if (serverMessage.getLoginConfirmation().hasNewAnonymousUser()) {
						isNewAnonymousUser = serverMessage.getLoginConfirmation().getNewAnonymousUser();
					}
					int loginId = serverMessage.getLoginConfirmation().getLoginId();

					// When the server reports a new anonymous user for an anonymous session, the
					// database is recreated if it belongs to these credentials, so local data from
					// an earlier anonymous account is not shown.
					if (isNewAnonymousUser)
						if (mSession.getType() == Session.Type.ANONYMOUS) {
							mDatabase.recreateDatabaseIfAssociatedWithCurrentSession(mSession.copyCredentials());
						}

					// A rejected loginId is only logged. The session then has no token, so the
					// update request below is skipped.
					try {
						mSession.setNewLoginToken(loginId);
					} catch (IllegalArgumentException iae) {
						Logger.w(true, CLASSTAG, iae);
					}

					// Saves the credentials for the next launch: identified sessions store the
					// name and password, anonymous sessions store the account name under the
					// installation-id key. Invalid credentials are not saved.
					SharedPreferences settings = mAppContext.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);
					SessionCredentials credentials = mSession.copyCredentials();
					if (mSession.getType() == Session.Type.IDENTIFIED && credentials.isValid()) {
						settings.edit().putString(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE, LoginActivity.IDENTIFIED_LOGIN)
							.putString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, credentials.getAccountName())
							.putString(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, credentials.getAccountPassword())
							.commit();
					} else if (mSession.getType() == Session.Type.ANONYMOUS && credentials.isValid()) {
						settings.edit().putString(LauncherActivity.PREF_KEY_LAST_ACTIVE_SESSION_TYPE, LoginActivity.ANONYMOUS_LOGIN)
						.putString(LauncherActivity.PREF_KEY_INSTALLATION_ID, credentials.getAccountName())
						.commit();
					}
					
					// The confirmation broadcast carries the session status, type and account name
					// for the UI.
					Bundle bundle = getBundleForBroadcast(Action.CODE_LOGIN_CONFIRMATION_VALUE);
					bundle.putParcelable(KEY_SESSION_STATUS, mSession.getStatus());
					bundle.putParcelable(KEY_SESSION_TYPE, mSession.getType());
					bundle.putString(KEY_ACCOUNT_NAME, mSession.copyCredentials().getAccountName());
					broadcastMessage(bundle);

					ACRA.getErrorReporter().checkReportsOnApplicationStart();
					
					// Request update for ContentManager if it's regularly logging in:
					if (mSession.hasLoginToken()) {
						// The newest stored message id, active bubble id and popped bubble id tell
						// the server where this device's data ends, so the UPDATE_PACKAGE reply
						// carries only newer content.
						int lastMessageId = mDatabase.selectNewestMessageId();
						int lastActiveBubbleId = mDatabase.selectNewestActiveBubbleId();
						int lastPoppedBubbleId = mDatabase.selectNewestPoppedBubbleId();
						
						Logger.d(DEBUG, CLASSTAG, "UpdateRequest/last-mId:" + lastMessageId + "/last-act-bId:" + 
								lastActiveBubbleId + "/last-pop-bId:" + lastPoppedBubbleId);
						
						ClientMessage clientMessage = PackageHandler.buildUpdateRequest(mSession.getLoginId(), lastMessageId, lastActiveBubbleId, lastPoppedBubbleId);
						mWaitingForPendingFriendships = true;

						offerNextClientMessage(clientMessage);
					}
				
					// If the screen is off when login completes, the service is asked to prepare
					// for sleep mode right away.
					if (!BubbleChatService.isScreenOn()) {
						BubbleChatService service = BubbleChatService.getService();
						if (service != null) {
							service.prepareForSleepMode();
						}
					}
				}
				break;
			// Invalid login. Stored credentials are removed only when they match the ones that
			// just failed, so a different saved account is kept. The session is then cleared
			// before the disconnect.
			case INVALID_LOGIN:
        		Intent intent = new Intent();
        		intent.setAction(BubbleChatService.INVALID_LOGIN_ACTION);
        		BubbleChatService.getService().setLastIntent(intent);
        		
	        	SessionCredentials credentials = mSession.copyCredentials();
	        	String accountName = credentials.getAccountName();
	        	String accountPassword = credentials.getAccountPassword();
	        	SharedPreferences settings = mAppContext.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);
	        	String prefsAccountName = settings.getString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, "");
	        	String prefsAccountPassword = settings.getString(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, "");
	        	
	        	if (mSession.getType() == Session.Type.IDENTIFIED && 
	        			(accountName.equals(prefsAccountName) && accountPassword.equals(prefsAccountPassword))) {
	        		settings.edit().remove(LauncherActivity.PREF_KEY_ACCOUNT_NAME)
	        				.remove(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD).commit();
	        	}

				clearSession();

	        	// Wait a bit, then disconnect:
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();					
				}
				offerNextConnectionRequest(Request.DISCONNECT_FROM_SERVER);
				
				Bundle bundle = getBundleForBroadcast(Action.CODE_INVALID_LOGIN_VALUE);
				broadcastMessage(bundle);
				break;
			// The bubble is inserted and then read back, so the broadcast and notification use the
			// database's view of it rather than the raw notification.
			case BUBBLE_CREATION_NOTIFICATION:
				updateSessionLastTimestamp();
				
				BubbleProtocol.ServerMessage.BubbleCreationNotification bubbleCreation = serverMessage.getBubbleCreationNotification();
				
				// Persist and send it to BubbleView:
				mDatabase.insertBubble(bubbleCreation);
				BubbleHolder bubbleHolder = mDatabase.selectSingleBubble(bubbleCreation.getBubbleId());
				mBubbleHolderList.add(bubbleHolder);
				
				bundle = getBundleForBroadcast(Action.CODE_BUBBLE_CREATION_NOTIFICATION_VALUE);
				bundle.putParcelable(KEY_BUBBLE_HOLDER, bubbleHolder);
				broadcastMessage(bundle);

				// Notify user:
				NotificationTracker.getInstance(mAppContext).sendNewBubbleNotification(bubbleHolder);
				break;
			// Builds a synthesized Bubbleman warning message from the bubble's newest stored
			// message. For a newest message with timestamp T the warning carries T + 540. A bubble
			// with no stored message gets no warning.
			case BUBBLE_POP_WARNING:
				updateSessionLastTimestamp();
				
				int bubbleToWarn = serverMessage.getBubblePopWarning().getBubbleId();
				
				// Create a new pop warning message from Bubbleman:
				MessageHolder messageHolder = mDatabase.selectNewestMessageForBubble(bubbleToWarn);
				if (messageHolder != null) {
					String popWarningMessage = mAppContext.getResources().getString(R.string.bubbleman_bubble_pop_warning);
					MessageHolder bubblePopWarningMessage = new MessageHolder(messageHolder.getBubbleId(), DatabaseHandler.BUBBLEMAN_PARTICIPATION_ID,
							DatabaseHandler.BUBBLEMAN_AVATAR_ID, DatabaseHandler.BUBBLEMAN_MESSAGE_ID, messageHolder.getBubbleDisplayName(),
							DatabaseHandler.BUBBLEMAN_DISPLAY_NAME, popWarningMessage, messageHolder.getTimestamp() + BUBBLE_POP_WARNING_DELAY, 0, DatabaseHandler.BUBBLEMAN_ANONYMITY);

					mDatabase.insertMessage(bubblePopWarningMessage);
					// The warning is always stored, but it is added to the list and broadcast only
					// when it belongs to the bubble that is open.
					if (mCurrentBubble.getId() == bubblePopWarningMessage.getBubbleId()) {
						mMessageHolderList.add(bubblePopWarningMessage);

						// Send to BubbleView:
						Bundle BundleBrodcastSingleMessage = getBundleForBroadcast(Action.CODE_BUBBLE_POP_WARNING_VALUE);
						BundleBrodcastSingleMessage.putParcelable(KEY_MESSAGE_HOLDER, bubblePopWarningMessage);
						broadcastMessage(BundleBrodcastSingleMessage);
					}
				}
				break;
			// After deactivating the bubble, a BUBBLE_LISTING request is queued on this same
			// queue, so the active list is rebuilt and rebroadcast after this message. That
			// request is dropped if the queue is full.
			case BUBBLE_POP_NOTIFICATION:
				updateSessionLastTimestamp();
				
				int bubbleId = serverMessage.getBubblePopNotification().getBubbleId();
				mDatabase.deactivateBubble(bubbleId);
				
				// Reload Bubble List:
				offerClientRequest(ClientRequest.newBubbleListing());
				
				// Only the bubble that is open needs a pop broadcast; the notifications for any
				// popped bubble are cancelled below.
				if (mCurrentBubble.getId() == bubbleId) {
					Bundle bundle2 = getBundleForBroadcast(Action.CODE_BUBBLE_POP_NOTIFICATION_VALUE);
					bundle2.putInt(ContentManager.KEY_BUBBLE_ID, bubbleId);
					broadcastMessage(bundle2);
				}
				
				// Get rid of message notifications of that bubble:
				NotificationTracker.getInstance(mAppContext).cancelNewBubbleNotificationAndNewMessagesOfThatBubble(bubbleId);
				break;
			case BUBBLE_DENIED:
				updateSessionLastTimestamp();

				Bundle bundle0 = getBundleForBroadcast(Action.CODE_BUBBLE_CREATION_DENIED_VALUE);
				broadcastMessage(bundle0);
				break;
			// The requester is handed to ContactManager and announced with a friendship-request
			// notification.
			case FRIENDSHIP_REQUEST_NOTIFICATION:
				if (serverMessage.getFriendshipRequestNotification() != null) {
					updateSessionLastTimestamp();

					ServerMessage.FriendshipRequestNotification friendshipNotif = serverMessage.getFriendshipRequestNotification();
					FriendContact friendContact = FriendContact.newFromFriend(friendshipNotif.getFriend());
					ContactManager.getInstance(mAppContext).offerFriend(false, friendContact);
		        	
					// Notify user about new relationship request
					NotificationTracker.getInstance(mAppContext).sendNewFriendshipRequestNotification(friendContact);
				}
				break;
			case FRIENDSHIP_REQUEST_DENIED:
				if (serverMessage.getFriendshipRequestDenied() != null) {
					updateSessionLastTimestamp();

					ServerMessage.FriendshipRequestDenied friendshipDenied = serverMessage.getFriendshipRequestDenied();
					Bundle bundleBroadcastFriendshipRequestDenial = getBundleForBroadcast(Action.FRIENDSHIP_REQUEST_DENIED);
					// Maps the protocol denial motive to FriendshipRequest.DenialMotive. An
					// unmatched motive sends the broadcast without a motive entry.
					switch (friendshipDenied.getMotive()) {
					case ACTIVE:
						bundleBroadcastFriendshipRequestDenial.putParcelable(KEY_FRIENDSHIP_DENIAL_MOTIVE, FriendshipRequest.DenialMotive.CURRENTLY_ACTIVE);
						break;
					case INVITED:
						bundleBroadcastFriendshipRequestDenial.putParcelable(KEY_FRIENDSHIP_DENIAL_MOTIVE, FriendshipRequest.DenialMotive.PENDING_INVITATION);
						break;
					case REFUSED:
						bundleBroadcastFriendshipRequestDenial.putParcelable(KEY_FRIENDSHIP_DENIAL_MOTIVE, FriendshipRequest.DenialMotive.ALREADY_REFUSED);
						break;
					case SELF:
						bundleBroadcastFriendshipRequestDenial.putParcelable(KEY_FRIENDSHIP_DENIAL_MOTIVE, FriendshipRequest.DenialMotive.SELF);
						break;
					default:
						break;
					}
					broadcastMessage(bundleBroadcastFriendshipRequestDenial);
				}
				break;
			// isSingular is true, so handleMessageDelivery broadcasts this message itself and may
			// notify the user.
			case MESSAGE_DELIVERY:
				if (serverMessage.hasMessageDelivery()) {
					updateSessionLastTimestamp();
					handleMessageDelivery(serverMessage.getMessageDelivery(), true);
				}
				break;
			// The avatar bytes go to AvatarManager. If it throws, the break leaves the switch and
			// skips the broadcast below.
			case AVATAR_DELIVERY:
				if (serverMessage.getAvatarDelivery() != null) {
					updateSessionLastTimestamp();
						
					BubbleProtocol.ServerMessage.AvatarDelivery avatarDelivery = serverMessage.getAvatarDelivery();
					int avatarId = avatarDelivery.getAvatarId();
					byte[] avatarBytes = avatarDelivery.getAvatar().toByteArray();
						
					try {
						AvatarManager.getInstance(mAppContext).offerAvatar(avatarId, avatarBytes);
					} catch (UnsupportedEncodingException uee) {
						Logger.w(true, CLASSTAG, uee);
						break;
					}

					// Send OWN_AVATAR_ID_CONFIRMED to update drawer profile view:
					if (mSession.hasCachedAvatarId() && (avatarId == mSession.getCachedAvatarId())) {
						Bundle b2b = getBundleForBroadcast(Action.CODE_AVATAR_ID_NOTIFICATION);
						b2b.putInt(KEY_AVATAR_ID, avatarId);
						broadcastMessage(b2b);
					}
					
				}
				break;
			// Every delivered friend is converted to a FriendContact and handed to ContactManager
			// in one call, with the list sized from the delivered count.
			case FRIEND_LIST_DELIVERY:
				ServerMessage.FriendListDelivery deliveredFriends = serverMessage.getFriendListDelivery();
				if (deliveredFriends != null) {
					Logger.d(DEBUG, CLASSTAG, "Friends Count: " + deliveredFriends.getFriendsCount());
					List<FriendContact> offeredFriends = new ArrayList<FriendContact>(deliveredFriends.getFriendsCount());
					for (BubbleProtocol.Friend friend : deliveredFriends.getFriendsList()) {
						offeredFriends.add(FriendContact.newFromFriend(friend));
						Logger.d(DEBUG, CLASSTAG, "-- " + friend.getFriendshipStatus() + ":" + friend.getFriendshipId() + "/" + friend.getDisplayName());
					}
					ContactManager.getInstance(mAppContext).offerFriends(true, offeredFriends);
				}
				break;
			case FRIEND_LOCATION_DELIVERY:
				ServerMessage.FriendLocationDelivery locationDelivery = serverMessage.getFriendLocationDelivery();
				if (locationDelivery != null) {
					// Builds an android Location tagged with the passive provider name, filling
					// only latitude, longitude and time. An unmatched protocol status is mapped to
					// NOT_SHARED.
					BubbleProtocol.Location deliveredLoc = locationDelivery.getLocation();
					Location location = new Location(LocationManager.PASSIVE_PROVIDER);
					location.setLatitude(deliveredLoc.getLatitude());
					location.setLongitude(deliveredLoc.getLongitude());
					location.setTime(deliveredLoc.getTimestamp());
					FriendLocation.Status status;
					switch (locationDelivery.getStatus()) {
					case OK:					
						status = FriendLocation.Status.OK;
						break;
					case INVALID_FIRENDSHIP:
						status = FriendLocation.Status.INVALID_FRIENDSHIP;
						break;
					case LOCATION_NOT_SHARED:
						status = FriendLocation.Status.NOT_SHARED;
						break;
					case OFFLINE:
						status = FriendLocation.Status.OFFLINE;
						break;
					default:
						status = FriendLocation.Status.NOT_SHARED;
					}
					Logger.d(DEBUG, CLASSTAG, "Friend Location Status:" + status);
					FriendLocation friendLoc = new FriendLocation(locationDelivery.getFriendshipId(), location, status);

					ContactManager.getInstance(mAppContext).offerFriendLocation(friendLoc);
				}
				break;
			// The pong carries the login id and the current location. It is built every time but
			// sent only while the service accepts pings.
			case PING:
				updateSessionLastTimestamp();
				
				ClientMessage pong = PackageHandler.buildPong(mSession.getLoginId(), LocationService.getLocation());
				BubbleChatService service = BubbleChatService.getService();
				if ((service != null) && service.isAcceptingPing()) {
					offerNextClientMessage(pong);
				}
				break;
			case UPDATE_PACKAGE:
				if (serverMessage.hasUpdatePackage()) {
					updateSessionLastTimestamp();
					
					ServerMessage.UpdatePackage update = serverMessage.getUpdatePackage();
					handleUpdatePackage(update);
				}
				break;
			// Earlier messages requested through BUBBLE_VIEW_UPDATE arrive here. The broadcast
			// carries only the newly inserted holders plus mCurrentBubble, which
			// handleEarlierBubbleContentPackage may have reloaded.
			case BUBBLE_CONTENT_PACKAGE:
				updateSessionLastTimestamp();
				
				List<MessageHolder> insertedMessageHolders = handleEarlierBubbleContentPackage(serverMessage.getBubbleContentPackage());
				
				// Send to View
				ArrayList<MessageHolder> messageHolderListForBundle = new ArrayList<MessageHolder>(insertedMessageHolders);
				bundle = getBundleForBroadcast(Action.Message.EARLIER_MESSAGES);
				bundle.putParcelableArrayList(KEY_MESSAGE_HOLDER_LIST, messageHolderListForBundle);
				bundle.putParcelable(KEY_BUBBLE_HOLDER, mCurrentBubble);
				bundle.putParcelable(KEY_BUBBLE_VIEW_UPDATE_TYPE, BubbleViewUpdateRequest.UpdateType.EARLIER_MESSAGES);
				broadcastMessage(bundle);
				break;
			// The server-initiated disconnection follows the same order as INVALID_LOGIN: clear
			// the session and close the database, pause, request the disconnect, then tell the UI.
			case DISCONNECTION_NOTIFICATION:
	        	clearSession();

	        	// Wait a bit, then disconnect:
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();					
				}
				offerNextConnectionRequest(Request.DISCONNECT_FROM_SERVER);

				Bundle bundle2 = getBundleForBroadcast(Action.CODE_DISCONNECTION_NOTIFICATION_VALUE);
				broadcastMessage(bundle2);
				break;
			// The display name is stored in the session cache and then broadcast from that cache
			// together with the session type as a string.
			case DISPLAY_NAME_NOTIFICATION:
				if (serverMessage.getDisplayNameNotification() != null) {
					updateSessionLastTimestamp();
					
					mSession.setCachedDisplayName(serverMessage.getDisplayNameNotification());					
					Bundle b2b = getBundleForBroadcast(Action.CODE_DISPLAY_NAME_NOTIFICATION);
					b2b.putString(KEY_SESSION_TYPE, mSession.getType().toString());
					b2b.putString(KEY_DISPLAY_NAME, mSession.getCachedDisplayName());
					broadcastMessage(b2b);
				}
				break;
			// For avatar, display name and location sharing, the cached value is dropped and the
			// server is asked again; its reply arrives as the matching notification, which refills
			// the cache. Password confirmations are handled locally.
			case ACCOUNT_MODIFICATION_CONFIRMATION:
				if (serverMessage.getAccountModificationConfirmation() != null) {
					updateSessionLastTimestamp();
					
					AccountModificationConfirmation confirmation = serverMessage.getAccountModificationConfirmation();
					Logger.i(DEBUG, CLASSTAG, "AccountModificationConfirm/"+confirmation.getAccountInfo()+"/"+confirmation.getSuccess());
					switch (confirmation.getAccountInfo()) {
					case AVATAR:
						mSession.removeCachedAvatarId();
						
						ClientMessage clientMessage = PackageHandler.buildAccountInfoRequest(mSession.getLoginId(), 
								ClientMessage.AccountInfoRequest.AccountInfo.AVATAR_ID);
						offerNextClientMessage(clientMessage);						
						break;
					case DISPLAY_NAME:
						mSession.removeCachedDisplayName();
						
						ClientMessage clientMessage2 = PackageHandler.buildAccountInfoRequest(mSession.getLoginId(), 
								ClientMessage.AccountInfoRequest.AccountInfo.DISPLAY_NAME);
						offerNextClientMessage(clientMessage2);
						break;
					case LOCATION_SHARING_WITH_FRIENDS:
						mSession.removeCachedLocationSharing(LocationSharingModificationRequest.Group.FRIEND);
						
						ClientMessage clientMessage3 = PackageHandler.buildAccountInfoRequest(mSession.getLoginId(), 
								ClientMessage.AccountInfoRequest.AccountInfo.LOCATION_SHARING_WITH_FRIENDS);
						offerNextClientMessage(clientMessage3);
						break;
					case PASSWORD:
						handlePasswordModificationConfirmation(confirmation); 
						break;
					default:
						break;
					}
				}
				break;
			// Caches the user's own avatar id and broadcasts the cached value, so later
			// ACCOUNT_INFO AVATAR_ID requests are answered without the server.
			case AVATAR_ID_NOTIFICATION:
				if (serverMessage.getAvatarIdNotification() != null) {
					updateSessionLastTimestamp();
						
					AvatarIdNotification avatarIdNotification = serverMessage.getAvatarIdNotification();
					mSession.setCachedAvatarId(avatarIdNotification);
					
					Bundle b2b = getBundleForBroadcast(Action.CODE_AVATAR_ID_NOTIFICATION);
					b2b.putInt(KEY_AVATAR_ID, mSession.getCachedAvatarId());
					broadcastMessage(b2b);
				}
				break;
			// Caches the location-sharing settings from the notification; the broadcast reports
			// only the FRIEND group.
			case LOCATION_SHARING_NOTIFICATION:
				if (serverMessage.getLocationSharingNotification() != null) {
					updateSessionLastTimestamp();
					
					LocationSharingNotification locShareNotif = serverMessage.getLocationSharingNotification();
					mSession.setCachedLocationSharing(locShareNotif);
					
					Bundle b2b = getBundleForBroadcast(Action.CODE_LOCATION_SHARING_NOTIFICATION);
					b2b.putBoolean(KEY_LOCATION_SHARING_FRIEND, mSession.getCachedLocationSharing(LocationSharingModificationRequest.Group.FRIEND));
					broadcastMessage(b2b);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @param confirmation: The confirmation message
	 */
	private void handlePasswordModificationConfirmation(AccountModificationConfirmation confirmation) {
		// Update Session:
		mSession.updateAccountPassword(confirmation);

		// Update persistent store:
		updateSharedPreferencesAccountPasswordIfMatchingWithSessionCredentials();
    
		// The session password is updated first so that the shared-preferences update above reads
		// the new password through copyCredentials. The UI gets the server's success flag.
		Bundle b2b = getBundleForBroadcast(Action.CODE_PASSWORD_CHANGE_RESPONSE);
		b2b.putBoolean(KEY_SUCCESS, confirmation.getSuccess());
		broadcastMessage(b2b);
	}

	/**
	 * @return true if the stored password was updated.
	 */
	private boolean updateSharedPreferencesAccountPasswordIfMatchingWithSessionCredentials() {
		// Writes the session's password only for an identified session whose account name equals
		// the stored one. For example, stored "a" and session "a" gives a write and true, while
		// stored "b" gives false.
		boolean result = false;
		SharedPreferences settings = mAppContext.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);
		String prefsAccountName = settings.getString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, "");

		SessionCredentials credentials = mSession.copyCredentials();
		String accountName = credentials.getAccountName();
		String accountPassword = credentials.getAccountPassword();

		if (mSession.getType() == Session.Type.IDENTIFIED && (accountName.equals(prefsAccountName))) {
				settings.edit().putString(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, accountPassword).commit();
				result = true;
		}
		return result;
	}

	/**
	 * An IllegalStateException from the session clears the login token, after which every request
	 * path that needs a token is skipped until the next login.
	 */
	private void updateSessionLastTimestamp() {
		try {
			mSession.updateLastTimestamp();
		} catch (IllegalStateException ise) {
			mSession.clearLoginToken(); 
		}
	}

	/**
	 * Determines the message type of this client-request and performs
	 * appropriate action, such as sending appropriate broadcast or sending 
	 * data to clients.
	 * @param clientRequest
	 */
	private void processClientRequest(ClientRequest clientRequest) {
		// Every request is ignored without valid session credentials, and the ones that talk to
		// the server also need a login token. The label lets the EARLIER_MESSAGES paths leave the
		// outer switch and skip the shared BUBBLE_VIEW_UPDATE tail.
		if (clientRequest != null) {
			Logger.d(DEBUG, CLASSTAG, "ClientRequest/" + clientRequest.getRequestType());
			
			if (mSession.hasValidCredentials()) {
				requests:
				switch (clientRequest.getRequestType()) {
				// The list is rebuilt from the database and copied into an ArrayList, which
				// putParcelableArrayList requires.
				case BUBBLE_LISTING:
					refreshBubbleHolderListFromDatabase();
					
					ArrayList<BubbleHolder> bubbleHolderListForBundle = new ArrayList<BubbleHolder>(mBubbleHolderList);
					Bundle bundle = getBundleForBroadcast(Action.CODE_BUBBLE_LISTING_VALUE);
					bundle.putParcelableArrayList(KEY_BUBBLE_HOLDER_LIST, bubbleHolderListForBundle);
					broadcastMessage(bundle);
					break;
				// If the open bubble is no longer active, a pop notification for it is sent
				// instead of a listing, so the view can close it.
				case MESSAGE_LISTING:
					boolean isBubbleActive = setMessageHolderList();
					if (isBubbleActive) {
						ArrayList<MessageHolder> messageHolderListForBundle = new ArrayList<MessageHolder>(mMessageHolderList);
						bundle = getBundleForBroadcast(Action.Message.LISTING);
						bundle.putParcelable(KEY_BUBBLE_HOLDER, mCurrentBubble);
						bundle.putParcelableArrayList(KEY_MESSAGE_HOLDER_LIST, messageHolderListForBundle);
						broadcastMessage(bundle);
					} else {
						bundle = getBundleForBroadcast(Action.CODE_BUBBLE_POP_NOTIFICATION_VALUE);
						bundle.putInt(KEY_BUBBLE_ID, mCurrentBubble.getId());
						broadcastMessage(bundle);
					}
					break;
				case BUBBLE_VIEW_UPDATE:
					BubbleViewUpdateRequest bubbleViewUpdateRequest = ((BubbleViewUpdateRequest) clientRequest);
					BubbleHolder bubble = bubbleViewUpdateRequest.getBubbleHolder();
					bundle = getBundleForBroadcast(Action.CODE_BUBBLE_VIEW_UPDATE_VALUE);

					Logger.v(DEBUG, CLASSTAG, "BUBBLE_VIEW_UPDATE:" + bubbleViewUpdateRequest.getUpdateType());
					switch (bubbleViewUpdateRequest.getUpdateType()) {
					// Three outcomes. With earlier messages but no login token, nothing is
					// broadcast. With an earliest stored id above zero, the server is asked and
					// the reply is broadcast as BUBBLE_CONTENT_PACKAGE. Otherwise an empty list
					// and the reloaded holder are broadcast at once.
					case EARLIER_MESSAGES:
						// Try loading more messages from server:
						boolean hasEarlierMessages = false;
						
						if (mDatabase.hasBubbleEarlierMessages(bubble.getId())) {

							// Only update if online:
							if (!mSession.hasLoginToken()) {
								break requests;
							}
							int earliestMessageId = mDatabase.selectEarliestMessageIdForBubble(bubble.getId());
							Logger.d(DEBUG, CLASSTAG, "buildEarlierMessagesRequest with earliestMessageId: " + earliestMessageId);

							// An id of zero or less gives no anchor for the server query, so it is
							// treated as having no earlier messages.
							if (earliestMessageId > 0) {
								hasEarlierMessages = true;

								ClientMessage clientMessage = PackageHandler.buildEarlierMessagesRequest(mSession.getLoginId(),
										bubble.getId(), earliestMessageId);

								offerNextClientMessage(clientMessage);
							} else {
								hasEarlierMessages = false;
							}
						}
						
						if (!hasEarlierMessages) {

							// Update BubbleHolder:
							mCurrentBubble = mDatabase.selectSingleBubble(bubble.getId());

							ArrayList<MessageHolder> messageHolderListForBundle2 = new ArrayList<MessageHolder>();
							bundle.putParcelableArrayList(KEY_MESSAGE_HOLDER_LIST, messageHolderListForBundle2);
							bundle.putParcelable(KEY_BUBBLE_HOLDER, mCurrentBubble);
							bundle.putParcelable(KEY_BUBBLE_VIEW_UPDATE_TYPE, BubbleViewUpdateRequest.UpdateType.EARLIER_MESSAGES);
							broadcastMessage(bundle);
						} 
		    			break requests;
					// The follow flag from the request is stored before the shared tail reloads
					// the bubble, so the broadcast holder shows the new value.
					case FOLLOW_HAS_CHANGED:
						bundle.putParcelable(KEY_BUBBLE_VIEW_UPDATE_TYPE, BubbleViewUpdateRequest.UpdateType.FOLLOW_HAS_CHANGED);						
		    			mDatabase.updateBubbleFollowedStatus(bubble.getId(), bubble.isFollowed());
		    			break;
		    		case ACTIVITY_IS_RESUMING:
						bundle.putParcelable(KEY_BUBBLE_VIEW_UPDATE_TYPE, BubbleViewUpdateRequest.UpdateType.ACTIVITY_IS_RESUMING);											
						break;
		    		default:
						break;
					}

	    	    	// Let BubbleService ask for holder up-date:
	    			BubbleHolder bubbleFromDB = mDatabase.selectSingleBubble(bubble.getId()); 
	    			// Shared tail for FOLLOW_HAS_CHANGED, ACTIVITY_IS_RESUMING and unmatched
	    			// types: the bubble is reloaded from the database, made current, and broadcast
	    			// as the update.
	    			setCurrentBubble(bubbleFromDB);

					Logger.v(DEBUG, CLASSTAG, "BUBBLE_VIEW_UPDATE:hasEarlierMessages:" + bubbleFromDB.hasEarlierMessages());						
					bundle.putParcelable(KEY_BUBBLE_HOLDER, bubbleFromDB);
					broadcastMessage(bundle);
					break;
				// The creation message carries the current location from LocationService along
				// with the request.
				case BUBBLE_CREATION:
					if (mSession.hasLoginToken()) {
						BubbleCreationRequest bubbleCreation = ((BubbleCreationRequest)clientRequest);
						ClientMessage clientMessage = PackageHandler.buildBubbleCreation(mSession.getLoginId(), bubbleCreation, LocationService.getLocation());
						offerNextClientMessage(clientMessage);
					}
					break;
				// The message is published to mCurrentBubble, not to a bubble named in the
				// request, so it relies on a prior BUBBLE_VIEW_UPDATE having set the bubble.
				case MESSAGE_PUBLISHING:
					if (mSession.hasLoginToken()) {
						MessagePublishingRequest messagePublishingRequest = ((MessagePublishingRequest)clientRequest);
						ClientMessage clientMessage = PackageHandler.buildMessagePublishing(mSession.getLoginId(), mCurrentBubble.getId(), 
								messagePublishingRequest.getMessage(), LocationService.getLocation());
						offerNextClientMessage(clientMessage);
					}
					break;
				case FRIENDSHIP:
	        		if (mSession.hasLoginToken()) {
	        			FriendshipRequest friendshipRequest = ((FriendshipRequest) clientRequest);
						ClientMessage clientMessage = PackageHandler.buildFriendshipRequest(mSession.getLoginId(), friendshipRequest.getParticipationId());
	        			offerNextClientMessage(clientMessage);
	        		}
					break;
				case FRIEND_LOCATION_REQUEST:
	        		if (mSession.hasLoginToken()) {
	        			FriendLocationRequest friendLocationRequest = ((FriendLocationRequest) clientRequest);
						ClientMessage clientMessage = PackageHandler.buildFriendLocationRequest(mSession.getLoginId(), friendLocationRequest.getFriendshipId());
	        			offerNextClientMessage(clientMessage);
	        		}
					break;
				// Maps each modification to its protocol value. An unmatched modification leaves
				// clientMessage null, which offerNextClientMessage ignores.
				case FRIENDSHIP_MODIFICATION:
	        		if (mSession.hasLoginToken()) {
	        			FriendshipModificationRequest friendshipModRequest = ((FriendshipModificationRequest) clientRequest);
	        			ClientMessage clientMessage = null;
	        			Logger.d(DEBUG, CLASSTAG, "-- Id=" + friendshipModRequest.getFriendshipId() + "/mod=" + friendshipModRequest.getModification());
	        			switch (friendshipModRequest.getModification()) {
	        			case ACCEPT:
							clientMessage = PackageHandler.buildFriendshipModificationRequest(mSession.getLoginId(), 
									friendshipModRequest.getFriendshipId(), ClientMessage.FriendshipModificationRequest.Modification.ACCEPT);
	        				break;
	        			case CANCEL:
							clientMessage = PackageHandler.buildFriendshipModificationRequest(mSession.getLoginId(), 
									friendshipModRequest.getFriendshipId(), ClientMessage.FriendshipModificationRequest.Modification.CANCEL);
	        				break;
	        			case REFUSE:
							clientMessage = PackageHandler.buildFriendshipModificationRequest(mSession.getLoginId(), 
									friendshipModRequest.getFriendshipId(), ClientMessage.FriendshipModificationRequest.Modification.REFUSE);
	        				break;
	        			case REMOVE:
							clientMessage = PackageHandler.buildFriendshipModificationRequest(mSession.getLoginId(), 
									friendshipModRequest.getFriendshipId(), ClientMessage.FriendshipModificationRequest.Modification.REMOVE);
	        				break;
	        			default:
	        				break;
	        			}
	        			offerNextClientMessage(clientMessage);
	        		}
					break;
				// Display name, avatar id and location sharing are answered from the session cache
				// when present and requested from the server otherwise. The friend list always
				// goes to the server.
				case ACCOUNT_INFO:
					// Send display-name for holder to drawer:
					if (mSession.hasLoginToken()) {
						AccountInfoRequest accountInfoRequest = ((AccountInfoRequest) clientRequest);
						switch (accountInfoRequest.getInfo()) {
						case DISPLAY_NAME:
							if (mSession.hasCachedDisplayName()) {
								bundle = getBundleForBroadcast(Action.CODE_DISPLAY_NAME_NOTIFICATION);
								bundle.putString(KEY_SESSION_TYPE, mSession.getType().toString());
								bundle.putString(KEY_DISPLAY_NAME, mSession.getCachedDisplayName());
								broadcastMessage(bundle);							
							} else {
								ClientMessage clientMessage = PackageHandler.buildAccountInfoRequest(mSession.getLoginId(),
										ClientMessage.AccountInfoRequest.AccountInfo.DISPLAY_NAME);
								offerNextClientMessage(clientMessage);
							}
							break;
						case AVATAR_ID:
							Logger.v(DEBUG, CLASSTAG, "OWN_AVATAR_ID Cached:" + mSession.hasCachedAvatarId());
							
							if (mSession.hasCachedAvatarId()) {
								bundle = getBundleForBroadcast(Action.CODE_AVATAR_ID_NOTIFICATION);
								bundle.putInt(KEY_AVATAR_ID, mSession.getCachedAvatarId());
								broadcastMessage(bundle);							
							} else {
								ClientMessage clientMessage = PackageHandler.buildAccountInfoRequest(mSession.getLoginId(),
										ClientMessage.AccountInfoRequest.AccountInfo.AVATAR_ID);
								offerNextClientMessage(clientMessage);
							}
							break;
						case FRIEND_LIST:
							Logger.v(DEBUG, CLASSTAG, "ACCOUNT_INFO.FRIEND_LIST");

							ClientMessage clientMessage = 
									PackageHandler.buildAccountInfoRequest(mSession.getLoginId(),
											ClientMessage.AccountInfoRequest.AccountInfo.FRIEND_LIST);
							offerNextClientMessage(clientMessage);
							break;
						case LOCATION_SHARING_WITH_FRIENDS:
							if (mSession.hasCachedLocationSharing(LocationSharingModificationRequest.Group.FRIEND)) {
								bundle = getBundleForBroadcast(Action.CODE_LOCATION_SHARING_NOTIFICATION);
								bundle.putBoolean(KEY_LOCATION_SHARING_FRIEND, mSession.getCachedLocationSharing(LocationSharingModificationRequest.Group.FRIEND));
								broadcastMessage(bundle);
							} else {
								ClientMessage clientMessage2 = 
										PackageHandler.buildAccountInfoRequest(mSession.getLoginId(),
												ClientMessage.AccountInfoRequest.AccountInfo.LOCATION_SHARING_WITH_FRIENDS);
								offerNextClientMessage(clientMessage2);
							}
							break;
						default:
							break;
						}
					}
					break;
				// The cached avatar id is dropped so that the next AVATAR_ID request asks the
				// server; the same applies to AVATAR_MODIFICATION below.
				case AVATAR_UPLOAD:
					if (mSession.hasLoginToken()) {
						AvatarUploadRequest auRequest = (AvatarUploadRequest) clientRequest;
						byte[] avatarBytes = auRequest.getAvatarBytes();
						ClientMessage clientMessage = PackageHandler.buildAvatarUploadRequest(mSession.getLoginId(), avatarBytes);
						mSession.removeCachedAvatarId();
						offerNextClientMessage(clientMessage);
					}
					break;
				case AVATAR_MODIFICATION:
					if (mSession.hasLoginToken()) {
						AvatarModificationRequest amRequest = ((AvatarModificationRequest) clientRequest);
						int avatarId = amRequest.getAvatarId();
						ClientMessage clientMessage = PackageHandler.buildAvatarModificationRequest(mSession.getLoginId(), avatarId);
						mSession.removeCachedAvatarId();
						offerNextClientMessage(clientMessage);
					}
					break;
				// Only identified sessions may rename. The cache is cleared first, so the next
				// DISPLAY_NAME request waits for the server's answer.
				case DISPLAY_NAME_MODIFICATION:
					if (mSession.hasLoginToken() && (mSession.getType() != Session.Type.ANONYMOUS)) {
						if (mSession.getType() == Session.Type.IDENTIFIED) { 
							mSession.removeCachedDisplayName();
		
					        String requestedDisplayName = ((DisplayNameModificationRequest) clientRequest).getDisplayName();
							ClientMessage clientMessage = PackageHandler.buildDisplayNameModificationRequest(mSession.getLoginId(), 
									requestedDisplayName);
							offerNextClientMessage(clientMessage);
						}
					}
					break;
				case AVATAR_DOWNLOAD:
					if (mSession.hasLoginToken()) {
						AvatarDownloadRequest request = (AvatarDownloadRequest) clientRequest;
						int avatarId = request.getAvatarId();
						ClientMessage clientMessage = PackageHandler.buildAvatarDownloadRequest(mSession.getLoginId(), avatarId);
						offerNextClientMessage(clientMessage);
					}
					break;
				// The new password is sent only when the session has accepted it as pending. That
				// pending state is what clearSession and clearSessionLogin check to report a
				// failed change.
				case PASSWORD_MODIFICATION:
					if (mSession.hasLoginToken()) {
						PasswordModificationRequest passwordModRequest = ((PasswordModificationRequest) clientRequest);
						String oldPassword = passwordModRequest.getOldPassword();
						String newPassword = passwordModRequest.getNewPassword();
						try {
							mSession.setPendingNewPassword(passwordModRequest);
							if (mSession.hasPendingNewPassword()) {
								ClientMessage clientMessage = PackageHandler.buildPasswordModificationRequest(mSession.getLoginId(), 
										oldPassword, newPassword);
								offerNextClientMessage(clientMessage);
							}
						} catch (IllegalStateException ise) {
							Logger.w(true, CLASSTAG, ise);
						}
					}
					break;
				// Clears the cache for each group being changed, then sends all the changes in one
				// message; only identified sessions may do this.
				case LOCATION_SHARING_MODIFICATION:
					if (mSession.hasLoginToken() && (mSession.getType() != Session.Type.ANONYMOUS)) {
						if (mSession.getType() == Session.Type.IDENTIFIED) { 
							Map<Group, Boolean> locShareMods = ((LocationSharingModificationRequest) clientRequest).getModifications();

							for (Group group : locShareMods.keySet()) {
								mSession.removeCachedLocationSharing(group);
							}
		
							ClientMessage clientMessage = 
									PackageHandler.buildLocationSharingModificationRequest(mSession.getLoginId(), locShareMods);
							offerNextClientMessage(clientMessage);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * @param bundle: A pre-composed bundle.
	 */
	private void broadcastMessage(Bundle bundle) {
		// All content broadcasts share one action string and differ by the code in the bundle.
		// LocalBroadcastManager delivers them only inside this app's process.
		Intent intent = new Intent("com.solmelor.bubblechat.generic.intentFilter.action");
		intent.putExtra(KEY_BUNDLE, bundle);
		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
	}

	/**
	 * Persist update packages and send update messages/notifications.
	 * @param update: An update package.
	 */
	private void handleUpdatePackage(ServerMessage.UpdatePackage update) {
		// Notify user about pending friendships:
		if (mWaitingForPendingFriendships) {
			// If this is the first update after login and friendship requests are pending, one
			// generic notification is sent, using a placeholder FriendContact with zero and empty
			// fields. The flag is cleared either way.
			int pendingFriendships = update.getPendingFriendshipRequests();
			if (pendingFriendships > 0) {
				FriendContact friend = new FriendContact(0, null, "", 0);
				NotificationTracker.getInstance(mAppContext).sendNewFriendshipRequestNotification(friend);				
			}
			mWaitingForPendingFriendships = false;
		}
		
		Vector<MessageHolder> newestMessageHolders = new Vector<MessageHolder>();
		List<Integer> bubbleCreationIds = new ArrayList<Integer>();

		Logger.d(DEBUG, CLASSTAG, "UpdatePackage/Creations:" + update.getBubbleCreationNotificationCount() + "/Pops:" + update.getBubblePopNotificationCount());
		
		// The creation ids are collected in package order, so the notifications below follow
		// creation order after all inserts and pops are stored.
		for (ServerMessage.BubbleCreationNotification bubbleCreation: update.getBubbleCreationNotificationList()) {
			bubbleCreationIds.add(bubbleCreation.getBubbleId());
			mDatabase.insertBubble(bubbleCreation);
		}
		for (ServerMessage.BubblePopNotification bubblePop: update.getBubblePopNotificationList()) {
			mDatabase.deactivateBubble(bubblePop.getBubbleId());

			// Get rid of message notifications of that bubble:
			NotificationTracker.getInstance(mAppContext).cancelNewBubbleNotificationAndNewMessagesOfThatBubble(bubblePop.getBubbleId());
		}

		// Notify user about the just created bubbles, in order of creation:
		if (update.getBubbleCreationNotificationCount() > 0) {
			for (Integer creationId: bubbleCreationIds) {
				BubbleHolder bubbleHolder = mDatabase.selectSingleBubble(creationId);
				NotificationTracker.getInstance(mAppContext).sendNewBubbleNotification(bubbleHolder);
			}
		}

		// Update active-bubble list and send it to BubbleService:
		refreshBubbleHolderListFromDatabase();			

		ArrayList<BubbleHolder> bubbleHolderListForBundle = new ArrayList<BubbleHolder>(mBubbleHolderList);
		Bundle bundle = getBundleForBroadcast(Action.CODE_BUBBLE_LISTING_VALUE);
		bundle.putParcelableArrayList(KEY_BUBBLE_HOLDER_LIST, bubbleHolderListForBundle);
		broadcastMessage(bundle);

		for (ServerMessage.BubbleContentPackage content: update.getBubbleContentPackageList()) {
			// Each bubble's content is stored either way. Its new messages are collected for
			// notification unless the user is viewing that bubble in BubbleView or the bubble is
			// inactive.
			boolean isCurrentBubbleSameAsContent = (content.getBubbleId() == mCurrentBubble.getId());
			boolean isCurrentActivityBubbleView = (BubbleChatService.getCurrentActivity() == Action.CURRENT_ACTIVITY_BUBBLE_VIEW);
			
			boolean shouldSendNotificationForContent = !(isCurrentBubbleSameAsContent && isCurrentActivityBubbleView);
			if (shouldSendNotificationForContent && mDatabase.isBubbleActive(content.getBubbleId())) {
				newestMessageHolders.addAll(handleNewestBubbleContentPackage(content));
				Logger.v(DEBUG, CLASSTAG, "handleUpdatePackage:bubbleId:" + content.getBubbleId() + " has been added for notification.");
			} else {
				handleNewestBubbleContentPackage(content);
			}
		}
		
		// All collected messages go to NotificationTracker in one call.
		NotificationTracker.getInstance(mAppContext).sendNewMessageNotification(newestMessageHolders);
	}

	/**
	 * @param content: A bubble content package. The field must be filled.
	 * @return The inserted earlier messages by this package.
	 */
	private List<MessageHolder> handleEarlierBubbleContentPackage(BubbleProtocol.ServerMessage.BubbleContentPackage content) {
		// Only EARLIER packages are handled; any other type returns an empty list. The TreeSet
		// sorts deliveries by message id, so ids 7, 5, 6 are stored as 5, 6, 7, and deliveries
		// with equal ids collapse into one.
		List<MessageHolder> insertedMessageHolders = new Vector<MessageHolder>();

		if (content.getContentType() == BubbleProtocol.ServerMessage.BubbleContentPackage.ContentType.EARLIER) {
			boolean hasEarlierMessages = content.getBubbleHasEarlierMessages();
			
			Logger.i(DEBUG, CLASSTAG, "Old:BubbleContentPackage/id:" + content.getBubbleId() + 
					"/count:"+content.getMessageDeliveryCount()+"/hasEarlier:"+hasEarlierMessages);
				
			// Order deliveries by ID:				
			SortedSet<ComparableMessageDelivery> messageDeliverySet = 
					new TreeSet<ComparableMessageDelivery>(ComparableMessageDelivery.Comparators.ID);
			
			for (BubbleProtocol.ServerMessage.MessageDelivery delivery: content.getMessageDeliveryList()) {
				if (delivery != null)
					messageDeliverySet.add(ComparableMessageDelivery.wrap(delivery));
			}
			
			// The earliest id is read before inserting. Once older messages exist, the message
			// that was earliest may need a display-name-change note, which is checked after the
			// loop.
			int currentEarliestMessageId = mDatabase.selectEarliestMessageIdForBubble(content.getBubbleId());
			
			// Beginning with oldest to newest, insert messages:
			for (ComparableMessageDelivery delivery: messageDeliverySet) {
				// In each pair, second is the name-change note and first is the message, so the
				// note is added to the result ahead of the message it explains.
				Pair<MessageHolder, MessageHolder> messagePair = handleMessageDelivery(delivery.get(), false);
				if (messagePair.second != null)
					insertedMessageHolders.add(messagePair.second);
				if (messagePair.first != null)
					insertedMessageHolders.add(messagePair.first);
			}

			MessageHolder messageHolder = mDatabase.selectSingleMessage(currentEarliestMessageId);
			if (mDatabase.hasParticipantAlreadyPublished(messageHolder)) {
				MessageHolder displayNameModification = getMessageHolderForDisplayNameModification(messageHolder);
				if (displayNameModification != null) {
					mDatabase.insertMessage(displayNameModification);
					insertedMessageHolders.add(displayNameModification);
				}
			}
			
			// Stores the server's earlier-messages flag. For the open bubble it reloads the
			// holder, merges the inserted holders that are not yet listed, and re-sorts by valid
			// id, otherwise by time.
			mDatabase.updateBubbleHasEarlierMessagesStatus(content.getBubbleId(), content.getBubbleHasEarlierMessages());
			if (mCurrentBubble.getId() == content.getBubbleId()) {
				mCurrentBubble = mDatabase.selectSingleBubble(content.getBubbleId());
				// handleMessageDelivery has already listed the messages of the current bubble
				for (MessageHolder inserted: insertedMessageHolders) {
					if (!mMessageHolderList.contains(inserted))
						mMessageHolderList.add(inserted);
				}
				Collections.sort(mMessageHolderList, MessageHolder.Comparators.VALID_ID_ELSE_TIME);
			}
		}

		return insertedMessageHolders;
	}

	/**
	 * Persists the newest messages of a bubble.
	 * @param content: A bubble content package
	 * @return The inserted messages of a followed bubble, for notification.
	 */
	private List<MessageHolder> handleNewestBubbleContentPackage(BubbleProtocol.ServerMessage.BubbleContentPackage content) {
		// Only NEWEST packages are handled. When the server reports older messages beyond the
		// package, the bubble's stored messages are deleted first, so the local history starts at
		// the package and has no gap in it.
		List<MessageHolder> insertedMessageHolders = new Vector<MessageHolder>();

		if (content.getContentType() == BubbleProtocol.ServerMessage.BubbleContentPackage.ContentType.NEWEST) {
			boolean hasEarlierMessages = content.getBubbleHasEarlierMessages();
			
			Logger.i(DEBUG, CLASSTAG, "New:BubbleContentPackage/id:" + content.getBubbleId() + 
					"/count:"+content.getMessageDeliveryCount()+"/hasEarlier:"+hasEarlierMessages);
				
				// Start from scratch to eliminate continuity gaps inside the package:

				if (hasEarlierMessages) {
					// Clear package and set bubble holder to signal on drawer that there are earlier messages to be searched on server:
					mDatabase.deleteMessagesForBubble(content.getBubbleId());
					mDatabase.updateBubbleHasEarlierMessagesStatus(content.getBubbleId(), hasEarlierMessages);
				}

				// Only messages of a followed bubble are returned for notification; every delivery
				// is still stored by handleMessageDelivery.
				boolean isBubbleFollowed = mDatabase.isBubbleFollowed(content.getBubbleId());

				// Beginning with oldest to newest, insert messages:
				for (BubbleProtocol.ServerMessage.MessageDelivery delivery: content.getMessageDeliveryList()) {
					Logger.v(DEBUG, CLASSTAG, "----messageId:" + delivery.getMessageId());
					
					Pair<MessageHolder, MessageHolder> messagePair = handleMessageDelivery(delivery, false);

					if ((messagePair.first != null) && isBubbleFollowed) {
						insertedMessageHolders.add(messagePair.first);
						Logger.v(DEBUG, CLASSTAG, "currentMessage:" + delivery.getMessageId() + " has been added for notification.");
					} 
				}
					// When the user is viewing this bubble, a MESSAGE_LISTING request is queued so
					// that the view is rebuilt from the database after the deletions and inserts.
					if ((content.getBubbleId() == mCurrentBubble.getId()) 
							&& (BubbleChatService.getCurrentActivity() == Action.CURRENT_ACTIVITY_BUBBLE_VIEW)) {

						offerClientRequest(ClientRequest.newMessageListing());
					} 
			}

		return insertedMessageHolders;
	}

	/**
	 * Persists incoming messages and notifies user about the last received message.
	 * @param messageDelivery: A message delivery
	 * @param isSingular: To determine whether the delivered message should be sent back to the BubbleService.
	 * @return The message holder read from the database and the display-name modification holder, if any.
	 */
	private Pair<MessageHolder, MessageHolder> handleMessageDelivery(BubbleProtocol.ServerMessage.MessageDelivery messageDelivery, boolean isSingular) {
		// Builds a holder, stores it and any name-change note unless the id is already stored,
		// then reads the message back. The read-back message goes to the list when it belongs to
		// the open bubble, and is broadcast and notified only when isSingular is true.
		Logger.v(DEBUG, CLASSTAG, "handleMessageDelivery/MessageId:" + messageDelivery.getMessageId() + "/DisplayName: " + messageDelivery.getSenderDisplayName());
		
		// Create MessageHolder:
		MessageHolder messageHolder = getMessageHolderFromMessageDelivery(messageDelivery);
		// A delivery for a bubble the database doesn't know yields (null, null), and callers skip
		// both halves.
		if (messageHolder == null) return Pair.create(null, null); 

		// Check duplication and change subtitle accordingly.
		MessageHolder displayNameModification = null;
		// A duplicate id is not stored again, and no name-change note is made for it, but it is
		// still read back below.
		if (!mDatabase.isMessageAlreadyInserted(messageHolder.getId())) {
			// Bubble Man has just sent a message saying that this participant change display name:
			boolean hasAlreadyPublishedInBubble = mDatabase.hasParticipantAlreadyPublished(messageHolder);
			if (hasAlreadyPublishedInBubble) {
				displayNameModification = getMessageHolderForDisplayNameModification(messageHolder);
			}

			if (displayNameModification != null) {
				mDatabase.insertMessage(displayNameModification);
			}
			mDatabase.insertMessage(messageHolder);
		} 

		// Make message holder to have correct display name;
		MessageHolder message = mDatabase.selectSingleMessage(messageHolder.getId());
		// shouldMessageBeAddedToList keeps the list free of duplicate ids; the note goes in just
		// before its message.
		if ((message != null) && shouldMessageBeAddedToList(message)) {
			if (displayNameModification != null) {
				mMessageHolderList.add(displayNameModification);

				if (isSingular){
					Bundle dBundle = getBundleForBroadcast(Action.Message.DELIVERY);
					dBundle.putParcelable(KEY_MESSAGE_HOLDER, displayNameModification);
					broadcastMessage(dBundle);
				}
			}
			
			mMessageHolderList.add(message);
			
			if (isSingular){
				Bundle dBundle = getBundleForBroadcast(Action.Message.DELIVERY);
				dBundle.putParcelable(KEY_MESSAGE_HOLDER, message);
				broadcastMessage(dBundle);
			}
		}
		

		// Notify user about new message:
		if (isSingular) {
			// Notifies only for followed bubbles, and skips it when the user is in BubbleView on
			// this same bubble.
			if ((message != null) && mDatabase.isBubbleFollowed(message.getBubbleId())) {
				// If the user is already seeing this message in BubbleView, just do not send the notification:
				// First confirm if the current message is in the current bubble:
				boolean isMessageInCurrentBubble = (message.getBubbleId() == mCurrentBubble.getId());

				// Then check if the user is actually viewing it:
				boolean isCurrentActivityBubbleView = (BubbleChatService.getCurrentActivity() == Action.CURRENT_ACTIVITY_BUBBLE_VIEW);

				if (!isCurrentActivityBubbleView || !isMessageInCurrentBubble) {
					NotificationTracker.getInstance(mAppContext).sendNewMessageNotification(message);
				}
			}
		}
		return Pair.create(message, displayNameModification);
	}

	/**
	 * Update given status to client.
	 */
	private void handleClientVersionStatus(ServerMessage.ClientVersionStatus.Status status) {
		// UPDATE_AVAILABLE only informs the UI. OUTDATED and UNKNOWN set the last intent to
		// LOGIN_ATTEMPT, so later connection errors lead to a disconnect rather than a reconnect
		// in processConnectionError, and then request the disconnect and tell the UI an update is
		// required.
		Logger.i(DEBUG, CLASSTAG, "ClientVersionStatus: " + status.name());
		
		switch (status) {
		case UPDATE_AVAILABLE:
			Bundle b = getBundleForBroadcast(Action.ClientStatus.AVAILABLE);
			broadcastMessage(b);
			break;
		case OUTDATED:
		case UNKNOWN:
	        // Wait a bit to assure the sever issues a disconnection:
	        try { Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();					
			}

	        // Try to clear the service status so that the user can just log out
	        // and still be able to log-in: 
    		Intent intent = new Intent();
	        intent.setAction(BubbleChatService.LOGIN_ATTEMPT);
	        BubbleChatService.getService().setLastIntent(intent);
	        offerNextConnectionRequest(Request.DISCONNECT_FROM_SERVER);

			Bundle b2 = getBundleForBroadcast(Action.ClientStatus.REQUIRED);
			broadcastMessage(b2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * @param messageDelivery: A message delivery
	 * @return a MessageHolder built from the delivery or null if generation of a valid MessageHolder wasn't possible.
	 */
	private MessageHolder getMessageHolderFromMessageDelivery(BubbleProtocol.ServerMessage.MessageDelivery messageDelivery) {
		// Returns null for a null delivery or when the database returns the invalid holder for its
		// bubble. Otherwise the holder takes the bubble's display name from the database and
		// everything else from the delivery.
		MessageHolder messageHolder = null;
		
		if (messageDelivery != null) {
			BubbleHolder bubbleHolder = mDatabase.selectSingleBubble(messageDelivery.getBubbleId());
			if ((bubbleHolder != null) && (bubbleHolder.getId() == BubbleHolder.INVALID_ID)) {
				Logger.w(DEBUG, CLASSTAG, "Couldn't generate MessageHolder from MessageDelivery.");
			} else {
				messageHolder = 
					new MessageHolder(messageDelivery.getBubbleId(), messageDelivery.getParticipationId(),
						messageDelivery.getAvatarId(), messageDelivery.getMessageId(), 
						bubbleHolder.getDisplayName(), messageDelivery.getSenderDisplayName(), 
						messageDelivery.getMessageBody(), messageDelivery.getTimestamp(),
						0, messageDelivery.getSenderAnonymity());
					
			}
		}
		
		return messageHolder;
	}

	/**
	 * @param messageHolder: A message holder
	 * @return a MessageHolder capable of providing info to indicate that a display-name
	 * modification has been done to a participant.
	 */
	private MessageHolder getMessageHolderForDisplayNameModification(MessageHolder messageHolder) {
		// Builds a Bubbleman note when the sender used a different name earlier in the bubble. For
		// example, an earlier name X and a current name Y give a note formatted with (X, Y) and
		// the message's timestamp. An empty or identical earlier name gives null.
		MessageHolder displayNameModification = null;
		String nextEarlierDifferentName = mDatabase.selectNextEarlierDisplayName(messageHolder);
		// If there are no earlier names different than this one, then this is the participant 
		// assuming this name for the first time...therefore, no subtitle bent is necessary.
		if (!nextEarlierDifferentName.isEmpty() &&
				!nextEarlierDifferentName.equals(messageHolder.getSenderDisplayName())) {
			
			String displayNameModificationdMessage = 
					mAppContext.getResources().getString(R.string.bubbleman_display_name_modification, 
				nextEarlierDifferentName, messageHolder.getSenderDisplayName());
			
			displayNameModification = 
					new MessageHolder(messageHolder.getBubbleId(), DatabaseHandler.BUBBLEMAN_PARTICIPATION_ID, 
							DatabaseHandler.BUBBLEMAN_AVATAR_ID, DatabaseHandler.BUBBLEMAN_MESSAGE_ID, 
							messageHolder.getBubbleDisplayName(), DatabaseHandler.BUBBLEMAN_DISPLAY_NAME, 
							displayNameModificationdMessage, messageHolder.getTimestamp(), 0, DatabaseHandler.BUBBLEMAN_ANONYMITY);
		}
		
		return displayNameModification; 
	}

	/**
	 * @param broadcastCode: A broadcast code
	 * @return a new Bundle with broadcast code put as parameter.
	 */
	private Bundle getBundleForBroadcast(int broadcastCode) {
		// Every content broadcast starts from this bundle, so the code is always present for
		// receivers.
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_BROADCAST_CODE, broadcastCode);
		return bundle;
	}

	/**
	 * Synchronized on this instance, the same monitor as the public accessors. The old list is
	 * emptied before the field is pointed at the database's list.
	 */
	private synchronized void refreshBubbleHolderListFromDatabase() {
		mBubbleHolderList.clear();
		mBubbleHolderList = mDatabase.selectActiveBubbles();
	}

	/**
	 * Returns false and leaves the list untouched when the open bubble is inactive. Otherwise the
	 * list is replaced with the bubble's stored messages, sorted by valid id and otherwise by
	 * time.
	 */
	private synchronized boolean setMessageHolderList() {
		boolean result = false;
		if (mDatabase.isBubbleActive(mCurrentBubble.getId())) {
			mMessageHolderList.clear();
			mMessageHolderList.addAll(mDatabase.selectMessagesForBubble(mCurrentBubble.getId()));

			Collections.sort(mMessageHolderList, MessageHolder.Comparators.VALID_ID_ELSE_TIME);
			Logger.i(DEBUG, CLASSTAG, "Got Messages for Bubble/id:" + mCurrentBubble.getId() + "/#Messages: " + mMessageHolderList.size());
			result = true;
		} 
		return result;
	}

	/**
	 * Synchronized so the swap uses the same monitor as the other list and session accessors.
	 */
	private synchronized void setCurrentBubble(BubbleHolder newBubble) {
		mCurrentBubble = newBubble;
	}
	
	/**
	 * True only when the message belongs to the open bubble and no listed message has the same id.
	 * For example, id 12 with 12 already listed gives false; the labelled break leaves the block
	 * at the first match.
	 */
	private boolean shouldMessageBeAddedToList(MessageHolder selectedMessage) {
		boolean result = false;
		
		if (selectedMessage != null) {
			boolean isMessageInBubbleBeingViewed = false;
			
			o:
			if (mCurrentBubble.getId() == selectedMessage.getBubbleId()) {
				isMessageInBubbleBeingViewed = true;
				boolean isMessageAlreadyInList = false;
				
				for (MessageHolder message: mMessageHolderList) {
					if (selectedMessage.getId() == message.getId()) {
						isMessageAlreadyInList = true;
						break o;
					}
				}
				
				if (isMessageInBubbleBeingViewed && !isMessageAlreadyInList) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Used by callers that reach the concrete class through getTemporary. It may return null
	 * before any session, or a closed handler after clearSession.
	 */
	public synchronized DatabaseHandler getDatabase() {
		return mDatabase;
	}

	/**
	 * Returns the one Session object, which setNewSession and clearSession modify in place rather
	 * than replace.
	 */
	public synchronized Session getSession() {
		return mSession;
	}

	/**
	 * Null or invalid credentials return false and leave the session and database unchanged.
	 * Otherwise the session takes the new parameters and a database for that account and port is
	 * opened.
	 */
	public synchronized boolean setNewSession(Session.Type type,
			SessionCredentials credentials) {
		boolean result = false;
		if ((credentials != null) && credentials.isValid()) {
			SessionParameters parameters = new SessionParameters(type, credentials);
			mSession.setNewSession(parameters);
			
			instantiateDatabase(mSession);
			result = true;
		}
		
		return result;
	}

	/**
	 * A pending password change is reported as failed before the session is cleared, since
	 * clearing it removes the pending state. The database is closed but its reference is kept.
	 */
	public synchronized void clearSession() {
		if (mSession.copyLoginToken().hasPendingNewPassword()) {
			Bundle bundle = getBundleForBroadcast(Action.CODE_PASSWORD_CHANGE_RESPONSE);
			bundle.putBoolean(KEY_SUCCESS, false);
			broadcastMessage(bundle);
		}
		mSession.clearSession();

		if (mDatabase != null) {
			mDatabase.closeDatabase();
		}
	}

	/**
	 * Drops only the login token and keeps the credentials and database, reporting a pending
	 * password change as failed the same way clearSession does.
	 */
	public synchronized void clearSessionLogin() {
		if (mSession.copyLoginToken().hasPendingNewPassword()) { 
			Bundle bundle = getBundleForBroadcast(Action.CODE_PASSWORD_CHANGE_RESPONSE);
			bundle.putBoolean(KEY_SUCCESS, false);
			broadcastMessage(bundle);
		}
		mSession.clearLoginToken();
	}

	/**
	 * Reflects changes in session by broadcasting message with this new value.
	 */
	@Override
	public void onSessionStatusChanged(Session.Status status){
		// The reported status must equal the session's current status, or an
		// IllegalArgumentException is thrown. LOGGED_OUT also resets AvatarManager's requested
		// avatar ids, so avatars can be fetched again after the next login.
		if (mSession.getStatus() != status)
			throw new IllegalArgumentException("Invalid Session Status. Expected:"+mSession.getStatus()+"; Received:"+status);
		
		sendSessionStatusBroadcast(mAppContext, status);
		
		switch (status) {
		case LOGGED_OUT:
			AvatarManager.getInstance(mAppContext).clearRequestedAvatarIds();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the session-info action, not the shared content action, so only
	 * SessionInfoBroadcastReceiver instances receive it.
	 */
	private static void sendSessionStatusBroadcast(Context context, Session.Status status) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_SESSION_STATUS, status);

		Intent intent = new Intent(SessionInfoBroadcastReceiver.SESSION_INFO_INTENT_FILTER_ACTION);
		intent.putExtra(KEY_BUNDLE, bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Sent on the connection-status action with the status under KEY_CONNECTION_STATUS, separate
	 * from the content broadcasts.
	 */
	private static void sendConnectionStatusBroadcast(Context context, Connection.Status status) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_CONNECTION_STATUS, status);

		Intent intent = new Intent(ConnectionStatusBroadcastReceiver.CONNECTION_STATUS_INTENT_FILTER_ACTION);
		intent.putExtra(KEY_BUNDLE, bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Synchronized read of the error last shown to the user.
	 */
	public synchronized Error getLastErrorSentToUser() {
		return mLastErrorSentToUser;
	}

	/**
	 * Lets other code reset the dedupe; setting NO_ERROR, for example, makes the next unavailable
	 * error broadcast again.
	 */
	public synchronized void setLastErrorSentToUser(Error error) {
		this.mLastErrorSentToUser = error;
	}
}
