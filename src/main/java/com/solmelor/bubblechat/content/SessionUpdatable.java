package com.solmelor.bubblechat.content;

/**
 * Interface that requires a method to update the user interface based on a new session
 * content.
 */
public interface SessionUpdatable {
	
	/**
	 * Used to update using the data from the new session.
	 */
	public void onSessionUpdate(Session session);
	
}
