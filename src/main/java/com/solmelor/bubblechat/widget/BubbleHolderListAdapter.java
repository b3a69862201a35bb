/*
 * Backs a PinnedSectionListView with bubble rows grouped into public and private sections. Each
 * bubble row added through add also appends its group's header row the first time that group
 * appears, and two flags remember which headers exist until clear resets them. Rows report their
 * ViewType ordinal as the view type, so getView inflates the matching layout only for new views,
 * caches its children in a ViewHolder tag and then fills them on every call. SECTION_STATUS_NAME
 * orders the rows as the public header, public bubbles, the private header, then private bubbles.
 */
package com.solmelor.bubblechat.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.BubbleHolder;

import java.util.Comparator;

/**
 * Bubble list adapter that inserts one pinned section header per bubble scope, public then
 * private.
 */
public class BubbleHolderListAdapter extends ArrayAdapter<BubbleHolderListAdapter.BubbleHolderItem> implements PinnedSectionListView.PinnedSectionListAdapter {
    private static final String CLASSTAG = BubbleHolderListAdapter.class.getSimpleName();
    private static final boolean DEBUG = true;

    private final LayoutInflater mLayoutInflater;
    /**
     * Rows are always inflated from these two layouts, and both must contain the icon and text ids
     * below, since every row type fills both views.
     */
    private int mItemLayoutRes = R.layout.list_item_bubble_item;
    private int mSectionLayoutRes = R.layout.list_item_bubble_section;
    private int mImageViewResId = R.id.icon;
    private int mTextViewResId = R.id.text;
    /**
     * Set once the group's header row has been added, so add inserts each header at most once
     * between calls to clear.
     */
    private boolean mHasPublic = false;
    private boolean mHasPrivate = false;
    private final int mColorWhite;
    private final int mColorLight;

    /**
     * Any layout other than the two expected ones throws IllegalArgumentException; inflation reads
     * the fixed fields rather than the arguments, so the check keeps the two consistent.
     */
    public BubbleHolderListAdapter(Activity activity, PinnedSectionListView listView, int itemRes, int sectionRes) {
        super(activity, itemRes);
        if (itemRes != R.layout.list_item_bubble_item) {
            throw new IllegalArgumentException("Please provide the correct layout for item.");
        }
        if (sectionRes != R.layout.list_item_bubble_section) {
            throw new IllegalArgumentException("Please provide the correct layout for section.");
        }
        // Read once here: section titles are drawn in light blue and bubble names in white.
        mColorWhite = getContext().getResources().getColor(R.color.white);
        mColorLight = getContext().getResources().getColor(R.color.light_blue);
        mLayoutInflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list view only hands back a recycled view of the same view type, so a non-null
        // convertView already has the right layout and holder tag and only needs rebinding.
        if (convertView == null) {
            convertView = inflateViewForPosition(position, parent);
        }
        initViewHolderForPosition(position, convertView);
        return convertView;
    }

    private View inflateViewForPosition(int position, ViewGroup parent) {
        // The type is an ordinal, so SECTION (0) selects the section layout and ITEM (1) selects
        // the item layout.
        int viewType = getItemViewType(position);
        View inflatedView;
        if (viewType == BubbleHolderItem.ViewType.SECTION.ordinal()) {
            inflatedView = mLayoutInflater.inflate(mSectionLayoutRes, parent, false);
        } else if (viewType == BubbleHolderItem.ViewType.ITEM.ordinal()) {
            inflatedView = mLayoutInflater.inflate(mItemLayoutRes, parent, false);
        } else {
            throw new IllegalArgumentException(String.format("ViewType %d is out of range.", viewType));
        }
        // The holder is kept as the view's tag so rebinding can skip the findViewById lookups.
        ViewHolder holder = new ViewHolder();
        try {
            holder.mIcon = (ImageView) inflatedView.findViewById(mImageViewResId);
            holder.mText = (TextView) inflatedView.findViewById(mTextViewResId);
            inflatedView.setTag(holder);
            return inflatedView;
        } catch (ClassCastException e) {
            Logger.e(DEBUG, CLASSTAG, "The Views provided must be of the correct type.");
            throw new IllegalStateException("The Layout Provided does not have the correct Resources Ids.");
        }
    }

    private void initViewHolderForPosition(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        BubbleHolderItem item = getItem(position);
        // Both row types show their group's icon; sections show the group title, bubbles their
        // name.
        holder.mIcon.setImageResource(item.mSection.mIconResId);
        // Header rows carry a null BubbleHolder, so getBubbleHolder is only read on the bubble
        // branch.
        if (item.getType() == BubbleHolderItem.ViewType.SECTION) {
            holder.mText.setText(item.mSection.mTitleResId);
            holder.mText.setTextColor(mColorLight);
        } else {
            holder.mText.setText(item.getBubbleHolder().getDisplayName());
            holder.mText.setTextColor(mColorWhite);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 2, or the list view cannot recycle
        // rows per type.
        return BubbleHolderItem.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    /**
     * Sections are never enabled, so a tap on a header opens no bubble.
     */
    @Override
    public boolean isEnabled(int position) {
        return BubbleHolderItem.ViewType.isEnabled(getItemViewType(position));
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return BubbleHolderItem.ViewType.isPinned(viewType);
    }

    /**
     * Adding a bubble also adds its group header the first time that group appears; the sort
     * places the header above its bubbles.
     */
    @Override
    public void add(BubbleHolderItem item) {
        // The item goes in before its header, so adding public bubble A to an empty adapter leaves
        // [A, PUBLIC header] until the rows are sorted into [PUBLIC header, A].
        super.add(item);
        if (item.getType() == BubbleHolderItem.ViewType.ITEM) {
            if (item.mSection == BubbleHolderItem.Section.PUBLIC && !mHasPublic) {
                // This recursive add takes the section path, since its type is SECTION.
                add(new BubbleHolderItem(BubbleHolderItem.ViewType.SECTION, BubbleHolderItem.Section.PUBLIC));
                // Adding a SECTION row directly skips this branch and leaves the flags unchanged.
                mHasPublic = true;
            } else if (item.mSection == BubbleHolderItem.Section.PRIVATE && !mHasPrivate) {
                add(new BubbleHolderItem(BubbleHolderItem.ViewType.SECTION, BubbleHolderItem.Section.PRIVATE));
                mHasPrivate = true;
            }
        }
    }

    @Override
    public void clear() {
        // With the flags cleared, the next bubble of each group adds its header again.
        super.clear();
        mHasPublic = false;
        mHasPrivate = false;
    }

    /**
     * One row of the list: either a bubble item or a section header, both tagged with the group
     * they sort into.
     */
    public static class BubbleHolderItem {
        /**
         * Derived from the enum, so it always matches the number of ViewType constants.
         */
        private static final int VIEW_TYPE_COUNT = ViewType.values().length;
        private final ViewType mViewType;
        private final BubbleHolder mBubbleHolder;
        private final Section mSection;

        /**
         * Builds a bubble row; a null bubbleHolder throws NullPointerException at the isPrivate
         * call.
         */
        public BubbleHolderItem(ViewType type, BubbleHolder bubbleHolder) {
            mViewType = type;
            mBubbleHolder = bubbleHolder;
            // The group follows the scope order of BubbleHolder.Comparators.SCOPE_THEN_DISPLAY_NAME.
            mSection = bubbleHolder.isPrivate() ? Section.PRIVATE : Section.PUBLIC;
        }

        /**
         * Builds a header row with no bubble; only add creates these.
         */
        private BubbleHolderItem(ViewType type, Section section) {
            mViewType = type;
            mBubbleHolder = null;
            mSection = section;
        }

        public ViewType getType() {
            return mViewType;
        }

        public BubbleHolder getBubbleHolder() {
            return mBubbleHolder;
        }

        public static class Comparators {

            /**
             * Orders by group in Section declaration order, then header before bubbles, then by
             * the bubble comparator; with nulls it returns 0.
             */
            public static Comparator<BubbleHolderItem> SECTION_STATUS_NAME = new Comparator<BubbleHolderItem>() {
                @Override
                public int compare(BubbleHolderItem bhi1, BubbleHolderItem bhi2) {
                    // Worked cases: for two PUBLIC rows, bubble against header gives 1 and header
                    // against bubble gives -1. For a PRIVATE header against a PUBLIC bubble the
                    // sections differ, and PRIVATE.compareTo(PUBLIC) is 1, so that header sorts
                    // after every public row.
                    int ret = 0;
                    if (bhi1 != null && bhi2 != null) {
                        if (bhi1.mSection == bhi2.mSection) {
                            if (bhi1.mViewType == ViewType.ITEM) {
                                // Both rows are bubble rows here, so the bubble comparator
                                // receives holders from the public constructor.
                                ret = bhi2.mViewType == ViewType.ITEM
                                        ? BubbleHolder.Comparators.SCOPE_THEN_DISPLAY_NAME.compare(bhi1.mBubbleHolder, bhi2.mBubbleHolder)
                                        : 1;
                            } else {
                                ret = bhi2.mViewType == ViewType.ITEM
                                        ? -1
                                        : 0;
                            }
                        } else {
                            ret = bhi1.mSection.compareTo(bhi2.mSection);
                        }
                    }
                    return ret;
                }

            };

        }

        /**
         * Declaration order is the display order of the groups; each group has its icon and title.
         */
        public static enum Section {
            PUBLIC(R.drawable.ic_bubble_public, R.string.bubble_section_public),
            PRIVATE(R.drawable.ic_bubble_private, R.string.bubble_section_private);

            /**
             * Read for both row types by initViewHolderForPosition.
             */
            private final int mIconResId;
            private final int mTitleResId;

            private Section(int iconResId, int titleResId) {
                mIconResId = iconResId;
                mTitleResId = titleResId;
            }
        }

        /**
         * Ordinals double as the list view type ids; only sections are pinned, and only sections
         * are not enabled.
         */
        public static enum ViewType {
            SECTION,
            ITEM;

            /**
             * Takes the int type id because the adapter callbacks pass getItemViewType values, not
             * enum constants.
             */
            public static boolean isPinned(int viewType) {
                return viewType == ViewType.SECTION.ordinal();
            }

            public static boolean isEnabled(int viewType) {
                return viewType != ViewType.SECTION.ordinal();
            }

        }

    }

    /**
     * Cached child views of one row.
     */
    private static class ViewHolder {
        /**
         * Set once at inflation; null if the layout lacks the id.
         */
        ImageView mIcon;
        TextView mText;
    }

}
