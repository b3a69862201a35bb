package com.solmelor.bubblechat.content;

import android.os.SystemClock;

import com.solmelor.bubblechat.request.LocationSharingModificationRequest.Group;
import com.solmelor.bubblechat.request.PasswordModificationRequest;

import java.util.EnumMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * This class manages some properties which belongs to the session, but which are not
 * always necessary (*tight* coupling). If these properties were to be stored in the
 * session, then certain specific characteristics would also have to be present. This
 * could allow, but is not guaranteed for, an always up to date and synchronized set of
 * information. This token will be different fore each successful login to the server.
 * As such, there are cases where a properly updated token is required, and cases where
 * the token is only used as a cache, and will be replaced by the server's response.
 */
public final class SessionLoginToken {
	
	/*--------------------------------------------------------------------------------
	 * Public Data
	 *--------------------------------------------------------------------------------*/
	/*--------------------------------------------- Log Utilities */
	public static final String FULL_TAG = SessionLoginToken.class.getCanonicalName();
	public static final String CLASSTAG = SessionLoginToken.class.getSimpleName();
	/*--------------------------------------------------------------------------------*/


	/*--------------------------------------------------------------------------------
	 * Private Data
	 *--------------------------------------------------------------------------------*/
	/*--------------------------------------------- Final Data */
	private final int mLoginId;
	/*--------------------------------------------- Non-Final Data */
	private long mLoginTimestamp;
	/**	Timestamp of the last received message, obtained from SystemClock.elapsedRealtime().
	 * This implies that the value has a complete separation from other clocks, as it is
	 * a simply a long of the uptime in millis. This timestamp is only considered valid
	 * if the session has already been initialized. This timestamp is not filled by a
	 * server message. It is calculated locally and represents the portion of uptime during
	 * which this session was last used since it occurred. */
	private long mLastTimestamp;
	private String mPendingNewPassword;
	private String mCachedDisplayName;
	private int mCachedAvatarId;
	private final Map<Group, Boolean> mCachedLocationSharing;
	/*--------------------------------------------------------------------------------*/
	
	
	/*--------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------*/
	/**
	 * Create the login token based on an integer login Id. This id should be updated upon
	 * every new login.
	 * 
	 * @param 	loginId Login id received from the server. Strictly greater than 0.
	 */
	public SessionLoginToken(final int loginId) {
		// The login time also becomes the initial last timestamp through the delegating
		// constructor.
		this(	loginId,
				SystemClock.elapsedRealtime(),
				null,
				null,
				0,
				newDefaultLocSharesMap() );
	}
	
	private SessionLoginToken(
			final int loginId,
			final long loginTimestamp,
			final String pendingNewPassword,
			final String cachedDisplayName,
			final int cachedAvatarId,
			final Map<Group, Boolean> cachedLocShares) {
		// The password, display name and avatar arguments are not forwarded; this path always
		// starts with empty caches and lastTimestamp equal to loginTimestamp.
		this(	loginId,
				loginTimestamp,
				loginTimestamp,
				null,
				null,
				0,
				cachedLocShares );
	}
	
	private SessionLoginToken(
			final int loginId,
			final long loginTimestamp,
			final long lastTimestamp,
			final String pendingNewPassword,
			final String cachedDisplayName,
			final int cachedAvatarId,
			final Map<Group, Boolean> cachedLocShares) {
		mLoginId = loginId;
		mLoginTimestamp = loginTimestamp;
		mLastTimestamp = lastTimestamp;
		mPendingNewPassword = pendingNewPassword;
		mCachedDisplayName = cachedDisplayName;
		mCachedAvatarId = cachedAvatarId;
		// A null map is replaced with an empty one so later map calls never hit null.
		if (cachedLocShares != null) {
			mCachedLocationSharing = cachedLocShares;
		} else {
			mCachedLocationSharing = newDefaultLocSharesMap();
		}
	}
	
	public synchronized void updateLastTimestamp() throws IllegalStateException {
		// The copy made for a missing token has login id 0, so updating it throws instead.
		if (hasLoginId()) {
			mLastTimestamp = SystemClock.elapsedRealtime();
		} else {
			throw new IllegalStateException(Session.SESSION_INVALID_LOGIN_TOKEN);
		}
	}
	
	public synchronized long getLastTimestamp() {
		return mLastTimestamp;
	}
	
	public synchronized long getLoginTimestamp() {
		return mLoginTimestamp;
	}
	
	public synchronized DateTime getLoginDateTime() {
		final long currentTimestamp = SystemClock.elapsedRealtime();
		// Both values come from elapsedRealtime, so the difference is unaffected by wall-clock
		// changes; for example, logging in at uptime 10000 and calling at 70000 gives a login time
		// 60 seconds before now.
		final long difference = currentTimestamp - mLoginTimestamp;
		return DateTime.now().minus(difference);
	}
	
	synchronized void setPendingNewPassword(final PasswordModificationRequest request) throws IllegalStateException {
		// A null or empty new password is ignored rather than rejected, so no pending change is
		// recorded.
		if (request != null && request.getNewPassword() != null && !request.getNewPassword().isEmpty()) {
			if (hasPendingNewPassword()) {
				throw new IllegalStateException("There is already a pending request for a password change.");
			}
			mPendingNewPassword = request.getNewPassword();
		}
	}
	
	synchronized boolean hasPendingNewPassword() {
		return mPendingNewPassword != null;
	}
	
	synchronized String getPendingNewPassword() {
		return mPendingNewPassword;
	}
	
	synchronized void removePendingNewPassword() {
		mPendingNewPassword = null;
	}
	
	synchronized void setCachedDisplayName(final String displayName) {
		// Null or empty names are ignored, so they cannot clear the cache; use
		// removeCachedDisplayName for that.
		if (displayName != null && !displayName.isEmpty()) {
			mCachedDisplayName = displayName;
		}
	}
	
	public synchronized boolean hasCachedDisplayName() {
		return mCachedDisplayName != null;
	}
	
	public synchronized String getCachedDisplayName() {
		return mCachedDisplayName;
	}
	
	synchronized void removeCachedDisplayName() {
		mCachedDisplayName = null;
	}
	
	synchronized void setCachedAvatarId(final int avatarId) {
		mCachedAvatarId = avatarId;
	}
	
	public synchronized boolean hasCachedAvatarId() {
		// 0 means no cached avatar; the anonymous default of -1 therefore counts as cached.
		return mCachedAvatarId != 0;
	}
	
	public synchronized int getCachedAvatarId() {
		return mCachedAvatarId;
	}
	
	synchronized void removeCachedAvatarId() {
		mCachedAvatarId = 0;
	}
	
	synchronized void setCachedLocationSharing(final Group group, final boolean isSharing) {
		if (group != null) {
			final Boolean oldIsSharing = mCachedLocationSharing.put(group, isSharing);
			if (oldIsSharing != null && oldIsSharing.booleanValue() != isSharing) {
			}
		}
	}
	
	public synchronized boolean hasCachedLocationSharing(final Group group) {
		if (group == null) {
			return false;
		}
		return mCachedLocationSharing.containsKey(group);
	}
	
	public synchronized Boolean getCachedLocationSharing(final Group group) {
		// An absent group reads as FALSE, so use hasCachedLocationSharing to tell unset from not
		// sharing.
		return mCachedLocationSharing.get(group) == null ? Boolean.FALSE : mCachedLocationSharing.get(group);
	}
	
	synchronized void removeCachedLocationSharing(final Group group) {
		if (group != null) {
			mCachedLocationSharing.remove(group);
		}
	}
	
	synchronized void removeAllCachedLocationSharing() {
		mCachedLocationSharing.clear();
	}
	
	public boolean hasLoginId() {
		return (mLoginId > 0);
	}
	
	public int getLoginId() {
		return mLoginId;
	}
	
	private static EnumMap<Group, Boolean> newDefaultLocSharesMap() {
		return new EnumMap<>(Group.class);
	}
	
	public static SessionLoginToken newInstance(final SessionLoginToken token) {
		final SessionLoginToken tokenReturn;
		if (token == null) {
			// Login id 0 marks this copy as having no login id.
			tokenReturn = new SessionLoginToken(0, 0l, 0l, null, null, 0, newDefaultLocSharesMap());
		} else {
			// The copy gets a location-sharing map of its own, so neither token's changes reach
			// the other.
			tokenReturn = new SessionLoginToken(
					token.mLoginId,
					token.mLoginTimestamp,
					token.mLastTimestamp,
					token.mPendingNewPassword,
					token.mCachedDisplayName,
					token.mCachedAvatarId,
					new EnumMap<Group, Boolean>(token.mCachedLocationSharing));
		}
		return tokenReturn;
	}
	
	/**
	 * This method will initialize the location sharing of every group to false for the
	 * anonymous account type.
	 */
	synchronized void initLocationSharingForAnonymous() {
		// Every group gets an explicit FALSE, so hasCachedLocationSharing returns true for all
		// groups of an anonymous session.
		for (Group group : Group.values()) {
			mCachedLocationSharing.put(group, Boolean.FALSE);
		}
	}
	/*--------------------------------------------------------------------------------*/
	
}
