/*
 * Drives the app as Alice against a ChatServer opened fresh for the test, with Bob as a second
 * client built by OtherUser, and checks how friend requests made from Bob's message are answered.
 * Each request goes through the message row's popup menu, and each denial shows as a toast. Bob's
 * side waits on his inbox for the request notification, or answers with a modification that also
 * waits until the server has handled it. The steps must run in this order, because each denial
 * depends on the friendship state left by the step before.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage.FriendshipModificationRequest.Modification;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageType;
import com.solmelor.bubblechat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

/** A friend request from a message's popup menu, and the server's denials shown as toasts. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipRequestTest {

	/**
	 * Opened in startServer and closed in stopServer, so each test gets its own server on the main
	 * port.
	 */
	private ChatServer mServer;
	private final AppHost mHost = new AppHost();

	@Before
	public void startServer() throws Exception {
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	@Test
	public void requestFromAMessageReachesItsSenderAndDenialsAreShown() throws Exception {
		// Alice must be signed up at the shared test location before Bob posts, so that his public
		// bubble, with range 1000 around that same point, can appear in her list.
		OtherUser.signUpInApp(mHost, "Alice");
		OtherUser bob = new OtherUser("Bob");
		bob.postBubble(mHost);
		assertTrue(mHost.runUntil(() -> mHost.screen().contains("Bob's bubble"), 10000));
		// Opens Bob's bubble by clicking its row. The wait below needs both the new screen and
		// Bob's first message, because that message's row is the one the requests are made from.
		ListView bubbles = (ListView) mHost.current().findViewById(android.R.id.list);
		View bubble = OtherUser.row(bubbles, "Bob's bubble");
		bubbles.performItemClick(bubble, bubbles.getPositionForView(bubble), 0);
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof BubbleViewActivity && mHost.screen().contains("Hello from Bob"), 10000));

		// The first request is not denied, so Bob gets a notification that carries the friendship
		// id his later modifications use.
		requestFriendshipWith("Hello from Bob");
		int friendshipId = bob.await(mHost, MessageType.FRIENDSHIP_REQUEST_NOTIFICATION)
				.getFriendshipRequestNotification().getFriend().getFriendshipId();
		// Bob has not answered yet, so the same request is now denied as a pending invitation.
		requestFriendshipWith("Hello from Bob");
		assertToast(R.string.toast_friendship_request_denied_pending_invitation);

		// modify waits for the server itself, so the acceptance is done before the next request,
		// which is denied as an active friendship.
		bob.modify(mHost, friendshipId, Modification.ACCEPT);
		requestFriendshipWith("Hello from Bob");
		assertToast(R.string.toast_friendship_request_denied_currently_active);

		// Removing ends the friendship, so the next request goes through and yields a new
		// friendship id. Refusing that one makes the following request denied as already refused.
		bob.modify(mHost, friendshipId, Modification.REMOVE);
		requestFriendshipWith("Hello from Bob");
		friendshipId = bob.await(mHost, MessageType.FRIENDSHIP_REQUEST_NOTIFICATION)
				.getFriendshipRequestNotification().getFriend().getFriendshipId();
		bob.modify(mHost, friendshipId, Modification.REFUSE);
		requestFriendshipWith("Hello from Bob");
		assertToast(R.string.toast_friendship_request_denied_already_refused);

		// Alice posts her own message so that the last request targets herself.
		OtherUser.type(mHost, R.id.bubble_view_edit_text_message, "Hello from Alice");
		mHost.current().findViewById(R.id.bubble_view_button_send).performClick();
		assertTrue(mHost.runUntil(() -> OtherUser.row(messages(), "Hello from Alice") != null, 10000));
		requestFriendshipWith("Hello from Alice");
		assertToast(R.string.toast_friendship_request_denied_self);
	}

	/**
	 * Resets toasts first, so assertToast cannot match a toast left by an earlier request.
	 */
	private void requestFriendshipWith(String message) {
		ShadowToast.reset();
		OtherUser.row(messages(), message).performClick();
		OtherUser.pickFromPopup(mHost.current().getString(R.string.menu_item_send_friend_request));
	}

	private ListView messages() {
		return (ListView) mHost.current().findViewById(R.id.bubble_view_list_view);
	}

	/**
	 * The result of the 10 s wait is not checked here. The assertEquals after it reports the text
	 * actually shown when the wait ended.
	 */
	private void assertToast(int textId) {
		String text = mHost.current().getString(textId);
		mHost.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
