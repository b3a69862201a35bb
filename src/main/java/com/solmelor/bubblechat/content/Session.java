package com.solmelor.bubblechat.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.AccountModificationConfirmation;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.AvatarIdNotification;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.DisplayNameNotification;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.LocationSharingNotification;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.request.LocationSharingModificationRequest.Group;
import com.solmelor.bubblechat.request.PasswordModificationRequest;

/**
 * Bubble Chat represents all of its content through a session. This session holds the account
 * information (type, credentials, login token and some configuration and cache properties). The
 * credentials include host parameters.
 * 
 * Sessions are of different types. They are initially uninitialized, then they either become
 * identified (normal account) or anonymous (restricted features).
 * 
 * The session has a status as to indicate the state of the login token's validity. Whenever its
 * status is changed, a receiver object is notified.
 */
public final class Session {
	
	/*--------------------------------------------------------------------------------
	 * Public
	 *--------------------------------------------------------------------------------*/
	
	/**
	 * Enumeration used to describe the type of this session. This is set upon creating
	 * a new session together with the credentials used for the session.
	 * By having the type, it makes it unnecessary to check for credentials in special
	 * cases such as anonymous login.
	 */
	public enum Type implements Parcelable {
		
		UNINITIALIZED,
		IDENTIFIED,
		ANONYMOUS;
		
		/** Required for parcelable implementation. */
		public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
			@Override
	        public Type createFromParcel(final Parcel in) {
	            // The int written by writeToParcel is the ordinal, so reordering or inserting
	            // constants changes what stored parcels decode to; an out-of-range value throws
	            // ArrayIndexOutOfBoundsException.
	            return Type.values()[in.readInt()];
	        }

			@Override
	        public Type[] newArray(final int size) {
	            return new Type[size];
	        }
	    };

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			// Writes the ordinal only, which createFromParcel indexes back into values(); both
			// sides must agree on constant order.
			out.writeInt(ordinal());
		}
	};
	
	/**
	 * Enumeration used to describe the status of this session. This status is modified
	 * whenever the login token of the session changes and is notified via
	 * the session status receiver's listener implementation. This allows for real time
	 * actions depending on the session's login token.
	 */
	public enum Status implements Parcelable {
		
		LOGGED_IN_UNSYNCHRONIZED,
		LOGGED_OUT;
		
		/** Required for parcelable implementation. */
		public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
			@Override
	        public Status createFromParcel(final Parcel in) {
	            // Decodes the ordinal written by writeToParcel; the constant order of this enum is
	            // part of the parcel format.
	            return Status.values()[in.readInt()];
	        }

			@Override
	        public Status[] newArray(final int size) {
	            return new Status[size];
	        }
	    };

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			out.writeInt(ordinal());
		}
	};
	
	/**
	 * Display name used for anonymous sessions.
	 */
	public static final String DISPLAY_NAME_ANONYMOUS = "Anonymous";
	public static final String SESSION_INVALID_LOGIN_TOKEN = "Session has an invalid LoginToken.";
	public static final String SESSION_INVALID_LOGIN_ID = "Login Id must be greater than 0.";
	/*--------------------------------------------------------------------------------*/
	
	
	/*--------------------------------------------------------------------------------
	 * Private
	 *--------------------------------------------------------------------------------*/
	/*--------------------------------------------- Data */
	private SessionCredentials mCredentials;
	private SessionLoginToken mLoginToken;
	private Type mType;
    private Status mStatus;
    private SessionStatusReceiver mSessionStatusReceiver;
	/*--------------------------------------------- Log Utilities */
	public static final boolean DEBUG = false;
	public static final String FULL_TAG = Session.class.getCanonicalName();
	public static final String CLASSTAG = Session.class.getSimpleName();
	/*--------------------------------------------------------------------------------*/

	
	/*--------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------*/
	/**
	 * Instantiate a session, which is initially uninitialized.
	 */
	public Session(final SessionStatusReceiver statusReceiver) {
		mSessionStatusReceiver = statusReceiver;
		// Starts as UNINITIALIZED with empty credentials; the first setStatus call here only
		// stores LOGGED_OUT because mStatus is still null, so the receiver is not notified during
		// construction.
		clearSession();
	}
	
	/**
	 * Modify the login token of this session. This will clear the previous login token
	 * and as such modify the status of this session. If the type of this session is
	 * ANONYMOUS, then some updating sessions values are initialized to prevent
	 * uninitialized values for anonymous accounts.
	 * 
	 * @param loginId		The new login id, strictly > 0
	 * @throws IllegalArgumentException Thrown if the loginId <= 0
	 */
	public synchronized void setNewLoginToken(final int loginId) throws IllegalArgumentException {
		if (loginId <= 0) {
			throw new IllegalArgumentException(SESSION_INVALID_LOGIN_ID);
		}
		// Clearing first sets LOGGED_OUT, so replacing an existing token makes the receiver see
		// LOGGED_OUT then LOGGED_IN_UNSYNCHRONIZED rather than no change.
		clearLoginToken();
		mLoginToken = new SessionLoginToken(loginId);
		/* Modify the session for the ANONYMOUS type here. Every new login token
		 * reinitializes the anonymous defaults. */
		if (mType == Type.ANONYMOUS) {
			// Anonymous defaults are applied after the token is built and before the status
			// changes, so a receiver reacting to the new status already sees them.
			mLoginToken.setCachedAvatarId(-1);
			mLoginToken.setCachedDisplayName(DISPLAY_NAME_ANONYMOUS);
			mLoginToken.initLocationSharingForAnonymous();
		}
		setStatus(Status.LOGGED_IN_UNSYNCHRONIZED);
	}
	
	public synchronized boolean hasLoginToken() {
		return mLoginToken != null;
	}
	
	public synchronized SessionLoginToken copyLoginToken() {
		// Returns a copy so callers never hold the live token; with no token the copy has login id
		// 0 and empty caches instead of being null.
		return SessionLoginToken.newInstance(mLoginToken);
	}
	
	public synchronized boolean hasLoginId() {
		// Goes through a copy so a missing token yields false instead of a NullPointerException.
		return copyLoginToken().hasLoginId();
	}
	
	public synchronized int getLoginId() {
		// Returns 0 when there is no login token.
		return copyLoginToken().getLoginId();
	}
	
	/**
	 * Clear this session's login token and set its new status as LOGGED_OUT.
	 */
	public synchronized void clearLoginToken() {
		mLoginToken = null;
		setStatus(Status.LOGGED_OUT);
	}
	
	public synchronized void setNewSession(final SessionParameters params) {
		// Changing type or credentials always drops the current token, so a token never outlives
		// the session it was issued for.
		clearLoginToken();
		mType = params.getSessionType();
		mCredentials = params.getCredentials();
	}
	
	public synchronized void clearSession() {
		// Empty strings and port 0 make these credentials fail isValid(), so a cleared session is
		// never valid for a login request.
		final SessionCredentials newCredentials = new SessionCredentials("", "", "", 0);
		final SessionParameters newParameters = new SessionParameters(Type.UNINITIALIZED, newCredentials);
		setNewSession(newParameters);
	}
	
	public synchronized boolean hasPendingNewPassword() {
		return copyLoginToken().hasPendingNewPassword();
	}
	
	public synchronized void setPendingNewPassword(final PasswordModificationRequest request) throws IllegalStateException {
		// Without this check the call below would throw NullPointerException instead of the
		// documented IllegalStateException.
		if (!hasLoginToken()) {
			throw new IllegalStateException(SESSION_INVALID_LOGIN_TOKEN);
		}
		mLoginToken.setPendingNewPassword(request);
	}
	
	/**
	 * If the login token exists and its account type is IDENTIFIED and it has a pending request
	 * for a password change, then this method will change the used password for this account,
	 * automatically updating the credentials. The pending request will be removed in any case.
	 * @param confirmation		Received confirmation object, which specifies whether or not
	 * 							the request was successful
	 */
	public synchronized void updateAccountPassword(final AccountModificationConfirmation confirmation) {
		final boolean isSuccess = confirmation.getSuccess();
		final boolean isIdentified = (mType == Type.IDENTIFIED);
		// The null checks before mLoginToken is dereferenced matter: hasLoginToken() must stay
		// ahead of mLoginToken.hasPendingNewPassword().
		if (isSuccess && isIdentified && hasValidCredentials() && hasLoginToken() && mLoginToken.hasPendingNewPassword()) {
			final SessionCredentials newCredentials = new SessionCredentials(
					mCredentials.getAccountName(),
					mLoginToken.getPendingNewPassword(),
					mCredentials.getHostName(),
					mCredentials.getHostPort());
			// The new credentials are adopted only if still valid, so an empty pending password
			// leaves the old credentials in place.
			if (newCredentials.isValid()) {
				mCredentials = newCredentials;
			}
		}
		// Runs whether or not the change succeeded, so a failed confirmation also frees the slot
		// for a new password request.
		if (hasLoginToken()) {
			mLoginToken.removePendingNewPassword();
		}
	}
	
	synchronized void setCachedDisplayName(final DisplayNameNotification notification) {
		if (notification != null) {
			// Dereferences mLoginToken directly, so this requires a login token to exist.
			mLoginToken.setCachedDisplayName(notification.getDisplayName());
		}
	}
	
	public synchronized boolean hasCachedDisplayName() {
		return copyLoginToken().hasCachedDisplayName();
	}
	
	public synchronized String getCachedDisplayName() {
		return copyLoginToken().getCachedDisplayName();
	}
	
	synchronized void removeCachedDisplayName() {
		mLoginToken.removeCachedDisplayName();
	}
	
	synchronized void setCachedAvatarId(final AvatarIdNotification notification) {
		if (notification != null) {
			mLoginToken.setCachedAvatarId(notification.getAvatarId());
		}
	}
	
	public synchronized boolean hasCachedAvatarId() {
		// Goes through a copy so a missing token yields false instead of a NullPointerException.
		return copyLoginToken().hasCachedAvatarId();
	}
	
	/**
	 * Returns 0 with no token, which hasCachedAvatarId treats as no cached value.
	 */
	public synchronized int getCachedAvatarId() {
		return copyLoginToken().getCachedAvatarId();
	}
	
	synchronized void removeCachedAvatarId() {
		mLoginToken.removeCachedAvatarId();
	}
	
	synchronized void setCachedLocationSharing(final LocationSharingNotification notification) {
		if (notification != null) {
			mLoginToken.setCachedLocationSharing(
					Group.FRIEND,
					notification.getWithFriends());
		}
	}
	
	public synchronized boolean hasCachedLocationSharing(final Group group) {
		// Goes through a copy so a missing token yields false instead of a NullPointerException.
		return copyLoginToken().hasCachedLocationSharing(group);
	}
	
	public synchronized Boolean getCachedLocationSharing(final Group group) {
		// Never null: an unset group or a missing token reads as FALSE.
		return copyLoginToken().getCachedLocationSharing(group);
	}
	
	synchronized void removeCachedLocationSharing(final Group group) {
		mLoginToken.removeCachedLocationSharing(group);
	}
	
	synchronized void removeAllCachedLocationSharing() {
		mLoginToken.removeAllCachedLocationSharing();
	}
	
	/**
	 * Update the timestamp of this session. It will replace the old timestamp of the
	 * login token with the current uptime obtained from SystemClock.elapsedRealtime().
	 * @throws IllegalStateException If there is no login token associated
	 */
	public synchronized void updateLastTimestamp() throws IllegalStateException {	
		// Without this check the call below would throw NullPointerException instead of
		// IllegalStateException.
		if (!hasLoginToken()) {
			throw new IllegalStateException(SESSION_INVALID_LOGIN_TOKEN);
		}
		mLoginToken.updateLastTimestamp();
	}
	
	public synchronized SessionCredentials copyCredentials() {
		return SessionCredentials.newInstance(mCredentials);
	}
	
	public synchronized boolean isSessionValidForLoginRequest() {
		// A login request is allowed only while logged out, so a second login cannot overwrite a
		// live token.
		return !hasLoginToken() && hasValidCredentials();
	}
	
	public synchronized boolean hasValidCredentials() {
		return (mCredentials == null ? false : mCredentials.isValid());
	}
	
	/**
	 * Modifying the session status. If the session has not been setup yet, this will set
	 * the status to the provide status. Otherwise, it will notify the SessionStatusReceiver
	 * of the new status, but only if the new status is different than the old one.
	 * @param status	The new status
	 */
	private synchronized void setStatus(final Status status) {
		// The first assignment is silent; afterwards only real transitions notify, so repeated
		// LOGGED_OUT calls produce no callbacks.
		if (mStatus == null) {
			mStatus = status;
		} else if (mStatus != status) {
			Logger.v(DEBUG, CLASSTAG, "setStatus/from:" + mStatus.toString() + "/to:" + status.toString());
			mStatus = status;
			// Called while holding the session lock, so the receiver runs inside it and must not
			// wait on another thread that needs this session.
			mSessionStatusReceiver.onSessionStatusChanged(mStatus);
		}
	}
	
	public synchronized Type getType() {
		return mType;
	}
	
	public synchronized Status getStatus() {
		return mStatus;
	}
	/*--------------------------------------------------------------------------------*/
	
}
