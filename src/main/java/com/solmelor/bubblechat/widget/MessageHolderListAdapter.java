/*
 * An ArrayAdapter that binds each MessageHolder to a row holding a text view and an avatar image
 * in a BubbleViewListView. It also adds a fixed header above the rows. For each sender display
 * name it keeps a sorted set of participation snapshots, so messages from different participations
 * that share a name each get a distinct index when the row text is built. A row can be tapped to
 * open a popup menu for private chat or a friend request, but only when the user is logged in, the
 * session is identified and the sender is not anonymous. Callers keep the scroll position across
 * content changes by calling rememberListViewState before the change and
 * restoreListViewStateAndScrollUpIfAtTop after it. Bulk loads suppress per-item change
 * notifications and notify once.
 */
package com.solmelor.bubblechat.widget;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.MessageHolder;
import com.solmelor.bubblechat.content.ParticipationSnapshot;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

public final class MessageHolderListAdapter extends ArrayAdapter<MessageHolder> {
	
	private static final boolean DEBUG = false;
	
	private static final String CLASSTAG = MessageHolderListAdapter.class.getSimpleName();
	
	private int mLayoutResource;
	
	private int mTextViewResourceId = 0;
	
	private int mImageViewResourceId = 0;	
	
	private Activity mActivity;
		
	private LayoutInflater mLayoutInflater;
	
	private BubbleViewListView mListView;
	
	/**
	 * Guards mDisplayNameInstances in add, addAll, insert and clear.
	 */
	private final Object mDisplayNameInstancesLock = new Object();
	
	/**
	 * Maps each sender display name to the participations seen under that name, with at most one
	 * snapshot per participation id.
	 */
	private Map<String, TreeSet<ParticipationSnapshot>> mDisplayNameInstances;
	
	private final Session.Type mSessionType;

	/**
	 * Scroll state saved by rememberListViewState and consumed once by
	 * restoreListViewStateAndScrollUpIfAtTop.
	 */
	private MessageHolder mFirstVisibleMessageHolder = null;
	
	private int mFirstVisibleMessageHolderOffset = 0;
	
	private boolean mShouldScrollUpOnRestoration = false;
	
	private boolean mHasInitialContent = false;
	
	/**
	 * Only LOGGED_IN_UNSYNCHRONIZED counts as logged in. The value decides whether rows are
	 * tappable.
	 */
	private boolean mLoggedIn = false;
	
	public MessageHolderListAdapter(Activity activity, BubbleViewListView listView, int layoutResource, int themedTextViewResourceId, int themedImageViewResourceId) {
			super(activity, layoutResource, themedTextViewResourceId);
    	
			mActivity = activity;
			mLayoutResource = layoutResource;
			mListView = listView;
			mLayoutInflater = LayoutInflater.from(getContext());
			{
				//
				//	Inflate and add the default header of the messages list.
				//

				final View headerView = mLayoutInflater.inflate(R.layout.list_view_header_default, mListView, false);
				// The header is added as non-selectable and sits at list position 0, ahead of the
				// adapter's items.
				mListView.addHeaderView(headerView, null, false);
			}
			mImageViewResourceId = themedImageViewResourceId;
			mTextViewResourceId = themedTextViewResourceId;
			mDisplayNameInstances = new Hashtable<String, TreeSet<ParticipationSnapshot>>();
			// The session type is read only once, here. Later type changes do not affect row
			// touchability.
			mSessionType = ContentManager.getTemporary(mActivity).getSession().getType();
			mLoggedIn = Session.Status.LOGGED_IN_UNSYNCHRONIZED == ContentManager.getTemporary(mActivity).getSession().getStatus() ? true : false; 
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.v(DEBUG, CLASSTAG, "getView() for position " + position);
		if (convertView == null) {
			// A row is inflated only when the list has no recycled view to reuse.
			convertView = mLayoutInflater.inflate(mLayoutResource, null);
		}
		TextView senderAndMessageView = null;
		ImageView senderAvatarView = null;		
		try {
		  if (mTextViewResourceId != 0) {
		  	senderAndMessageView = (TextView) convertView.findViewById(mTextViewResourceId);
		  }
		  if (mImageViewResourceId != 0) {
		  	senderAvatarView = (ImageView) convertView.findViewById(mImageViewResourceId);
		  }
		} catch (ClassCastException e) {
			Logger.e(true, CLASSTAG, "You must supply a resource IDs for a TextView and an ImageView");
		}
		// Both resource ids must be non-zero and must resolve to the right view types. Otherwise
		// every row bind throws.
		if (senderAndMessageView == null || senderAvatarView == null) {
			throw new IllegalStateException("MessageHolderListAdapter requires IDs for a TextView and an ImageView");
		}
		final MessageHolder message = getItem(position);
		final int senderAvatarId = message.getAvatarId();
		final TreeSet<ParticipationSnapshot> displayNameInstances = mDisplayNameInstances.get(message.getSenderDisplayName());  		  		
		//
		//	Make into ArrayList and find index of this message's participation
		//

		final ArrayList<ParticipationSnapshot> displayNameInstancesArrayList = new ArrayList<ParticipationSnapshot>(displayNameInstances);
		// The index stays -1 when none of the snapshots under this display name has the message's
		// participation id.
		int participantNumber = -1;
		for (ParticipationSnapshot ps : displayNameInstancesArrayList) {
			long pId = message.getParticipationId();
			if (pId == ps.getParticipationId()) {
				// The index is this participation's rank in the sorted set. For example, if two
				// participations share a name and this message's snapshot sorts second, the index
				// passed on is 1.
				participantNumber = displayNameInstancesArrayList.indexOf(ps);
			}
		}
		// The listener and background are set on every bind, because a recycled row may still
		// carry settings from another message.
		setupClickListener(convertView, message);

		senderAndMessageView.setText(message.getDisplayableString(participantNumber));
		// The avatar id and target view are handed to AvatarManager, which handles putting the
		// image into the row.
		AvatarManager.getInstance(getContext()).requestAvatarImage(senderAvatarId, senderAvatarView);
		return convertView;

	}

	private void setupClickListener(View convertView, final MessageHolder message) {
		final boolean isSessionIdentified = (mSessionType == Session.Type.IDENTIFIED);
		final boolean isParticipantIdentified = !message.isParticipantAnonymous();
		// All four conditions must hold for a row to be tappable, including a positive
		// participation id.
		final boolean touchable = mLoggedIn && isSessionIdentified && isParticipantIdentified && message.getParticipationId() > 0;
		if ( touchable ) {				
			convertView.setBackgroundResource(R.drawable.list_item_selector_background);
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The popup is anchored to the tapped row and built fresh on each tap.
					PopupMenu popup = new PopupMenu(getContext(), v);

					PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							boolean rValue = false;
							if (message != null) {
								final int itemId = menuItem.getItemId();
								switch (itemId) {
									case R.id.menu_item_participant_chat: {
										DialogUtils.showParticipantPrivateChatDialog(mActivity, message);
										Logger.w(DEBUG, CLASSTAG, "participationId: " + message.getParticipationId());
										rValue = true;
										break;
									}
									case R.id.menu_item_send_friend_request: {
										int participationId = message.getParticipationId();
										Logger.w(DEBUG, CLASSTAG, "participationId: " + participationId);
										// A friendship request is queued on ContentManager only
										// for a positive participation id.
										if ( participationId > 0 ) {
											final ClientRequest clientRequest = ClientRequest.newFriendship(participationId);
											ContentManager.getInstance(getContext()).offerClientRequest(clientRequest);
										}
										rValue = true;
										break;
									}
								}
							}
							// Menu ids other than the two handled here return false, which leaves
							// the click unconsumed.
							return rValue;
						}
									
							
					};
					popup.setOnMenuItemClickListener(menuItemClickListener);				
					MenuInflater menuInflater = popup.getMenuInflater();
					menuInflater.inflate(R.menu.menu_popup_bubble_view_item, popup.getMenu());
					popup.show();
				}
			};
			convertView.setOnClickListener(onClickListener);
		} else {
			// Clearing the background and listener stops a recycled row from staying tappable for
			// a message that does not qualify.
			convertView.setBackgroundResource(0);
			convertView.setOnClickListener(null);
		}
	}


	public void rememberListViewState() {
		// Nothing is saved for an empty adapter, so any earlier saved state is kept.
		if (!isEmpty()) {
			final int firstVisiblePosition = mListView.getFirstVisiblePosition();
			final View firstView = mListView.getChildAt(firstVisiblePosition);
			// A top offset is recorded only when the list shows position 0, which is the header.
			// That case also sets the flag that asks for a scroll up on restore.
			if (firstVisiblePosition == 0 && firstView != null) {
				mFirstVisibleMessageHolderOffset = firstView.getTop();
				mShouldScrollUpOnRestoration = true;
			} else {
				mFirstVisibleMessageHolderOffset = 0;
				mShouldScrollUpOnRestoration = false;
			}
			// If the visible position is outside the adapter's item count, the saved state is
			// cleared instead of pointing at a missing item.
			if (getCount() > firstVisiblePosition) {
				mFirstVisibleMessageHolder = getItem(firstVisiblePosition);
			} else {
				mFirstVisibleMessageHolder = null;
				mFirstVisibleMessageHolderOffset = 0;
				mShouldScrollUpOnRestoration = false;
			}
		}
	}
	
	public void restoreListViewStateAndScrollUpIfAtTop() {
		if (mFirstVisibleMessageHolder == null) {
			mFirstVisibleMessageHolderOffset = 0;
			mShouldScrollUpOnRestoration = false;
		} else {
			// The saved message's current index is used, so it is found again even if items were
			// added before it.
			final int position = getPosition(mFirstVisibleMessageHolder);
			mListView.setSelectionFromTop(position, mFirstVisibleMessageHolderOffset);
			if (mShouldScrollUpOnRestoration) {
				// When the saved view was at the top, the list smooth-scrolls one position above
				// the restored item.
				mListView.smoothScrollToPosition(position - 1);
			}
			// The saved state is cleared after use, so a second restore without a new remember
			// does nothing.
			mFirstVisibleMessageHolder = null;
			mFirstVisibleMessageHolderOffset = 0;
			mShouldScrollUpOnRestoration = false;
		}
	}
	
	@Override
	public void add(MessageHolder messageHolder) {
		synchronized (mDisplayNameInstancesLock) {
			//  keep track of instances that share the displayName.
			final String displayNameKey = messageHolder.getSenderDisplayName();
			TreeSet<ParticipationSnapshot> instances = mDisplayNameInstances.get(displayNameKey);
			ParticipationSnapshot currentInstance = messageHolder.getParticipationSnapshot();
			if (instances != null) {				
				boolean doesInstancesContainInstance = false;
				// Duplicates are detected by participation id rather than by the set's own
				// ordering, so each participation is added only once per name.
				for (ParticipationSnapshot instance : instances) {
					if (instance.getParticipationId() == currentInstance.getParticipationId()) {
						doesInstancesContainInstance = true;
						break;
					}
				}
				if (!doesInstancesContainInstance) {
					instances.add(currentInstance);
				}
			} else {
				instances = new TreeSet<ParticipationSnapshot>();
				instances.add(currentInstance);
				mDisplayNameInstances.put(displayNameKey, instances);
			}
		}
		// The message is added to the list outside the lock. It notifies the list only while
		// setNotifyOnChange is true.
		super.add(messageHolder);
	}
	
	@Override
	public void addAll(Collection<? extends MessageHolder> collection) {
		setNotifyOnChange(false);
		// This lock is reentrant with the one taken inside add, so a whole batch is recorded
		// without another thread's add or clear running in between.
		synchronized (mDisplayNameInstancesLock) {
			for (final MessageHolder message : collection) {
				this.add(message);
			}
		}
		// Re-enabling notification does not notify by itself, so the caller must call
		// notifyDataSetChanged.
		setNotifyOnChange(true);
	}
	
	@Override
	public void addAll(MessageHolder ... messages) {
		setNotifyOnChange(false);
		synchronized (mDisplayNameInstancesLock) {
			for (final MessageHolder message : messages) {
				this.add(message);
			}
		}
		setNotifyOnChange(true);
	}

	@Override
	public void insert(MessageHolder object, int index) {
		synchronized (mDisplayNameInstancesLock) {
			// The sender's participation is tracked as add() tracks it, so getView finds its set.
			TreeSet<ParticipationSnapshot> instances = mDisplayNameInstances.get(object.getSenderDisplayName());
			if (instances == null) {
				instances = new TreeSet<ParticipationSnapshot>();
				mDisplayNameInstances.put(object.getSenderDisplayName(), instances);
			}
			boolean doesInstancesContainInstance = false;
			for (ParticipationSnapshot instance : instances) {
				// Matches by participation id, as add does. The loop keeps going after a match,
				// but the result is the same.
				doesInstancesContainInstance |= instance.getParticipationId() == object.getParticipationId();
			}
			if (!doesInstancesContainInstance) {
				instances.add(object.getParticipationSnapshot());
			}
		}
		super.insert(object, index);
	}
	
	@Override
	public void remove(MessageHolder messageHolder) {
		super.remove(messageHolder);
	}

	
	/**
	 * @return whether or not we have put at least one MessageHolder into the MessageHolderListAdapter since it was last cleared.
	 */
	public boolean hasInitalContent() {
		return mHasInitialContent;
	}
	public void setHasInitalContent(boolean hasInitalContent) {
		mHasInitialContent = hasInitalContent;
	}

	@Override
	public void clear() {
		synchronized (mDisplayNameInstancesLock) {
			mDisplayNameInstances.clear();
		}
		super.clear();
		// Clearing resets the initial-content flag along with the items and the display-name sets.
		mHasInitialContent = false;
	}

	
	
	@Override
	public void sort(Comparator<? super MessageHolder> comparator) {
		// Notification is suppressed during the sort, so addAllThenSortThenNotify redraws only
		// once after adding and sorting.
		setNotifyOnChange(false);
		super.sort(comparator);
		setNotifyOnChange(true);
	}

	public void addAllThenSortThenNotify(final Collection<? extends MessageHolder> messageHolders, final Comparator<? super MessageHolder> comparator) {
		addAll(messageHolders);
		sort(comparator);
		notifyDataSetChanged();
	}

	public void onSessionStatusChanged(Session.Status newStatus) {
		final boolean loggedIn = newStatus == Session.Status.LOGGED_IN_UNSYNCHRONIZED ? true : false; 
		// The list is redrawn only when login state actually flips, so getView can recompute which
		// rows are tappable.
		if (loggedIn != mLoggedIn) {
			mLoggedIn = loggedIn;
			notifyDataSetChanged();
		}
	}
	
	
}
