/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.library.Options of ActionBar-PullToRefresh,
 * which no registry serves. Only the members the app calls; the stand-in has no header, so only
 * the scroll distance is kept.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

	/** Default of the library: a pull of half the layout's height starts a refresh. */
	private static final float DEFAULT_SCROLL_DISTANCE = 0.5f;

	/** Fraction of the layout's height a pull must cover to start a refresh. */
	public final float scrollDistance;

	private Options(float scrollDistance) {
		this.scrollDistance = scrollDistance;
	}

	public static Builder create() {
		return new Builder();
	}

	public static final class Builder {

		private float mScrollDistance = DEFAULT_SCROLL_DISTANCE;

		private Builder() {
		}

		public Builder scrollDistance(float scrollDistance) {
			mScrollDistance = scrollDistance;
			return this;
		}

		/** The library minimizes its header after the delay; the stand-in shows no header. */
		public Builder minimize(int delay) {
			return this;
		}

		public Options build() {
			return new Options(mScrollDistance);
		}
	}

}
