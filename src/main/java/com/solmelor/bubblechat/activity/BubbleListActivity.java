package com.solmelor.bubblechat.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.NotificationTracker;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.SessionCredentials;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.widget.BubbleHolderListAdapter;

import java.util.ArrayList;

/**
 * This class is used to allow the user to select a Bubble that he wants to Interact with
 * 
 */
public class BubbleListActivity extends GenericActivity implements AdapterView.OnItemClickListener {

	// CONSTANTS
	public static final String KEY_FROM_ACTIVITY_BUBBLE_LIST = "bubblechat.bundle.fromActivityBubbleList";

	// Actions
	public static final String ACTION_LAUNCH_ANONYMOUS_SESSION_FROM_TOUR = null;

	// INSTANCE VARIABLES
	// Handling a list of bubbles
	private PinnedSectionListView mListView;
	private BubbleHolderListAdapter mListAdapter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bubble_list);

		// Add custom title
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
		TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(
				R.id.action_bar_text_view_title);
		titleTextView.setText(R.string.app_name);

		// Set up the list adapter
		mListView = (PinnedSectionListView) findViewById(android.R.id.list);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		mListView.setShadowVisible(false);

		mListAdapter = new BubbleHolderListAdapter(this, mListView, R.layout.list_item_bubble_item,
				R.layout.list_item_bubble_section);
		mListView.setAdapter(mListAdapter);

		// Add item click listener for the listview
		mListView.setOnItemClickListener(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// add an option to create a bubble
		MenuItem createBubbleMenuItem = menu.add(Menu.NONE, R.id.menu_action_bar_create_bubble, 1,
				R.string.menu_action_bar_create_bubble);

		// setShowAsAction exists only from Honeycomb on, which is the reason for the NewApi
		// suppression on this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			createBubbleMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// This item is looked up but not added here, so the menu must already contain it when
			// this runs, or friendMenuItem is null.
			MenuItem friendMenuItem = menu.findItem(R.id.menu_action_bar_friend_list);
			friendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		createBubbleMenuItem.setIcon(R.drawable.ic_create_bubble);

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Update the version
		try {
			TextView versionNameTextView = (TextView) findViewById(R.id.bubble_list_text_view_version_name);
			PackageInfo versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Display the version with the server name and port the application is running on.
			if (BubbleChatService.getService() != null) {
				SessionCredentials sessionCredentials = ContentManager.getTemporary(this).getSession()
						.copyCredentials();
				versionNameTextView.setText(versionInfo.versionName + " | " + sessionCredentials.getHostPort());
			}
		} catch (PackageManager.NameNotFoundException e) { }

		SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME,
				Context.MODE_PRIVATE);

		// Check for preferences
		if (!settings.getBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI, false)) {
			checkForWifi();
		} else if (!settings.getBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_GPS, false)) {
			checkForGps();
		}

		// The code tells the service that this screen is in the foreground, and onPause clears it
		// by setting 0; the two calls must stay paired.
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_BUBBLE_LIST);

		// Clear notifications
		NotificationTracker.getInstance(this).cancelAllNewBubbleNotifications();

		// Update empty view
		updateListViewEmptyMessage();

		// Request bubble listing again
		requestBubbleListing();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
	 * long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		BubbleHolderListAdapter.BubbleHolderItem bubbleItem = (BubbleHolderListAdapter.BubbleHolderItem) parent
				.getAdapter().getItem(pos);
		// Go to the activity that allows to chat in a specific bubble
		Intent intent = new Intent(this, BubbleViewActivity.class);
		// The extra flag tells the bubble view activity it was opened from this list.
		intent.putExtra(ContentManager.KEY_BUBBLE_HOLDER, bubbleItem.getBubbleHolder());
		intent.putExtra(KEY_FROM_ACTIVITY_BUBBLE_LIST, true);
		startActivity(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v7.app.ActionBarActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		BubbleChatService.setCurrentActivity(0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean boolReturn = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Move to background
				moveTaskToBack(true);
				boolReturn = true;
			break;

			default:
				boolReturn = super.onKeyDown(keyCode, event);
		}

		return boolReturn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solmelor.bubblechat.activity.GenericActivity#updateActivityBasedOnConnectionStatus(com.
	 * solmelor.bubblechat.connection.Connection.Status)
	 */
	@Override
	protected void updateActivityBasedOnConnectionStatus(Connection.Status status) {
		super.updateActivityBasedOnConnectionStatus(status);
	}

	/**
	 * Send a request to the server telling that we want the list of all the bubbles near us.
	 * 
	 */
	private void requestBubbleListing() {
		if (BubbleChatService.getService() != null) {
			// Both the service and its content manager can be missing, in which case no request is
			// sent and the list keeps its current content.
			if (BubbleChatService.getService().getContentManager() != null) {
				BubbleChatService.getService().getContentManager().offerClientRequest(ClientRequest.newBubbleListing());
			}
		}
	}

	/**
	 * updates the list view empty text view content.
	 */
	private void updateListViewEmptyMessage() {
		// Update empty view
		TextView emptyView = (TextView) mListView.getEmptyView();
		emptyView.setText(R.string.bubble_list_empty_no_bubbles);
	}

	@Override
	protected void updateViewWithBroadcastContent(Bundle info, int responseCode) {

		switch (responseCode) {
			case Action.CODE_BUBBLE_LISTING_VALUE:
				ArrayList<BubbleHolder> bubbleList = info.getParcelableArrayList(ContentManager.KEY_BUBBLE_HOLDER_LIST);

				// Clear the list, we will replace it with the list received from the Server
				mListAdapter.clear();

				if ((bubbleList != null) && (bubbleList.size() != 0)) {

					Logger.i(false, subActivityName, bubbleList.size() + " Bubbles");

					for (BubbleHolder holder : bubbleList) {
						BubbleHolderListAdapter.BubbleHolderItem item = new BubbleHolderListAdapter.BubbleHolderItem(
								BubbleHolderListAdapter.BubbleHolderItem.ViewType.ITEM, holder);
						mListAdapter.add(item);
					}
					// Sort the list to display it well
					mListAdapter.sort(BubbleHolderListAdapter.BubbleHolderItem.Comparators.SECTION_STATUS_NAME);
				}

				// updates the listview empty text view
				updateListViewEmptyMessage();

			break;

			// A newly created bubble is added alone and the list is sorted again, without asking
			// the server for the full listing.
			case Action.CODE_BUBBLE_CREATION_NOTIFICATION_VALUE:
				// Add the bubble to the list adapter
				BubbleHolder bubbleHolder = info.getParcelable(ContentManager.KEY_BUBBLE_HOLDER);

				Logger.d(false, subActivityName, "CODE_BUBBLE_CREATION_NOTIFICATION_VALUE");

				// add the bubble to the list and order it
				if (bubbleHolder != null) {
					BubbleHolderListAdapter.BubbleHolderItem item = new BubbleHolderListAdapter.BubbleHolderItem(
							BubbleHolderListAdapter.BubbleHolderItem.ViewType.ITEM, bubbleHolder);
					mListAdapter.add(item);
					// Sort the list to display it well
					mListAdapter.sort(BubbleHolderListAdapter.BubbleHolderItem.Comparators.SECTION_STATUS_NAME);
				}

				// updates the listview empty text view
				updateListViewEmptyMessage();

			break;

			case Action.CODE_BUBBLE_CREATION_DENIED_VALUE:
				// the server answers an error when a bubble creation is denied
				// update the UI with this information to let the user know that the operation failed.
				showLongToastWithText(R.string.toast_bubbleCreationDenied);

			break;
		}

	}
}
