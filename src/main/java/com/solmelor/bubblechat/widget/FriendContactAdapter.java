/*
 * Backs a friend list with pinned section headers. Contacts arrive through onContactUpdateReceived
 * and are wrapped as ITEM entries, and each add inserts a SECTION header the first time a friend
 * of that section appears; sorting then puts every header above its friends. Rows are inflated per
 * view type, with a ViewHolder kept in the view tag and rebound on each getView. A logged-in flag
 * taken from the session status decides whether rows are clickable and whether row buttons are
 * enabled. One shared click listener routes button presses to a FriendContactActionListener.
 */
package com.solmelor.bubblechat.widget;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.Contact;
import com.solmelor.bubblechat.content.ContactManager;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.FriendContact;
import com.solmelor.bubblechat.content.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class FriendContactAdapter extends ArrayAdapter<FriendContactAdapter.FriendContactItem> implements PinnedSectionListView.PinnedSectionListAdapter, ContactManager.ContactUpdateListener {
    private static final String CLASSTAG = FriendContactAdapter.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Static and rebuilt by every constructor, so all instances and holders tint with the filter
     * made by the most recently built adapter.
     */
    private static ColorFilter sDisabledColorFilter;

    private final PinnedSectionListView mListView;
    private final LayoutInflater mLayoutInflater;
    private int mItemLayoutRes = R.layout.list_item_friend_item;
    private int mSectionLayoutRes = R.layout.list_item_friend_section;
    private int mImageViewResId = R.id.icon;
    private int mTextViewResId = R.id.text;
    private int mAcceptDividerResId = R.id.accept_divider;
    private int mAcceptButtonResId = R.id.accept;
    private int mCancelDividerResId = R.id.cancel_divider;
    private int mCancelButtonResId = R.id.cancel;
    private int mOverflowDividerResId = R.id.overflow_divider;
    private int mOverflowButtonResId = R.id.overflow;
    /**
     * Set in the constructor and changed by onSessionStatusChanged; it gates isEnabled and the row
     * buttons.
     */
    private boolean mLoggedIn = false;
    /**
     * One flag per section, recording whether its header has been added; clear resets them so the
     * headers are created again.
     */
    private boolean mHasIncoming = false;
    private boolean mHasOnline = false;
    private boolean mHasOffline = false;
    private boolean mHasOutgoing = false;
    /**
     * Guards bulk adds, clears and contact updates; Java monitors are re-entrant, so
     * onContactUpdateReceived can hold it while clear and addAll take it again.
     */
    private Object mLock = new Object();
    private FriendContactActionListener mFriendActionListener;
    /**
     * Shared by all row buttons; it finds the row from the button's position in the list and
     * dispatches on the button id. Header rows have no friend and are ignored. A cancel first
     * blocks list clicks and shows progress, which lasts until stopRefreshing runs at the end of
     * onContactUpdateReceived.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVALID_POSITION comes back when the button is no longer inside a visible row.
            int index = mListView.getPositionForView(v);
            if (index != ListView.INVALID_POSITION) {
                FriendContactItem item = getItem(index);
                FriendContact friend = item.getFriend();
                if (friend != null) {
                    switch (v.getId()) {
                        case R.id.accept:
                            mFriendActionListener.onAcceptClicked(friend);
                            break;
                        case R.id.cancel:
                            startRefreshing();
                            mFriendActionListener.onCancelClicked(friend);
                            break;
                        case R.id.overflow:
                            mFriendActionListener.onOverflowClicked(friend, v);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    private ActionBarActivity mActivity;
    private final int mColorWhite;
    private final int mColorLight;
    private final int mColorDarkTransparent;

    /**
     * Only the two built-in layouts are accepted because the holder lookups use their view ids;
     * any other layout throws IllegalArgumentException. A non-selectable footer is added, and the
     * first login state is read from the temporary session.
     */
    public FriendContactAdapter(ActionBarActivity activity, PinnedSectionListView listView, int itemRes, int sectionRes) {
        super(activity, itemRes);
        if (itemRes != R.layout.list_item_friend_item) {
            throw new IllegalArgumentException("Please provide the correct layout for item.");
        }
        if (sectionRes != R.layout.list_item_friend_section) {
            throw new IllegalArgumentException("Please provide the correct layout for section.");
        }
        mActivity = activity;
        mColorWhite = getContext().getResources().getColor(R.color.white);
        mColorLight = getContext().getResources().getColor(R.color.light_blue);
        mColorDarkTransparent = getContext().getResources().getColor(R.color.pressed_dark_blue);
        sDisabledColorFilter = new PorterDuffColorFilter(mColorDarkTransparent, PorterDuff.Mode.SRC_ATOP);
        mListView = listView;
        mLayoutInflater = LayoutInflater.from(getContext());
        View footer = mLayoutInflater.inflate(R.layout.list_view_footer_default, mListView, false);
        mListView.addFooterView(footer, null, false);
        // Only LOGGED_IN_UNSYNCHRONIZED counts as logged in.
        mLoggedIn = Session.Status.LOGGED_IN_UNSYNCHRONIZED == ContentManager.getTemporary(activity).getSession().getStatus();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back only views of the same view type, so a recycled view already carries
        // a matching holder.
        if (convertView == null) {
            convertView = inflateViewForPosition(position, parent);
        }
        initViewHolderForPosition(position, convertView);
        return convertView;
    }

    /**
     * Inflates the header or item layout and caches its children in a ViewHolder stored as the
     * tag. Only item rows look up the accept, cancel and overflow buttons and dividers and wire
     * each button to the shared listener; header holders leave those fields null.
     */
    private View inflateViewForPosition(int position, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View inflatedView;
        if (viewType == FriendContactItem.ViewType.SECTION.ordinal()) {
            inflatedView = mLayoutInflater.inflate(mSectionLayoutRes, parent, false);
        } else if (viewType == FriendContactItem.ViewType.ITEM.ordinal()) {
            inflatedView = mLayoutInflater.inflate(mItemLayoutRes, parent, false);
        } else {
            throw new IllegalArgumentException(String.format("ViewType %d is out of range.", viewType));
        }
        ViewHolder holder = new ViewHolder();
        try {
            holder.mIcon = (ImageView) inflatedView.findViewById(mImageViewResId);
            holder.mText = (TextView) inflatedView.findViewById(mTextViewResId);
            if (viewType == FriendContactItem.ViewType.ITEM.ordinal()) {
                holder.mAcceptDivider = inflatedView.findViewById(mAcceptDividerResId);
                holder.mAcceptButton = (ImageButton) inflatedView.findViewById(mAcceptButtonResId);
                holder.mAcceptButton.setOnClickListener(mClickListener);
                holder.mCancelDivider = inflatedView.findViewById(mCancelDividerResId);
                holder.mCancelButton = (ImageButton) inflatedView.findViewById(mCancelButtonResId);
                holder.mCancelButton.setOnClickListener(mClickListener);
                holder.mOverflowDivider = inflatedView.findViewById(mOverflowDividerResId);
                holder.mOverflowButton = (ImageButton) inflatedView.findViewById(mOverflowButtonResId);
                holder.mOverflowButton.setOnClickListener(mClickListener);
            }
            inflatedView.setTag(holder);
            return inflatedView;
        } catch (ClassCastException e) {
            Logger.e(DEBUG, CLASSTAG, "The Views provided must be of the correct type.");
            throw new IllegalStateException("The Layout Provided does not have the correct Resources Ids.");
        }
    }

    /**
     * Rebinds a new or recycled row as a header or a friend, according to its view type.
     */
    private void initViewHolderForPosition(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        FriendContactItem item = getItem(position);
        int type = getItemViewType(position);
        if (type == FriendContactItem.ViewType.SECTION.ordinal()) {
            initViewHolderForSection(holder, item);
        } else if (type == FriendContactItem.ViewType.ITEM.ordinal()) {
            initViewHolderForFriend(holder, item.getFriend());
        }
    }

    private void initViewHolderForSection(ViewHolder holder, FriendContactItem item) {
        // Header resource ids come from the four-argument constructor; friend items hold 0 there.
        holder.mIcon.setImageResource(item.mSectionIconResId);
        holder.mIcon.getDrawable().setAlpha(AvatarManager.AVATAR_ALPHA_ENABLED);
        holder.mText.setText(item.mSectionTitleResId);
        holder.mText.setTextColor(mColorLight);
        holder.mText.setEnabled(true);
    }

    /**
     * Every visible property is set in each status branch because the row may be recycled from
     * another friend. ACTIVE shows only overflow and greys icon and text when offline, INBOUND
     * shows accept and cancel, and OUTBOUND shows only cancel.
     */
    private void initViewHolderForFriend(ViewHolder holder, FriendContact friend) {
        // AvatarManager is asked to put the image for this avatar id into the icon.
        AvatarManager.getInstance(getContext()).requestAvatarImage(friend.getAvatarId(), holder.mIcon);
        holder.mText.setText(friend.getDisplayName());
        holder.mText.setTextColor(mColorWhite);
        switch (friend.getFriendshipStatus()) {
            case ACTIVE:
                holder.hideAcceptButton();
                holder.hideCancelButton();
                holder.showOverflowButton();
                if (friend.isOnline()) {
                    holder.mIcon.setColorFilter(null);
                    holder.mText.setEnabled(true);
                } else {
                    holder.mIcon.setColorFilter(sDisabledColorFilter);
                    holder.mText.setEnabled(false);
                }
                break;
            case INBOUND:
                holder.showAcceptButton();
                holder.showCancelButton();
                holder.hideOverflowButton();
                holder.mIcon.setColorFilter(null);
                holder.mText.setEnabled(true);
                break;
            case OUTBOUND:
                holder.hideAcceptButton();
                holder.showCancelButton();
                holder.hideOverflowButton();
                holder.mIcon.setColorFilter(null);
                holder.mText.setEnabled(true);
                break;
            default:
                break;
        }
        // Buttons follow the login state whatever the friendship status; logged out, they are
        // disabled and tinted with the shared dark filter.
        if (mLoggedIn) {
            holder.enableButtons();
        } else {
            holder.disableButtons();
        }
    }

    /**
     * Must be set before any button is pressed, since the click listener calls it directly.
     */
    public void setFriendActionListener(FriendContactActionListener listener) {
        mFriendActionListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return FriendContactItem.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled;
        if (!mLoggedIn) {
            enabled = false;
        } else {
            int viewType = getItemViewType(position);
            enabled = FriendContactItem.ViewType.isEnabled(viewType);
        }
        return enabled;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return FriendContactItem.ViewType.isPinned(viewType);
    }

    @Override
    public void add(FriendContactItem item) {
        super.add(item);
        if (item.getType() == FriendContactItem.ViewType.ITEM) {
            FriendContact friend = item.getFriend();
            switch (friend.getFriendshipStatus()) {
                case ACTIVE:
                    if (friend.isOnline()) {
                        if (!mHasOnline) {
                            add(new FriendContactItem(FriendContactItem.ViewType.SECTION, FriendContactItem.Section.ACTIVE_ONLINE, R.drawable.ic_friends, R.string.friend_section_active_online));
                            mHasOnline = true;
                        }
                    } else {
                        if (!mHasOffline) {
                            add(new FriendContactItem(FriendContactItem.ViewType.SECTION, FriendContactItem.Section.ACTIVE_OFFLINE, R.drawable.ic_friends, R.string.friend_section_active_offline));
                            mHasOffline = true;
                        }
                    }
                    break;
                case INBOUND:
                    if (!mHasIncoming) {
                        add(new FriendContactItem(FriendContactItem.ViewType.SECTION, FriendContactItem.Section.INCOMING_REQUEST, R.drawable.ic_incoming, R.string.friend_section_incoming));
                        mHasIncoming = true;
                    }
                    break;
                case OUTBOUND:
                    if (!mHasOutgoing) {
                        add(new FriendContactItem(FriendContactItem.ViewType.SECTION, FriendContactItem.Section.OUTGOING_REQUEST, R.drawable.ic_outgoing, R.string.friend_section_outgoing));
                        mHasOutgoing = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void addAll(Collection<? extends FriendContactItem> collection) {
        setNotifyOnChange(false);
        synchronized (mLock) {
            for (FriendContactItem item : collection) {
                add(item);
            }
        }
        setNotifyOnChange(true);
    }

    @Override
    public void addAll(FriendContactItem... items) {
        addAll(Arrays.asList(items));
    }

    @Override
    public void clear() {
        setNotifyOnChange(false);
        synchronized (mLock) {
            super.clear();
            mHasIncoming = false;
            mHasOnline = false;
            mHasOffline = false;
            mHasOutgoing = false;
        }
        setNotifyOnChange(true);
    }

    @Override
    public void sort(Comparator<? super FriendContactItem> comparator) {
        setNotifyOnChange(false);
        super.sort(comparator);
        setNotifyOnChange(true);
    }

    /**
     * Adds items with their headers, sorts them, then sends a single notification for the whole
     * batch.
     */
    public void addAllThenSortThenNotify(Collection<? extends FriendContactItem> collection, Comparator<? super FriendContactItem> comparator) {
        addAll(collection);
        sort(comparator);
        notifyDataSetChanged();
    }

    @Override
    public void onContactUpdateReceived(List<Contact> contacts, Contact.ContactType type) {
        Logger.d(DEBUG, CLASSTAG, "onContactUpdateReceived:#OfContacts:" + contacts.size());
        synchronized (mLock) {
            clear();
            List<FriendContactItem> itemsList = new ArrayList<FriendContactItem>();
            for (Contact contact : contacts) {
                if (contact.getType() == Contact.ContactType.FRIEND) {
                    FriendContactItem item = new FriendContactItem(FriendContactItem.ViewType.ITEM,
                            FriendContact.castFrom(contact));
                    itemsList.add(item);
                }
            }
            addAll(itemsList);
            // With this comparator each header sorts first within its section.
            sort(FriendContactItem.Comparators.SECTION_STATUS_NAME);
        }
        onSessionStatusChanged(Session.Status.LOGGED_IN_UNSYNCHRONIZED);
        notifyDataSetChanged();
        stopRefreshing();
    }

    /**
     * Blocks list clicks and shows the activity's progress bar until stopRefreshing.
     */
    public void startRefreshing() {
        mListView.setClickable(false);
        mActivity.setProgressBarVisibility(true);
    }

    public void stopRefreshing() {
        mListView.setClickable(true);
        mActivity.setProgressBarVisibility(false);
    }

    /**
     * The list's empty view is cast to TextView and given this message.
     */
    public void updateEmptyTextRes(int stringResId) {
        final TextView textView = (TextView) mListView.getEmptyView();
        textView.setText(stringResId);
    }

    /**
     * Acts only when the logged-in state actually changes, switching the empty-view message. It
     * sends no notification, so shown rows take the new state when next bound.
     */
    public void onSessionStatusChanged(Session.Status status) {
        boolean isLoggedIn = (status == Session.Status.LOGGED_IN_UNSYNCHRONIZED);
        if (isLoggedIn != mLoggedIn) {
            mLoggedIn = isLoggedIn;
            final TextView textView = (TextView) mListView.getEmptyView();
            if (mLoggedIn) {
                textView.setText(R.string.friend_list_empty_no_friends);
            } else {
                textView.setText(R.string.friend_list_empty_not_connected);
            }
        }
    }

    /**
     * Receives row button actions; for overflow, anchor is the pressed button view.
     */
    public static interface FriendContactActionListener {

        public void onAcceptClicked(FriendContact friendContact);

        public void onCancelClicked(FriendContact friendContact);

        public void onOverflowClicked(FriendContact friendContact, View anchor);

    }

    /**
     * A list entry that is either a friend row or a section header. The friend constructor derives
     * the section from friendship status and online state. The header constructor takes the
     * section and resource ids and holds no friend.
     */
    public static class FriendContactItem implements Comparable<FriendContactItem> {
        private static final int VIEW_TYPE_COUNT = ViewType.values().length;
        private final ViewType mViewType;
        private final FriendContact mFriendContact;
        private final Section mSection;
        private final int mSectionIconResId;
        private final int mSectionTitleResId;

        public FriendContactItem(ViewType type, FriendContact friend) {
            mViewType = type;
            mFriendContact = friend;
            // Example: an ACTIVE friend who is offline goes to ACTIVE_OFFLINE; any status other
            // than the three handled throws.
            switch (friend.getFriendshipStatus()) {
                case ACTIVE:
                    if (friend.isOnline()) {
                        mSection = Section.ACTIVE_ONLINE;
                    } else {
                        mSection = Section.ACTIVE_OFFLINE;
                    }
                    break;
                case INBOUND:
                    mSection = Section.INCOMING_REQUEST;
                    break;
                case OUTBOUND:
                    mSection = Section.OUTGOING_REQUEST;
                    break;
                default:
                    throw new IllegalArgumentException("No such FriendshipStatus " + friend.getFriendshipStatus());
            }
            mSectionIconResId = 0;
            mSectionTitleResId = 0;
        }

        public FriendContactItem(ViewType type, Section section, int sectionIconResId, int sectionTitleResId) {
            mViewType = type;
            mFriendContact = null;
            mSection = section;
            mSectionIconResId = sectionIconResId;
            mSectionTitleResId = sectionTitleResId;
        }

        public ViewType getType() {
            return mViewType;
        }

        public Section getSection() {
            return mSection;
        }

        public FriendContact getFriend() {
            return mFriendContact;
        }

        @Override
        public int compareTo(FriendContactItem another) {
            return another == null
                    ? 0
                    : Comparators.SECTION_STATUS_NAME.compare(this, another);
        }

        public static class Comparators {

            /**
             * Orders first by Section ordinal. Within one section the header comes before every
             * friend, and friends follow FriendContact's status-then-display-name comparator; a
             * null on either side gives 0.
             */
            public static Comparator<FriendContactItem> SECTION_STATUS_NAME = new Comparator<FriendContactItem>() {
                @Override
                public int compare(FriendContactItem fci1, FriendContactItem fci2) {
                    int ret = 0;
                    if (fci1 != null && fci2 != null) {
                        if (fci1.mSection == fci2.mSection) {
                            if (fci1.mViewType == ViewType.ITEM) {
                                // Example in one section: friend against header gives 1, header
                                // against friend gives -1, two headers give 0.
                                ret = fci2.mViewType == ViewType.ITEM
                                        ? FriendContact.Comparators.STATUS_THEN_DISPLAY_NAME.compare(fci1.mFriendContact, fci2.mFriendContact)
                                        : 1;
                            } else {
                                ret = fci2.mViewType == ViewType.ITEM
                                        ? -1
                                        : 0;
                            }
                        } else {
                            ret = fci1.mSection.compareTo(fci2.mSection);
                        }
                    }
                    return ret;
                }

            };

        }

        /**
         * Declaration order is display order: INCOMING_REQUEST, ACTIVE_ONLINE, ACTIVE_OFFLINE,
         * then OUTGOING_REQUEST.
         */
        public static enum Section {
            INCOMING_REQUEST,
            ACTIVE_ONLINE,
            ACTIVE_OFFLINE,
            OUTGOING_REQUEST;
        }

        /**
         * Each constant records whether its rows are pinned and clickable; the ordinals are the
         * adapter's view type numbers.
         */
        public static enum ViewType {
            SECTION(true, false),
            ITEM(false, true);

            private final boolean mIsPinned;
            private final boolean mIsEnabled;

            private ViewType(boolean isPinned, boolean isEnabled) {
                mIsPinned = isPinned;
                mIsEnabled = isEnabled;
            }

            public static boolean isPinned(int viewType) {
                return viewType == ViewType.SECTION.ordinal()
                        ? ViewType.SECTION.mIsPinned
                        : viewType == ViewType.ITEM.ordinal()
                        ? ViewType.ITEM.mIsPinned
                        : false;
            }

            /**
             * Unknown types count as enabled, while SECTION is never enabled and ITEM always is.
             */
            public static boolean isEnabled(int viewType) {
                return viewType == ViewType.SECTION.ordinal()
                        ? ViewType.SECTION.mIsEnabled
                        : viewType == ViewType.ITEM.ordinal()
                        ? ViewType.ITEM.mIsEnabled
                        : true;
            }

        }

    }

    /**
     * Cached child views of one row; header rows fill only icon and text, so the button helpers
     * suit item rows alone.
     */
    private static class ViewHolder {
        ImageView mIcon;
        TextView mText;
        ImageButton mAcceptButton;
        ImageButton mCancelButton;
        ImageButton mOverflowButton;
        View mAcceptDivider;
        View mCancelDivider;
        View mOverflowDivider;

        /**
         * Each show or hide toggles a button with its divider; GONE removes both from the layout.
         */
        private void showAcceptButton() {
            mAcceptDivider.setVisibility(View.VISIBLE);
            mAcceptButton.setVisibility(View.VISIBLE);
        }

        private void hideAcceptButton() {
            mAcceptDivider.setVisibility(View.GONE);
            mAcceptButton.setVisibility(View.GONE);
        }

        private void showCancelButton() {
            mCancelDivider.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
        }

        private void hideCancelButton() {
            mCancelDivider.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }

        private void showOverflowButton() {
            mOverflowDivider.setVisibility(View.VISIBLE);
            mOverflowButton.setVisibility(View.VISIBLE);
        }

        private void hideOverflowButton() {
            mOverflowDivider.setVisibility(View.GONE);
            mOverflowButton.setVisibility(View.GONE);
        }

        private void enableButtons() {
            mAcceptButton.setEnabled(true);
            mCancelButton.setEnabled(true);
            mOverflowButton.setEnabled(true);
            mAcceptButton.setColorFilter(null);
            mCancelButton.setColorFilter(null);
            mOverflowButton.setColorFilter(null);
        }

        /**
         * Logged-out look: buttons not clickable and tinted with the shared dark filter.
         */
        private void disableButtons() {
            mAcceptButton.setEnabled(false);
            mCancelButton.setEnabled(false);
            mOverflowButton.setEnabled(false);
            mAcceptButton.setColorFilter(sDisabledColorFilter);
            mCancelButton.setColorFilter(sDisabledColorFilter);
            mOverflowButton.setColorFilter(sDisabledColorFilter);
        }

    }

}
