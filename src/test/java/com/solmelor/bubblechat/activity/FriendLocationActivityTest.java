/*
 * Checks the friend location screen against a real server. The app user and a client become
 * friends, the client shares its location, and the screen shows it in a MyLocationNewOverlay on
 * its map. The screen asks again on a 30 s poll, which afterTheNextPoll triggers by moving the
 * main looper clock 30 s. The screen ends in three ways, each closing it with a toast naming the
 * friend: sharing turned off, the friend going offline, and the friendship removed.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.widget.ListView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage.FriendshipModificationRequest.Modification;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageType;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.widget.FriendMapView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

/** A friend's location on the map, asked again every 30 s, and the end of it when it can't be had. */
@RunWith(RobolectricTestRunner.class)
public class FriendLocationActivityTest {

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
	public void mapFollowsTheFriendUntilTheLocationCantBeHad() throws Exception {
		OtherUser.signUpInApp(mHost, "Alice");
		OtherUser bob = new OtherUser("Bob");
		ContentManager.getInstance(mHost.current()).offerClientRequest(ClientRequest.newFriendship(bob.postBubble(mHost)));
		// The friendship id is kept for the removal at the end.
		int friendshipId = bob.await(mHost, MessageType.FRIENDSHIP_REQUEST_NOTIFICATION)
				.getFriendshipRequestNotification().getFriend().getFriendshipId();
		bob.modify(mHost, friendshipId, Modification.ACCEPT);
		shareLocation(bob, true);
		OtherUser.chooseFromMenu(mHost, R.id.menu_action_bar_friend_list);

		showLocationOf(bob);
		// The first shown position is the client's starting latitude.
		assertTrue(mHost.runUntil(() -> mapShows(OtherUser.LATITUDE), 10000));
		// The first move may come with the answer to the screen's first request; once it is shown,
		// only the next poll can bring the second one.
		for (double latitude : new double[] { 46.8139, 45.4215 }) {
			// The client reports each new position in a PONG message.
			bob.send(ClientMessage.newBuilder().setMessageType(ClientMessage.MessageType.PONG)
					.setPong(ClientMessage.Pong.newBuilder().setLocation(OtherUser.at(latitude, -72.0))));
			bob.sync(mHost);
			// Each check moves the clock 30 s first, so a new latitude can only come from a later
			// poll.
			assertTrue(mHost.runUntil(() -> afterTheNextPoll(() -> mapShows(latitude)), 20000));
		}

		shareLocation(bob, false);
		assertClosedWithToast(R.string.toast_friend_is_no_longer_sharing_his_location);

		shareLocation(bob, true);
		showLocationOf(bob);
		// Closing the client's connection takes the friend offline while the screen is open.
		bob.close();
		assertClosedWithToast(R.string.toast_friend_is_no_longer_online);

		bob.login();
		// After logging back in, a refresh is needed so the friend is listed online again.
		OtherUser.chooseFromMenu(mHost, R.id.menu_action_bar_refresh);
		showLocationOf(bob);
		// Removing the friendship while the screen is open is the third way to end it.
		bob.modify(mHost, friendshipId, Modification.REMOVE);
		assertClosedWithToast(R.string.toast_friend_is_no_longer_your_friend);
	}

	private void shareLocation(OtherUser user, boolean share) throws Exception {
		user.send(ClientMessage.newBuilder().setMessageType(ClientMessage.MessageType.LOCATION_SHARING_MODIFICATION_REQUEST)
				.setLocationSharingModificationRequest(ClientMessage.LocationSharingModificationRequest.newBuilder()
						.setShareWithFriends(share)));
		// Waits for the server after the client's request, so the app can see the change.
		user.sync(mHost);
	}

	/** Through the overflow of the friend's row, once the list shows the friend online. */
	private void showLocationOf(OtherUser friend) {
		// Waits for the Online section header, since the location entry is asked for on an online
		// friend's row.
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof FriendListActivity
				&& mHost.screen().contains(mHost.current().getString(R.string.friend_section_active_online)), 20000));
		ListView list = (ListView) mHost.current().findViewById(android.R.id.list);
		OtherUser.row(list, friend.name).findViewById(R.id.overflow).performClick();
		OtherUser.pickFromPopup(mHost.current().getString(R.string.menu_item_friend_location));
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof FriendLocationActivity, 20000));
		// Cleared so a toast from an earlier screen can't pass assertClosedWithToast.
		ShadowToast.reset();
	}

	/** Moves the main looper's clock 30 s on, then checks. */
	private static boolean afterTheNextPoll(BooleanSupplier check) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		return check.getAsBoolean();
	}

	private boolean mapShows(double latitude) {
		if (!(mHost.current() instanceof FriendLocationActivity)) {
			return false;
		}
		FriendMapView map = (FriendMapView) mHost.current().findViewById(R.id.friend_location_map_view);
		for (Overlay overlay : map.getOverlays()) {
			// Only MyLocationNewOverlay layers carry a position; the latitude must equal the value
			// sent exactly.
			Location fix = overlay instanceof MyLocationNewOverlay ? ((MyLocationNewOverlay) overlay).getLastFix() : null;
			if (fix != null && fix.getLatitude() == latitude) {
				return true;
			}
		}
		return false;
	}

	/** The next polls end the screen with this toast (a reply may already have done it). */
	private void assertClosedWithToast(int textId) {
		// Each check advances the clock 30 s until any toast appears. The text must then match the
		// string formatted with the friend's name, and the list must be back.
		assertTrue(mHost.runUntil(() -> afterTheNextPoll(() -> ShadowToast.getTextOfLatestToast() != null), 20000));
		assertEquals(mHost.current().getString(textId, "Bob"), ShadowToast.getTextOfLatestToast());
		assertTrue(mHost.runUntil(() -> mHost.current() instanceof FriendListActivity, 10000));
	}
}
