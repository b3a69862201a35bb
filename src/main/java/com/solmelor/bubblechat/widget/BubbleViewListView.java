/*
 * A ListView that stays scrolled to the bottom when resized: if the last row was visible before a
 * size change, it is selected again afterwards so it stays in view.
 */
package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public final class BubbleViewListView extends ListView {

    public BubbleViewListView(Context context) {
        super(context);
    }

    public BubbleViewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleViewListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        // An old size of 0x0 is the first layout, with no scroll position to keep.
        if (xOld == 0 && yOld == 0) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);
        } else {
            int position = getLastVisiblePosition();
            if (position < 0) {
                super.onSizeChanged(xNew, yNew, xOld, yOld);
            } else {
                super.onSizeChanged(xNew, yNew, xOld, yOld);
                if (position == getCount() - 1)
                    setSelection(position);
            }
        }
    }

}
