/*
 * Checks the DatabaseHandler queries that the rest of the app relies on, over two bubbles inserted
 * before each test: bubble 3, public, and bubble 5, private. The tests cover active versus popped
 * bubbles, finding messages by id and by bubble, per-bubble follow and earlier-messages flags, and
 * when the session's own database is emptied. Popping a bubble with deactivateBubble affects
 * several of these queries at once: its messages, its follow flag and the newest-id queries.
 */
package com.solmelor.bubblechat.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.BubbleCreationNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queries the update requests, the bubble list and the bubble view rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	/**
	 * Set up again before each test, with the same two bubbles.
	 */
	private DatabaseHandler mDatabase;

	@Before
	public void open() {
		// The handler is tied to one account name, which later decides whether a session's
		// credentials may empty it.
		mDatabase = new DatabaseHandler(RuntimeEnvironment.getApplication(), "someone@example.com");
		mDatabase.insertBubble(bubble(3, "Park", false));
		mDatabase.insertBubble(bubble(5, "Secret", true));
	}

	@Test
	public void poppedBubblesLeaveTheActiveOnes() {
		// The newest active id is the largest one, 5; with nothing popped, the popped query gives
		// 0.
		assertEquals(5, mDatabase.selectNewestActiveBubbleId());
		assertEquals(0, mDatabase.selectNewestPoppedBubbleId());
		mDatabase.deactivateBubble(5);
		assertEquals(3, mDatabase.selectNewestActiveBubbleId());
		assertEquals(5, mDatabase.selectNewestPoppedBubbleId());
		assertFalse(mDatabase.isBubbleActive(5));
		assertTrue(mDatabase.isBubbleActive(3));
		assertEquals(1, mDatabase.selectActiveBubbles().size());
		assertTrue(mDatabase.selectSingleBubble(5).isPrivate());
		// An unknown id returns a holder marked INVALID_ID rather than null.
		assertEquals(BubbleHolder.INVALID_ID, mDatabase.selectSingleBubble(7).getId());
	}

	@Test
	public void messagesAreFoundNewestAndEarliestAndGoWithTheirBubble() {
		// Null, not an empty holder, when the bubble has no message.
		assertNull(mDatabase.selectNewestMessageForBubble(3));
		// Inserted out of id order, so the newest and earliest queries below must sort rather than
		// rely on insertion order.
		mDatabase.insertMessage(message(3, 12, 2, "Ann", "third"));
		mDatabase.insertMessage(message(3, 10, 1, "Bob", "first"));
		mDatabase.insertMessage(message(5, 11, 1, "Bob", "elsewhere"));
		// A Bubbleman message has no id: it is stored with none, once, and never counts as the earliest
		mDatabase.insertMessage(message(3, 0, 0, DatabaseHandler.BUBBLEMAN_DISPLAY_NAME, "pop soon"));
		// The second copy is not added: bubble 3 ends with three messages, ids 12 and 10 plus the
		// one without an id.
		mDatabase.insertDisplayNameChangedIfMissing(message(3, 0, 0, DatabaseHandler.BUBBLEMAN_DISPLAY_NAME, "pop soon"));
		// The largest id over all bubbles, 12, not only bubble 3.
		assertEquals(12, mDatabase.selectNewestMessageId());
		// 10 and not 0, because the message without an id is left out.
		assertEquals(10, mDatabase.selectEarliestMessageIdForBubble(3));
		assertEquals("third", mDatabase.selectNewestMessageForBubble(3).getMessageBody());
		// The message comes back with its bubble's name, "Park".
		assertEquals("Park", mDatabase.selectSingleMessage(10).getBubbleDisplayName());
		assertTrue(mDatabase.isMessageAlreadyInserted(11));
		// Participant 1 already wrote message 10 in bubble 3, so the new name does not matter.
		assertTrue(mDatabase.hasParticipantAlreadyPublished(message(3, 13, 1, "Bobby", "again")));
		// False because participant 1's only message in bubble 5 has id 11, later than the message
		// 9 being checked.
		assertFalse(mDatabase.hasParticipantAlreadyPublished(message(5, 9, 1, "Bob", "before")));
		// Gives the name participant 1 used on an earlier message, "Bob", for the renamed message
		// 13.
		assertEquals("Bob", mDatabase.selectNextEarlierDisplayName(message(3, 13, 1, "Bobby", "again")));
		assertEquals(3, mDatabase.selectMessagesForBubble(3).size());
		mDatabase.deleteMessagesForBubble(3);
		assertEquals(0, mDatabase.selectMessagesForBubble(3).size());
		assertEquals(1, mDatabase.selectMessagesForBubble(5).size());
		mDatabase.deactivateBubble(5);
		// Popping bubble 5 also leaves it with no messages.
		assertEquals(0, mDatabase.selectMessagesForBubble(5).size());
	}

	@Test
	public void followAndEarlierMessagesFlagsAreKeptPerBubble() {
		assertFalse(mDatabase.isBubbleFollowed(3));
		mDatabase.updateBubbleFollowedStatus(3, true);
		mDatabase.updateBubbleHasEarlierMessagesStatus(5, true);
		assertTrue(mDatabase.isBubbleFollowed(3));
		assertFalse(mDatabase.isBubbleFollowed(5));
		assertTrue(mDatabase.selectSingleBubble(3).isFollowed());
		assertTrue(mDatabase.hasBubbleEarlierMessages(5));
		assertFalse(mDatabase.hasBubbleEarlierMessages(3));
		mDatabase.updateBubbleFollowedStatus(3, false);
		assertFalse(mDatabase.selectSingleBubble(3).isFollowed());
		// A popped bubble is never followed
		mDatabase.updateBubbleFollowedStatus(5, true);
		mDatabase.deactivateBubble(5);
		assertFalse(mDatabase.isBubbleFollowed(5));
	}

	@Test
	public void onlyTheSessionsOwnDatabaseIsWipedForANewAnonymousUser() {
		// The same account on port 60001 leaves the data in place, as does another account on port
		// 60000; only the account given to the handler, on port 60000, empties it.
		mDatabase.recreateDatabaseIfAssociatedWithCurrentSession(new SessionCredentials("someone@example.com", "chat.server.example", 60001));
		assertEquals(5, mDatabase.selectNewestActiveBubbleId());
		mDatabase.recreateDatabaseIfAssociatedWithCurrentSession(new SessionCredentials("other@example.com", "chat.server.example", 60000));
		assertEquals(5, mDatabase.selectNewestActiveBubbleId());
		mDatabase.recreateDatabaseIfAssociatedWithCurrentSession(new SessionCredentials("someone@example.com", "chat.server.example", 60000));
		assertEquals(0, mDatabase.selectNewestActiveBubbleId());
	}

	/**
	 * Neither global nor permanent, so only the id, name and privacy vary.
	 */
	private static BubbleCreationNotification bubble(int id, String name, boolean isPrivate) {
		return BubbleCreationNotification.newBuilder().setBubbleId(id).setBubbleDisplayName(name)
				.setBubbleIsPrivate(isPrivate).setBubbleIsGlobal(false).setBubbleIsPermanent(false).build();
	}

	private static MessageHolder message(int bubbleId, int id, int participationId, String sender, String body) {
		// The timestamp is 1000 + id, so time order follows id order, for example id 10 at 1010
		// and id 12 at 1012.
		return new MessageHolder(bubbleId, participationId, -1, id, null, sender, body, 1000L + id, 0, false);
	}
}
