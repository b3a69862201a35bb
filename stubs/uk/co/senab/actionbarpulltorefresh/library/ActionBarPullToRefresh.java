/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh of
 * ActionBar-PullToRefresh, which no registry serves. Only the setup chain the app calls; it hands
 * the options, the pullable view ids and the listener to the stand-in PullToRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {

	private ActionBarPullToRefresh() {
	}

	/** The library puts its header in the activity's action bar; the stand-in shows none. */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static final class SetupWizard {

		private Options mOptions;
		private int[] mPullableViewIds;
		private OnRefreshListener mListener;

		private SetupWizard() {
		}

		public SetupWizard options(Options options) {
			mOptions = options;
			return this;
		}

		public SetupWizard theseChildrenArePullable(int... viewIds) {
			mPullableViewIds = viewIds;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout pullToRefreshLayout) {
			pullToRefreshLayout.setup(mOptions, mPullableViewIds, mListener);
		}
	}

}
