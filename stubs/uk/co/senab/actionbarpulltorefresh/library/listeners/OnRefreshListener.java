/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener of
 * ActionBar-PullToRefresh, which no registry serves.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	/** Called when the user has pulled the given pullable view far enough to refresh it. */
	void onRefreshStarted(View view);

}
