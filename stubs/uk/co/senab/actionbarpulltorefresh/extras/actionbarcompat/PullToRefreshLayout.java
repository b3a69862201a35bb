/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout of
 * ActionBar-PullToRefresh, which no registry serves. Only the members the app calls, and no header
 * is shown: a downward pull on a pullable child that is at its top sets the layout refreshing and
 * calls the listener, until setRefreshComplete().
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private final int mTouchSlop;

	private Options mOptions;
	private int[] mPullableViewIds;
	private OnRefreshListener mListener;

	private boolean mIsRefreshing;
	private boolean mIsBeingDragged;
	private float mInitialY;
	private View mPulledView;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Called by ActionBarPullToRefresh.SetupWizard.setup(). */
	public void setup(Options options, int[] pullableViewIds, OnRefreshListener listener) {
		mOptions = options;
		mPullableViewIds = pullableViewIds;
		mListener = listener;
	}

	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	public void setRefreshComplete() {
		// Only the flag is cleared; unlike the library, where ending a refresh also hides its
		// progress header, nothing on screen changes here.
		mIsRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled() || mIsRefreshing || mListener == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mIsBeingDragged = false;
				mPulledView = findPullableViewAt(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull is taken from the child once it passes the touch slop, before the child
				// starts scrolling and stops letting this layout see the moves.
				if (mPulledView != null && !mPulledView.canScrollVertically(-1)
						&& event.getY() - mInitialY > mTouchSlop) {
					mIsBeingDragged = true;
					checkPullDistance(event.getY());
				}
				break;
			default:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsBeingDragged) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			checkPullDistance(event.getY());
		} else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			mIsBeingDragged = false;
		}
		return true;
	}

	/** Starts the refresh once the pull covers scrollDistance of this layout's height. */
	private void checkPullDistance(float y) {
		if (y - mInitialY > mOptions.scrollDistance * getHeight()) {
			mIsBeingDragged = false;
			mIsRefreshing = true;
			mListener.onRefreshStarted(mPulledView);
		}
	}

	private View findPullableViewAt(float x, float y) {
		Rect rect = new Rect();
		for (int id : mPullableViewIds) {
			View view = findViewById(id);
			if (view != null && view.isShown()) {
				view.getDrawingRect(rect);
				offsetDescendantRectToMyCoords(view, rect);
				if (rect.contains((int) x, (int) y)) {
					return view;
				}
			}
		}
		return null;
	}

}
