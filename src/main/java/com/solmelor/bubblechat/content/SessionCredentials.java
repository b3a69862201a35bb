/*
 * Immutable record of the account name, password, host name and port that a session logs in with.
 * Callers read it through getters, test it with isValid before a login, and take copies with
 * newInstance, which turns a null source into an empty, invalid instance rather than returning
 * null.
 */
package com.solmelor.bubblechat.content;

/**
 * Account and host parameters used by a session.
 */
public final class SessionCredentials {
	
	/*--------------------------------------------------------------------------------
	 * Final Data
	 *--------------------------------------------------------------------------------*/
	private final String mAccountName;
	private final String mAccountPassword;
	private final String mHostName;
	private final int mHostPort;
	/*--------------------------------------------- Log Utilities */
	public static final String FULL_TAG = SessionCredentials.class.getCanonicalName();
	public static final String CLASSTAG = SessionCredentials.class.getSimpleName();
	/*--------------------------------------------------------------------------------*/
	
	
	/*--------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------*/
	public SessionCredentials(final String accountName, final String accountPassword,
			final String hostName, final int hostPort) {
		mAccountName = accountName;
		mAccountPassword = accountPassword;
		mHostName = hostName;
		mHostPort = hostPort;
	}
	
	/**
	 * Stores the one login string as both account name and password, so isValid then depends only
	 * on that string, the host and the port.
	 */
	public SessionCredentials(final String login, final String hostName, final int hostPort) {
		mAccountName = login;
		mAccountPassword = login;
		mHostName = hostName;
		mHostPort = hostPort;
	}
	
	public final String getAccountName() {
		return mAccountName;
	}
	
	public final String getAccountPassword() {
		return mAccountPassword;
	}
	
	public final String getHostName() {
		return mHostName;
	}
	
	public final int getHostPort() {
		return mHostPort;
	}
	
	/**
	 * Null or empty strings and a zero port fail; any nonzero port passes, so ("a", "b", "h", 0)
	 * is invalid while the same values with port -1 are valid.
	 */
	public final boolean isValid() {
		return !(	mAccountName == null || mAccountPassword == null || mHostName == null ||
					mAccountName.equals("") || mAccountPassword.equals("") ||
					mHostName.equals("") || mHostPort == 0);
	}
	
	public static SessionCredentials newInstance(final SessionCredentials credentials) {
		if (credentials == null) {
			// All fields empty and port 0, which isValid rejects.
			return new SessionCredentials("", "", "", 0);
		} else {
			return new SessionCredentials(
					credentials.mAccountName,
					credentials.mAccountPassword,
					credentials.mHostName,
					credentials.mHostPort);
		}
	}
	/*--------------------------------------------------------------------------------*/
	
}
