/*
 * Checks the friend list against a real server, with OtherUser clients beside the user signed up
 * in the app. Two clients send requests through the app user's bubble participation. The app user
 * asks two others by their posted bubbles; one accepts and disconnects. Each row button then
 * changes the friendship, and assertList waits until the visible rows match the expected sections
 * and names.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage.FriendshipModificationRequest.Modification;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageType;
import com.solmelor.bubblechat.PackageHandler;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.request.ClientRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ChatServer;

/** The friend list's sections, and accept, refuse, cancel and remove from its rows. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

	private ChatServer mServer;
	/**
	 * One AppHost for the test, shared by the helpers that read its current screen.
	 */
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
	public void sectionsFollowTheServerAndEachRowActionChangesTheFriendship() throws Exception {
		OtherUser.signUpInApp(mHost, "Alice");
		// Bob and Carol ask Alice, who has posted where they are; Alice asks Dave, who accepts then
		// leaves, and Erin.
		OtherUser bob = new OtherUser("Bob");
		OtherUser carol = new OtherUser("Carol");
		// The app user's public bubble lets the clients look up its participation id to send their
		// requests.
		ContentManager.getInstance(mHost.current()).offerClientRequest(ClientRequest.newPublicBubble("Alice's bubble", 1000, "Hi"));
		for (OtherUser user : new OtherUser[] { bob, carol }) {
			user.send(PackageHandler.buildFriendshipRequest(0, user.participationIdOf(mHost, "Alice")).toBuilder());
		}
		OtherUser dave = new OtherUser("Dave");
		OtherUser erin = new OtherUser("Erin");
		for (OtherUser user : new OtherUser[] { dave, erin }) {
			// The app asks each of these two users for friendship through the bubble they post.
			ContentManager.getInstance(mHost.current()).offerClientRequest(ClientRequest.newFriendship(user.postBubble(mHost)));
		}
		// Accepting makes that user a friend; closing its connection then puts it under Offline.
		dave.modify(mHost, dave.await(mHost, MessageType.FRIENDSHIP_REQUEST_NOTIFICATION)
				.getFriendshipRequestNotification().getFriend().getFriendshipId(), Modification.ACCEPT);
		dave.close();
		// Waiting for this notification makes sure the request exists before the list is opened.
		erin.await(mHost, MessageType.FRIENDSHIP_REQUEST_NOTIFICATION);

		OtherUser.chooseFromMenu(mHost, R.id.menu_action_bar_friend_list);
		// Sections come in this order: requests received, online friends, offline friends,
		// requests sent.
		assertList("Friend requests|Bob|Carol|Offline|Dave|Sent requests|Erin");
		// Accepting a received request moves its sender into a new Online section.
		friendButton("Carol", R.id.accept).performClick();
		assertList("Friend requests|Bob|Online|Carol|Offline|Dave|Sent requests|Erin");
		// Cancel on a received request refuses it; on a sent one, below, it withdraws it.
		friendButton("Bob", R.id.cancel).performClick();
		assertList("Online|Carol|Offline|Dave|Sent requests|Erin");
		friendButton("Erin", R.id.cancel).performClick();
		assertList("Online|Carol|Offline|Dave");
		friendButton("Carol", R.id.overflow).performClick();
		// Removing a friend goes through the row's overflow popup.
		OtherUser.pickFromPopup(mHost.current().getString(R.string.menu_item_remove_friend));
		assertList("Offline|Dave");
	}

	private View friendButton(String name, int buttonId) {
		return OtherUser.row((ListView) mHost.current().findViewById(android.R.id.list), name).findViewById(buttonId);
	}

	/** The rows' texts, as the screen shows them, become the expected ones. */
	private void assertList(String expected) {
		// The wait's result is ignored, so the assertEquals that follows reports the last rows
		// seen on failure.
		mHost.runUntil(() -> expected.equals(rows()), 20000);
		assertEquals(expected, rows());
	}

	private String rows() {
		if (!(mHost.current() instanceof FriendListActivity)) {
			// Null while another screen is current, so the wait keeps going.
			return null;
		}
		ListView list = (ListView) mHost.current().findViewById(android.R.id.list);
		StringBuilder rows = new StringBuilder();
		// Only laid-out child views are read, so rows off screen are missed; children without
		// R.id.text are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text);
			if (text != null) {
				rows.append(rows.length() > 0 ? "|" : "").append(text.getText());
			}
		}
		return rows.toString();
	}
}
