/*
 * Carries a session type and its credentials together into Session.setNewSession, which reads both
 * getters to replace the session's state; Session.clearSession builds one with UNINITIALIZED and
 * empty credentials. Both fields are final and the constructor is package-private, so only this
 * package creates these.
 */
package com.solmelor.bubblechat.content;

/**
 * This contains the required information to create a session. It gathers parameters like
 * the credentials and the session type.
 */
final class SessionParameters {
	
	/*--------------------------------------------------------------------------------
	 * Final Data
	 *--------------------------------------------------------------------------------*/
	private final Session.Type mSessionType;
	private final SessionCredentials mSessionCredentials;
	/*--------------------------------------------- Log Utilities */
	public static final String FULL_TAG = SessionParameters.class.getCanonicalName();
	public static final String CLASSTAG = SessionParameters.class.getSimpleName();
	/*--------------------------------------------------------------------------------*/
	
	
	/*--------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------*/
	SessionParameters(final Session.Type sType, final SessionCredentials sCredentials) {
		// Neither argument is checked; null credentials are stored as given and later reported by
		// Session.hasValidCredentials as not valid.
		mSessionType = sType;
		mSessionCredentials = sCredentials;
	}
	
	public final Session.Type getSessionType() {
		return mSessionType;
	}
	
	public final SessionCredentials getCredentials() {
		return mSessionCredentials;
	}
	/*--------------------------------------------------------------------------------*/
	
}
