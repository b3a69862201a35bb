/*
 * Checks Session's rules for login tokens, cached account values and password changes. A session
 * is started with setNewSession, a login token is then set or cleared, and every status change
 * reaches the listener, which here adds it to mChanges. Several calls throw when made in the wrong
 * state: a zero token, updating the timestamp without a token, or a password change with no token
 * or with one already pending.
 */
package com.solmelor.bubblechat.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.AccountModificationConfirmation;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.DisplayNameNotification;
import com.solmelor.bubblechat.request.LocationSharingModificationRequest.Group;
import com.solmelor.bubblechat.request.PasswordModificationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private final List<Session.Status> mChanges = new ArrayList<Session.Status>();
	/**
	 * The session reports each status change through this callback, so mChanges holds them in
	 * order.
	 */
	private final Session mSession = new Session(mChanges::add);

	@Test
	public void loginTokenNeedsAPositiveIdAndEachStatusChangeIsReported() {
		assertEquals(Session.Status.LOGGED_OUT, mSession.getStatus());
		assertFalse(mSession.isSessionValidForLoginRequest());
		start(Session.Type.IDENTIFIED, "me@example.com");
		assertTrue(mSession.isSessionValidForLoginRequest());
		try {
			// A token id of 0 is refused.
			mSession.setNewLoginToken(0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		mSession.setNewLoginToken(3);
		assertEquals(3, mSession.getLoginId());
		// Once logged in, the session is no longer valid for another login request.
		assertFalse(mSession.isSessionValidForLoginRequest());
		// A new token replaces the old one through a logout
		mSession.setNewLoginToken(4);
		// Tracing the list below: token 3 logs in; token 4 logs out, then in again; the first
		// clear logs out; the second clear changes nothing and adds no entry.
		mSession.clearLoginToken();
		mSession.clearLoginToken();
		assertEquals(Arrays.asList(Session.Status.LOGGED_IN_UNSYNCHRONIZED, Session.Status.LOGGED_OUT,
				Session.Status.LOGGED_IN_UNSYNCHRONIZED, Session.Status.LOGGED_OUT), mChanges);
		assertEquals(0, mSession.getLoginId());
		try {
			// Without a login token, updating the timestamp throws.
			mSession.updateLastTimestamp();
			fail();
		} catch (IllegalStateException expected) {
		}
		// A new session drops the token; a cleared one can't log in
		mSession.setNewLoginToken(5);
		// Setting a new session drops token 5.
		start(Session.Type.ANONYMOUS, "installation");
		assertFalse(mSession.hasLoginToken());
		mSession.clearSession();
		assertEquals(Session.Type.UNINITIALIZED, mSession.getType());
		assertFalse(mSession.hasValidCredentials());
	}

	@Test
	public void anonymousTokensStartWithDefaultsAndCachesKeepOnlyRealValues() {
		// Logged out, nothing is cached
		assertFalse(mSession.hasCachedAvatarId());
		start(Session.Type.ANONYMOUS, "installation");
		mSession.setNewLoginToken(1);
		// An anonymous token starts with an avatar id of -1, which still counts as cached.
		assertEquals(-1, mSession.getCachedAvatarId());
		assertTrue(mSession.hasCachedAvatarId());
		assertEquals(Session.DISPLAY_NAME_ANONYMOUS, mSession.getCachedDisplayName());
		assertTrue(mSession.hasCachedLocationSharing(Group.FRIEND));
		// Friend location sharing is cached, with the value false.
		assertFalse(mSession.getCachedLocationSharing(Group.FRIEND));

		// An empty name is not cached; the anonymous default stays.
		mSession.setCachedDisplayName(DisplayNameNotification.newBuilder().setDisplayName("").build());
		assertEquals(Session.DISPLAY_NAME_ANONYMOUS, mSession.getCachedDisplayName());
		mSession.setCachedDisplayName(DisplayNameNotification.newBuilder().setDisplayName("Bob").build());
		assertEquals("Bob", mSession.getCachedDisplayName());
		mSession.removeCachedAvatarId();
		assertFalse(mSession.hasCachedAvatarId());
		mSession.removeCachedLocationSharing(Group.FRIEND);
		assertFalse(mSession.hasCachedLocationSharing(Group.FRIEND));

		// An identified token starts empty
		start(Session.Type.IDENTIFIED, "me@example.com");
		// An identified token caches no display name, avatar or location sharing.
		mSession.setNewLoginToken(2);
		assertFalse(mSession.hasCachedDisplayName());
		assertFalse(mSession.hasCachedAvatarId());
		assertFalse(mSession.hasCachedLocationSharing(Group.FRIEND));
	}

	@Test
	public void onlyAConfirmedPasswordChangeReachesTheCredentials() {
		start(Session.Type.IDENTIFIED, "me@example.com");
		try {
			// Refused before any login token is set.
			mSession.setPendingNewPassword(PasswordModificationRequest.newPasswordModificationRequest("old", "new"));
			fail();
		} catch (IllegalStateException expected) {
		}
		mSession.setNewLoginToken(1);
		mSession.setPendingNewPassword(PasswordModificationRequest.newPasswordModificationRequest("old", "new"));
		try {
			// A second change is refused while the first is still pending.
			mSession.setPendingNewPassword(PasswordModificationRequest.newPasswordModificationRequest("old", "newer"));
			fail();
		} catch (IllegalStateException expected) {
		}
		// A failed confirmation drops the pending change and keeps the old password.
		mSession.updateAccountPassword(confirmation(false));
		assertFalse(mSession.hasPendingNewPassword());
		assertEquals("old", mSession.copyCredentials().getAccountPassword());
		mSession.setPendingNewPassword(PasswordModificationRequest.newPasswordModificationRequest("old", "new"));
		mSession.updateAccountPassword(confirmation(true));
		assertEquals("new", mSession.copyCredentials().getAccountPassword());
		assertEquals("me@example.com", mSession.copyCredentials().getAccountName());
	}

	private void start(Session.Type type, String accountName) {
		// The password "old" matches the old password in every change request below.
		mSession.setNewSession(new SessionParameters(type,
				new SessionCredentials(accountName, "old", "chat.server.example", 60000)));
	}

	private static AccountModificationConfirmation confirmation(boolean success) {
		return AccountModificationConfirmation.newBuilder()
				.setAccountInfo(AccountModificationConfirmation.AccountInfo.PASSWORD).setSuccess(success).build();
	}
}
