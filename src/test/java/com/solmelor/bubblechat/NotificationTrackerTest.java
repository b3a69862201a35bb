/*
 * Checks what NotificationTracker posts for new bubbles, new messages and friendship requests by
 * reading each notification back from Robolectric's NotificationManager shadow under its id. The
 * first test runs the whole app against a ChatServer, logged in through AppHost, while an
 * OtherUser client creates bubbles over its own socket; the others call the tracker directly. The
 * tracker is one shared instance, so setUp resets its switches, the current activity and
 * everything tracked before each test. dismiss imitates a swipe by cancelling the notification and
 * then delivering its delete intent, which is how the tracker is told to forget.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.FriendListActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.connection.SSLContextManager;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.FriendContact;
import com.solmelor.bubblechat.content.MessageHolder;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionCredentials;
import com.solmelor.bubblechat.request.BubbleCreationRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTrackerTest {

	/**
	 * The Robolectric application; the managers the helpers read come from its getSystemService.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * getInstance hands back the shared tracker, so state from an earlier test survives here
	 * unless setUp clears it.
	 */
	private final NotificationTracker mTracker = NotificationTracker.getInstance(mApp);
	/**
	 * Only the end-to-end test starts a server; it stays null otherwise, hence the check in
	 * tearDown.
	 */
	private ChatServer mServer;

	@Before
	public void setUp() {
		// The tracker is a singleton: start each test from nothing tracked
		BubbleChatService.setCurrentActivity(0);
		// The switches every test expects at the start: notifications shown, with sound and
		// vibration, private bubbles included; newBubbleRules flips all three.
		NotificationTracker.setShowNotifications(true);
		NotificationTracker.setQuietNotifications(false);
		NotificationTracker.setNotifyPrivateBubbles(true);
		// Cancelling here also empties what the tracker counts, so a test's first send starts at
		// one.
		mTracker.cancelAllNewBubbleNotifications();
		mTracker.cancelAllNewMessageNotifications();
		mTracker.cancelNewFriendshipRequest();
	}

	@After
	public void tearDown() {
		// Closed after each test so the next one can start a server on the same port.
		if (mServer != null) {
			mServer.close();
		}
	}

	@Test
	public void newBubblesOfAnotherUserAreNotifiedOffTheBubbleListUntilDismissed() throws Exception {
		// Both the app and OtherUser connect to this server.
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
		// Skips the introductory tour so the anonymous login button clicked below can be reached.
		mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		// Given the current time so it is a fresh fix; the same Location is passed to OtherUser,
		// so its bubbles are created where the app is.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AppHost host = new AppHost();
		host.launch();
		host.settle(500, 10000);
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		// assertTrue fails the test if the bubble list has not come up within the limit.
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));

		// Logs in while being constructed, so the server knows it before its first bubble.
		OtherUser other = new OtherUser(here);
		other.createBubble("Picnic", here);
		// The bubble reaches the database while the bubble list is on screen, yet the next line
		// expects no notification for it.
		assertTrue(host.runUntil(() -> ContentManager.getTemporary(mApp).getDatabase().selectActiveBubbles().size() == 1, 20000));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE));

		// Uses the activity's own options menu, so the app leaves the bubble list the way a user
		// would and new bubbles become notifiable.
		Menu menu = new RoboMenu(host.current());
		host.current().onCreateOptionsMenu(menu);
		host.current().onOptionsItemSelected(menu.findItem(R.id.menu_action_bar_friend_list));
		assertTrue(host.runUntil(() -> host.current() instanceof FriendListActivity, 5000));
		other.createBubble("Concert", here);
		// With one bubble tracked the text reads as "<name> is open: join in!".
		assertTrue(host.runUntil(() -> isNotified("Concert is open: join in!"), 20000));
		// Swiped away: the next one is alone again
		dismiss(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE);
		other.createBubble("Market", here);
		assertTrue(host.runUntil(() -> isNotified("Market is open: join in!"), 20000));

		// Back on the bubble list, they are gone
		host.current().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 5000));
		// Returning to the bubble list is expected to cancel the new-bubble notification.
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE));
	}

	@Test
	public void newBubbleRules() {
		// With private bubbles off, the first private bubble is neither posted nor, as the count
		// below shows, tracked.
		NotificationTracker.setNotifyPrivateBubbles(false);
		mTracker.sendNewBubbleNotification(bubble(1, "Secret", true));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE));
		// Differs from bubble(2, "Gone", false) only in the third flag, which bubble() sets true;
		// with it false nothing is posted.
		mTracker.sendNewBubbleNotification(new BubbleHolder(2, "Gone", false, false, false, false, false, false));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE));
		NotificationTracker.setNotifyPrivateBubbles(true);
		mTracker.sendNewBubbleNotification(bubble(1, "Secret", true));
		// One bubble gives the title "New bubble" and full defaults (sound, vibration and lights).
		assertEquals("New bubble", shadowOf(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE)).getContentTitle());
		assertEquals(Notification.DEFAULT_ALL, notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE).defaults);
		// Not on the bubble list, which shows them
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_BUBBLE_LIST);
		// Sent while the bubble list is current; the count below shows it is not tracked either.
		mTracker.sendNewBubbleNotification(bubble(3, "Park", false));
		// Back to no particular screen for the rest of the test.
		BubbleChatService.setCurrentActivity(0);
		// Switched off: none shown, but they are still tracked
		NotificationTracker.setShowNotifications(false);
		// Beach is tracked although nothing is shown.
		mTracker.sendNewBubbleNotification(bubble(4, "Beach", false));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE));
		NotificationTracker.setShowNotifications(true);
		// Quiet hours: lights only
		NotificationTracker.setQuietNotifications(true);
		mTracker.sendNewBubbleNotification(bubble(5, "Pier", false));
		Notification quiet = notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE);
		// Tracked now: 1 (Secret, second send), 4 (Beach) and 5 (Pier); 2 and 3 were never
		// tracked, the first Secret neither, so three.
		assertEquals("3 new bubbles", shadowOf(quiet).getContentTitle());
		// Quiet keeps only the lights default and sets sound and vibration explicitly to empty and
		// a single zero.
		assertEquals(Notification.DEFAULT_LIGHTS, quiet.defaults);
		assertEquals(Uri.EMPTY, quiet.sound);
		assertArrayEquals(new long[] { 0 }, quiet.vibrate);
		// A popped bubble leaves silently
		mTracker.cancelNewBubbleNotificationAndNewMessagesOfThatBubble(5);
		assertEquals("2 new bubbles", shadowOf(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE)).getContentTitle());
		assertEquals(0, notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE).defaults);
	}

	@Test
	public void newMessageRules() {
		// Bubbles 1 to 6 with message ids 11 to 16; message() names each bubble "B" followed by
		// its id.
		for (int bubbleId = 1; bubbleId <= 6; bubbleId++) {
			mTracker.sendNewMessageNotification(message(bubbleId, 10 + bubbleId));
		}
		// Five bubbles at most, the newest first
		Notification five = notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE);
		// Six bubbles are tracked but only five lines fit, shown as "5+"; newest first, that is B6
		// down to B2.
		assertEquals("5+", shadowOf(five).getContentInfo());
		assertEquals(5, shadowOf(five).getTextLines().size());
		assertEquals("New message in B6", shadowOf(five).getTextLines().get(0).toString());
		// A later message of a tracked bubble updates it silently
		mTracker.sendNewMessageNotification(message(4, 30));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE).tickerText);
		assertEquals(0, notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE).defaults);
		// Dismissed by the user: forgotten
		dismiss(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE);
		// Only bubble 2 is tracked after the dismissal, so the count is "1" and the notification
		// alerts again with full defaults.
		mTracker.sendNewMessageNotification(message(2, 40));
		assertEquals("1", shadowOf(notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE)).getContentInfo());
		assertEquals(Notification.DEFAULT_ALL, notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE).defaults);
		// Cancelling the last tracked bubble removes the notification entirely.
		mTracker.cancelNewMessageNotification(bubble(2, "B2", false));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE));
		// Messages of several bubbles at once, nothing tracked yet: still the newest first
		mTracker.sendNewMessageNotification(Arrays.asList(message(7, 50), message(8, 60)));
		assertEquals("New message in B8", shadowOf(notification(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE)).getTextLines().get(0).toString());
	}

	@Test
	public void friendshipRequestRules() {
		// The first request alerts with full defaults.
		mTracker.sendNewFriendshipRequestNotification(friend(1));
		assertEquals(Notification.DEFAULT_ALL, notification(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE).defaults);
		// A second one while the first is still shown updates without alerting.
		mTracker.sendNewFriendshipRequestNotification(friend(2));
		assertEquals(0, notification(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE).defaults);
		// Dismissed by the user: the next one alerts again
		dismiss(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE);
		// After the dismissal the tracker counts from zero again, so this one alerts.
		mTracker.sendNewFriendshipRequestNotification(friend(3));
		assertEquals(Notification.DEFAULT_ALL, notification(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE).defaults);
		mTracker.cancelNewFriendshipRequest();
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE));
		// Not on the friend list, which shows them
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_FRIEND_LIST);
		// On the friend list nothing is posted.
		mTracker.sendNewFriendshipRequestNotification(friend(4));
		assertNull(notification(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE));
	}

	/** Whether a new bubble notification shows this text; with more than one bubble, it names only the latest. */
	private boolean isNotified(String newBubbleText) {
		// The null check comes first because the notification is read again for its text.
		return notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE) != null && newBubbleText.equals(shadowOf(notification(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE)).getContentText().toString());
	}

	private Notification notification(int id) {
		// Latest notification posted under this id, null when none; every assertNull above relies
		// on that.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** What the system does when the user swipes a notification away. */
	private void dismiss(int id) {
		// Read before cancelling, since after a cancel the id reads back as null, as the cancel
		// assertions in the tests expect.
		Notification notification = notification(id);
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
		// getSavedIntent gives the Intent wrapped by the deleteIntent; broadcasting it delivers
		// what the system sends on a swipe.
		mApp.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
		// Runs the queued receiver on the main looper, so the tracker has forgotten before the
		// caller's next send.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BubbleHolder bubble(int id, String name, boolean isPrivate) {
		// The third flag is true, the one without which newBubbleRules sees nothing posted; the
		// other flags stay false.
		return new BubbleHolder(id, name, true, isPrivate, false, false, false, false);
	}

	private static MessageHolder message(int bubbleId, int messageId) {
		// The bubble name "B" plus the id is what the message lines show, as in "New message in
		// B6".
		return new MessageHolder(bubbleId, 1, -1, messageId, "B" + bubbleId, "Someone", "Hi", 0L, 0, true);
	}

	private static FriendContact friend(int friendshipId) {
		// An inbound friendship with the given id.
		return FriendContact.newFromFriend(BubbleProtocol.Friend.newBuilder().setFriendshipId(friendshipId)
				.setFriendshipStatus(BubbleProtocol.Friend.FriendshipStatus.INBOUND).build());
	}

	/**
	 * Another user of the server, for what only another user does (ScreenActionReceiverTest uses it
	 * too): logs in anonymously over a socket of the app's own SSLContextManager and creates public
	 * bubbles, framed by PackageHandler.
	 */
	static final class OtherUser {
		/**
		 * One connection kept for the object's lifetime: logged in once, then reused by each
		 * createBubble.
		 */
		private final SSLSocket mSocket;
		/**
		 * Taken from the server's login confirmation and sent with every later request.
		 */
		private final int mLoginId;

		OtherUser(Location location) throws IOException {
			// Built by the app's own SSLContextManager, so it handshakes the way the app's
			// connections do.
			mSocket = SSLContextManager.getInstance(RuntimeEnvironment.getApplication()).initializeNewSSLSocket();
			// Connects with a 10000 ms timeout to the host and port the app uses.
			mSocket.connect(new InetSocketAddress(Connection.HOST_NAME, Connection.SERVER_MAIN_PORT), 10000);
			// Its own installation id makes it a second anonymous login beside the app.
			mSocket.getOutputStream().write(PackageHandler.serializeMessageWithHeader(PackageHandler.buildLoginRequest(
					Session.Type.ANONYMOUS, new SessionCredentials("other-installation", Connection.HOST_NAME,
							Connection.SERVER_MAIN_PORT), "1.0", location)));
			DataInputStream in = new DataInputStream(mSocket.getInputStream());
			// readInt reads the 4-byte big-endian length PackageHandler writes in front of each
			// message, then readFully reads exactly that many bytes.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			// Only the first frame is read and taken to be the login confirmation.
			mLoginId = BubbleProtocol.ServerMessage.parseFrom(frame).getLoginConfirmation().getLoginId();
		}

		void createBubble(String name, Location location) throws IOException {
			// A public bubble with range 1000 and first message "Hello"; no reply is read.
			mSocket.getOutputStream().write(PackageHandler.serializeMessageWithHeader(PackageHandler.buildBubbleCreation(
					mLoginId, BubbleCreationRequest.newPublicBubbleRequest(name, 1000, "Hello"), location)));
		}
	}
}
