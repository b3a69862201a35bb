/*
 * Stand-in for com.hb.views.PinnedSectionListView (the PinnedSectionListView library), which no
 * registry serves. It has only the members the app calls: it is a plain ListView that does not pin
 * section headers, and setShadowVisible() has nothing to draw.
 */
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

	/** Adapter of a PinnedSectionListView: tells which view types are section headers. */
	public interface PinnedSectionListAdapter extends ListAdapter {
		/**
		 * This stub never calls it; the library uses it to pin rows.
		 */
		boolean isItemViewTypePinned(int viewType);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The stand-in draws no shadow under a pinned section, so there is nothing to toggle. */
	public void setShadowVisible(boolean visible) {
	}

}
