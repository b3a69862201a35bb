package com.solmelor.bubblechat.content;

/**
 * This is basically a setter listener that will be used by the Session object to
 * notify of its status changes.
 */
public interface SessionStatusReceiver {
	
	/**
	 * This will be notified by the session whenever its session status changes.
	 */
	public void onSessionStatusChanged(Session.Status status);

}
