/*
 * Shows the user's friends in a list with pinned section headers and turns the actions on each row
 * into server requests. The adapter reports accept, cancel and overflow clicks back here. Each
 * action sends its friendship modification and then a new friend-list account-info request, so the
 * list is rebuilt from the server's reply rather than edited in place. Picking "location" for an
 * active friend stores that friend in mFriendForMap, registers this activity with ContactManager
 * as location listener and asks for the friend's position. onContactLocationReceived then either
 * opens FriendLocationActivity with that friend or shows why it cannot. Both ContactManager
 * listeners for friends are cleared in onPause.
 */
package com.solmelor.bubblechat.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.NotificationTracker;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.Contact;
import com.solmelor.bubblechat.content.ContactLocation;
import com.solmelor.bubblechat.content.ContactManager;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.FriendContact;
import com.solmelor.bubblechat.content.FriendLocation;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.request.AccountInfoRequest;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.request.FriendshipModificationRequest;
import com.solmelor.bubblechat.util.DialogUtils;
import com.solmelor.bubblechat.widget.FriendContactAdapter;

public class FriendListActivity extends GenericActivity implements
		FriendContactAdapter.FriendContactActionListener, ContactManager.ContactLocationListener {

	private static final boolean DEBUG = false;
	private static final String CLASSTAG = FriendListActivity.class
			.getSimpleName();

	private FriendContactAdapter mListAdapter;
	private PinnedSectionListView mListView;

	// so we can display their surroundings in FriendLocationActivity
	private FriendContact mFriendForMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the support progress bar a spinner; later calls only toggle its visibility.
		setSupportProgressBarIndeterminate(true);
		setContentView(R.layout.activity_friend_list);

		final ActionBar act = getSupportActionBar();
		act.setDisplayHomeAsUpEnabled(true);
		act.setDisplayShowTitleEnabled(false);
		// The title is drawn by a custom action bar layout instead of the default title, which is
		// hidden above.
		act.setCustomView(R.layout.action_bar_custom_title);
		final TextView textViewTitle = (TextView) act.getCustomView()
				.findViewById(R.id.action_bar_text_view_title);
		textViewTitle.setText(R.string.title_activity_friend_list);

		mListView = (PinnedSectionListView) findViewById(android.R.id.list);
		// While the adapter has no rows, the list shows this empty view; updateEmptyTextRes
		// changes its text when the connection drops.
		mListView.setEmptyView(findViewById(android.R.id.empty));
		mListView.setShadowVisible(false);

		// The adapter gets the list view itself plus two layouts: one for friend rows and one for
		// the section headers that PinnedSectionListView keeps pinned.
		mListAdapter = new FriendContactAdapter(this, mListView,
				R.layout.list_item_friend_item, R.layout.list_item_friend_section);
		mListView.setAdapter(mListAdapter);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The shared menu may contain a friend-list entry, which is pointless on this screen, so
		// it is hidden and disabled; the null check covers menus without it.
		final MenuItem item = menu.findItem(R.id.menu_action_bar_friend_list);
		if (item != null) {
			item.setVisible(false).setEnabled(false);
		}

		final MenuItem itemRefresh = menu.add(Menu.NONE, R.id.menu_action_bar_refresh,
				1, R.string.menu_action_bar_refresh);
		// setShowAsAction only exists from API 11, which is why the call is version-guarded and
		// lint's NewApi check is suppressed; on older devices refresh stays in the overflow menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			itemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		itemRefresh.setIcon(R.drawable.ic_refresh);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		case R.id.menu_action_bar_refresh:
			// The spinner is shown and the list made unclickable while the friend-list request is
			// pending.
			setSupportProgressBarIndeterminateVisibility(true);
			mListView.setClickable(false);
			final ClientRequest request = ClientRequest
					.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
			sendClientRequest(request);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tells the service which screen is in front; onPause resets this to 0.
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_FRIEND_LIST);

		// The user is now looking at friend requests, so the pending new-friendship notification
		// is dismissed.
		NotificationTracker.getInstance(this).cancelNewFriendshipRequest();
		// Friend contact updates from ContactManager go straight to the adapter until onPause
		// unregisters it.
		ContactManager.getInstance(this).setContactUpdateListener(mListAdapter, Contact.ContactType.FRIEND);

		// check to see if we have a connection. if not, redirect to the
		// login activity.
		if (BubbleChatService.getService() != null
				&& BubbleChatService.getService().getConnection() != null) {
			// With a live connection the screen is adjusted to its status; with no service or no
			// connection the user is sent to LoginActivity and this activity finishes.
			final Connection.Status status = BubbleChatService.getService().getConnection().getStatus();
			updateActivityBasedOnConnectionStatus(status);
		} else {
			final Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

		setSupportProgressBarVisibility(true);
		mListView.setClickable(false);
		// From here on, row button clicks reach onAcceptClicked, onCancelClicked and
		// onOverflowClicked.
		mListAdapter.setFriendActionListener(this);

		final ClientRequest request = ClientRequest
				.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
		// The list is fetched again on every resume, so coming back from another screen shows the
		// server's current friend list.
		sendClientRequest(request);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ContactManager.getInstance(this).setContactUpdateListener(null, Contact.ContactType.FRIEND);
		ContactManager.getInstance(this).setContactLocationListener(null, Contact.ContactType.FRIEND);
		BubbleChatService.setCurrentActivity(0);
	}

	@Override
	protected void updateActivityBasedOnConnectionStatus(
			Connection.Status status) {
		super.updateActivityBasedOnConnectionStatus(status);

		if (!isConnectionAndSessionOK()) {
			// continue to display the list of friends, but disable all buttons
			// as we are now disconnected
			setSupportProgressBarVisibility(true);
			mListView.setClickable(false);
			// The rows stay visible, but an empty list now reads as not connected instead of
			// having no friends.
			mListAdapter.updateEmptyTextRes(R.string.friend_list_empty_not_connected);
		}
	}

	@Override
	protected void handleSessionStatus(Session.Status status) {
		super.handleSessionStatus(status);

		// Once connection and session are OK again, the friend list is fetched afresh.
		if (isConnectionAndSessionOK()) {
			setSupportProgressBarVisibility(true);
			mListView.setClickable(false);

			ClientRequest request = ClientRequest
					.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
			sendClientRequest(request);
		} else {
			setSupportProgressBarVisibility(true);
			mListView.setClickable(false);
			// Any other session status is passed to the adapter as LOGGED_OUT, and the redraw
			// makes the adapter's new state visible.
			mListAdapter.onSessionStatusChanged(Session.Status.LOGGED_OUT);
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void handleSessionType(Session.Type type) {
		super.handleSessionType(type);

		// Only IDENTIFIED sessions may stay on this screen; any other type closes it, and a null
		// type leaves it open.
		if (type != null && type != Session.Type.IDENTIFIED) {
			finish();
		}
	}

	@Override
	public void onAcceptClicked(FriendContact friend) {
		// The adapter enters its refreshing state before any request goes out.
		mListAdapter.startRefreshing();

		final FriendContact.FriendshipStatus status = friend.getFriendshipStatus();
		// sanity checks
		if (status == FriendContact.FriendshipStatus.INBOUND) {
			// accept a user request
			ClientRequest request = ClientRequest
					.newFriendshipModification(friend.getId(),
							FriendshipModificationRequest.Modification.ACCEPT);
			sendClientRequest(request);
		}

		// refresh friend list accordingly
		ClientRequest request = ClientRequest
				.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
		// Sent after the modification, and also sent when no modification was sent.
		sendClientRequest(request);
	}

	@Override
	public void onCancelClicked(FriendContact friend) {
		mListAdapter.startRefreshing();

		final FriendContact.FriendshipStatus status = friend.getFriendshipStatus();
		// INBOUND becomes REFUSE, OUTBOUND becomes CANCEL; any other status, such as ACTIVE, only
		// triggers the refresh below.
		if (status == FriendContact.FriendshipStatus.INBOUND) {
			// refuse a user request
			ClientRequest request = ClientRequest
					.newFriendshipModification(friend.getId(),
							FriendshipModificationRequest.Modification.REFUSE);
			sendClientRequest(request);
		} else if (status == FriendContact.FriendshipStatus.OUTBOUND) {
			// cancel a pending user request
			ClientRequest request = ClientRequest
					.newFriendshipModification(friend.getId(),
							FriendshipModificationRequest.Modification.CANCEL);
			sendClientRequest(request);
		}

		// refresh friend list accordingly
		ClientRequest request = ClientRequest
				.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
		sendClientRequest(request);
	}

	@Override
	public void onOverflowClicked(final FriendContact friend, View view) {

		final FriendContact.FriendshipStatus status = friend.getFriendshipStatus();
		// The overflow menu exists only for ACTIVE friendships; clicks on other rows do nothing.
		if (status == FriendContact.FriendshipStatus.ACTIVE) {

			// Stored before the menu opens so a later location reply can be matched to this
			// friend; each overflow click on an active friend replaces it.
			mFriendForMap = friend;

			PopupMenu popup = new PopupMenu(this, view);
			PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean handled = true;
					switch (item.getItemId()) {
					// Removal follows the same order as the row buttons: REMOVE first, then a
					// friend-list refresh.
					case R.id.menu_item_remove_friend:
						mListAdapter.startRefreshing();
						ClientRequest request1 = ClientRequest
								.newFriendshipModification(friend.getId(),
										FriendshipModificationRequest.Modification.REMOVE);
						sendClientRequest(request1);

						// refresh friend list accordingly
						ClientRequest request2 = ClientRequest
								.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
						sendClientRequest(request2);
						break;
					// Chat starts no request here; it opens the private chat dialog for this
					// friend.
					case R.id.menu_item_friend_chat:
						mListAdapter.startRefreshing();
						DialogUtils.showFriendPrivateChatDialog(
								FriendListActivity.this, friend);
						break;
					case R.id.menu_item_friend_location:
						mListAdapter.startRefreshing();
						// The listener is registered just before the request so that the reply
						// reaches onContactLocationReceived; onPause clears it again.
						ContactManager.getInstance(FriendListActivity.this)
								.setContactLocationListener(
										FriendListActivity.this,
										Contact.ContactType.FRIEND);
						ClientRequest request = ClientRequest
								.newFriendLocation(friend.getId());
						sendClientRequest(request);
						break;
					default:
						// Unknown items return false so the popup can pass them on.
						handled = false;
						break;
					}

					return handled;
				}
			};

			popup.setOnMenuItemClickListener(menuListener);
			popup.inflate(R.menu.menu_popup_friend_list_active_item_overflow);

			// chat and location are only offered for online friends
			if (!friend.isOnline()) {
				popup.getMenu().removeItem(R.id.menu_item_friend_chat);
				popup.getMenu().removeItem(R.id.menu_item_friend_location);
			}
			popup.show();
		}
	}

    @Override
    public void onContactLocationReceived(ContactLocation location, Contact.ContactType type) {
        // Location replies for other contact types are ignored.
        if (type == Contact.ContactType.FRIEND) {
            Logger.d(DEBUG, CLASSTAG, "onContactLocationReceived/FriendshipId=" + location.getId());
            // The reply must be for the friend last picked in the overflow menu. For example, if
            // the menu was opened for friend 7 and then for friend 9, a late reply for 7 is only
            // logged.
            if (mFriendForMap != null && mFriendForMap.getId() == location.getId()) {
                FriendLocation friendLoc = (FriendLocation) location;
                // The location is stored on the friend before the OK case parcels it, so
                // FriendLocationActivity starts with a known position.
                mFriendForMap.setLocation(friendLoc);
                switch(friendLoc.getStatus()) {
                    case INVALID_FRIENDSHIP:
                        // Each failure status toasts the friend's display name with its reason and
                        // then refreshes the list, because the friendship or online state has
                        // changed.
                        showLongToastWithText(
                                getResources().getString(R.string.toast_friend_is_no_longer_your_friend, mFriendForMap.getDisplayName())
                        );
                        // refresh user's friend list
                        ClientRequest request = ClientRequest.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
                        sendClientRequest(request);
                        break;
                    case NOT_SHARED:
                        showLongToastWithText(
                                getResources().getString(R.string.toast_friend_is_no_longer_sharing_his_location, mFriendForMap.getDisplayName())
                        );
                        // refresh user's friend list
                        ClientRequest request2 = ClientRequest.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
                        sendClientRequest(request2);
                        break;
                    case OFFLINE:
                        showLongToastWithText(
                                getResources().getString(R.string.toast_friend_is_no_longer_online, mFriendForMap.getDisplayName())
                        );
                        // refresh user's friend list
                        ClientRequest request3 = ClientRequest.newAccountInfo(AccountInfoRequest.Info.FRIEND_LIST);
                        sendClientRequest(request3);
                        break;
                    case OK:
                        // FriendLocationActivity reads the friend back from this bundle, stored
                        // under KEY_FRIEND inside the KEY_BUNDLE extra.
                        Bundle b = new Bundle();
                        b.putParcelable(ContentManager.KEY_FRIEND,
                                mFriendForMap);

                        final Intent intent = new Intent(this, FriendLocationActivity.class);
                        intent.putExtra(ContentManager.KEY_BUNDLE, b);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status only ends the adapter's refreshing state.
                        mListAdapter.stopRefreshing();
                        break;
                }
            } else {
                Logger.d(DEBUG, CLASSTAG, "onContactLocationReceived/BAD ID " + location.getId());
            }
        }
    }
}
