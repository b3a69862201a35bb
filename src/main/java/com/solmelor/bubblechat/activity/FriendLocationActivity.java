/*
 * Shows one friend's position on an osmdroid map and keeps asking the server for updates. The
 * friend arrives parceled in the intent. The activity serves as the IMyLocationProvider of a
 * MyLocationNewOverlay, so the overlay's location marker shows the friend's reported position, not
 * the device's. onResume registers for friend location replies and sends the first request. A
 * reply for this friend moves the overlay and the camera, or closes the screen with a toast when
 * the friend is no longer reachable. Unless a reply closes the screen, a delayed message makes
 * FriendLocationHandler send the next request 30 seconds later. onPause drops queued messages and
 * unregisters.
 */
package com.solmelor.bubblechat.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.Contact;
import com.solmelor.bubblechat.content.ContactLocation;
import com.solmelor.bubblechat.content.ContactManager;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.FriendContact;
import com.solmelor.bubblechat.content.FriendLocation;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.widget.FriendMapView;

import java.lang.ref.WeakReference;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class FriendLocationActivity extends GenericActivity implements
		IMyLocationProvider, ContactManager.ContactLocationListener, View.OnClickListener {

	private static final boolean DEBUG = false;
	/**
	 * Delay in milliseconds between a location reply and the next request: 30 × 1000 = 30 000 ms,
	 * or 30 s.
	 */
	private static final int FRIEND_LOCATION_REQUEST_DELAY = 30 * 1000;
	/**
	 * The what code of the queued re-request message; onPause removes messages by this code.
	 */
	private static final int WHAT_FRIEND_LOCATION_REQUEST = 100;
	private static final String CLASSTAG = FriendLocationActivity.class
			.getSimpleName();

	private FriendMapView mMapView;
	private MyLocationNewOverlay mFriendLocationOverlay;
	private FriendContact mFriend;
	/**
	 * A Handler built without a Looper binds to the thread that creates it, here the activity's
	 * main thread.
	 */
	private final FriendLocationHandler mHandler = new FriendLocationHandler(this);

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_location);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
		TextView textViewTitle = (TextView) getSupportActionBar()
				.getCustomView().findViewById(R.id.action_bar_text_view_title);
		textViewTitle.setText(R.string.title_activity_friend_location);

		mMapView = (FriendMapView) findViewById(R.id.friend_location_map_view);
        // Reads the friend that FriendListActivity stored under KEY_FRIEND inside the KEY_BUNDLE
        // extra.
        mFriend = getIntent().getBundleExtra(ContentManager.KEY_BUNDLE).getParcelable(ContentManager.KEY_FRIEND);

		// Without a friend there is nothing to show, so the overlay is only set up when one is
		// present.
		if (mFriend == null) {
			finish();
		} else {
			setupCurrentLocationOverlayForMapView();
		}
	}

    @Override
	protected void onResume() {
		super.onResume();

		ContactManager.getInstance(this).setContactLocationListener(this, Contact.ContactType.FRIEND);

		// request a friend location update
		ClientRequest request = ClientRequest.newFriendLocation(mFriend.getId());
		// The first request goes out right away on each resume; later ones come from the handler.
		sendClientRequest(request);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// remove all pending location requests
        mHandler.removeMessages(WHAT_FRIEND_LOCATION_REQUEST);
		// From now on, friend location replies no longer reach this activity.
		ContactManager.getInstance(this).setContactLocationListener(null, Contact.ContactType.FRIEND);
	}

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Static and holding the activity only weakly, so a delayed message still queued does not keep
	 * a closed activity from being collected.
	 */
	private static class FriendLocationHandler extends Handler {

		private final WeakReference<FriendLocationActivity> mActivityRef;

		public FriendLocationHandler(FriendLocationActivity activity) {
			mActivityRef = new WeakReference<FriendLocationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case WHAT_FRIEND_LOCATION_REQUEST:

				FriendLocationActivity activity = mActivityRef.get();
				// The activity may already have been collected when the delayed message fires; the
				// request is then skipped.
				if (activity != null) {
					// arg1 carries the friend id put there by Message.obtain in
					// onContactLocationReceived.
					ClientRequest request = ClientRequest.newFriendLocation(msg.arg1);
					activity.sendClientRequest(request);
				}
				break;

			default:
				break;
			}
		}
	}

	private final void setupCurrentLocationOverlayForMapView() {
		Logger.d(DEBUG, CLASSTAG, "setupCurrentLocationOverlayForMapView");

		// init overlay
		mFriendLocationOverlay = new MyLocationNewOverlay(this, this, mMapView);
		// This activity is its own provider. startLocationProvider does nothing, so the overlay
		// only moves when this class calls onLocationChanged.
		mFriendLocationOverlay.enableMyLocation(this);
		// Following keeps the map centred on each position the overlay receives.
		mFriendLocationOverlay.enableFollowLocation();
		mFriendLocationOverlay.setOptionsMenuEnabled(false);
		mFriendLocationOverlay.setDrawAccuracyEnabled(false);
		mMapView.getOverlayManager().add(mFriendLocationOverlay);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        // push the friend's known location to the overlay on the main thread
		if (hasFocus) {
			// Once the window has focus, the stored friend location is posted to the main thread
			// and handed to the overlay as its first position.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					final ContactLocation locWrapper = mFriend.getLocation();
					mFriendLocationOverlay.onLocationChanged(locWrapper.getLocation(), FriendLocationActivity.this);
				}
			});
		}
	}

	@Override
	public Location getLastKnownLocation() {
		// The overlay's last known location is the friend's stored one.
		ContactLocation locWrapper = mFriend.getLocation();
		return locWrapper.getLocation();
	}

	@Override
	public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
		// do nothing
		return true;
	}

	@Override
	public void stopLocationProvider() {
		// do nothing
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// do nothing
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// do nothing
	}

	@Override
	public void onContactLocationReceived(ContactLocation location, Contact.ContactType type) {
		if (type == Contact.ContactType.FRIEND) {
			Logger.d(DEBUG, CLASSTAG, "onContactLocationReceived");
			// Only a reply for this activity's friend changes the map; replies for other friends
			// still reach the rescheduling below.
			if (location.getId() == mFriend.getId()) {
				Logger.d(DEBUG, CLASSTAG, "mFriendLocationOverlay.onLocationChanged");
				FriendLocation friendLoc = (FriendLocation) location;
				mFriend.setLocation(friendLoc);
				switch(friendLoc.getStatus()) {
					// Each failure status shows the friend's name with its reason and then
					// finishes; the return skips the rescheduling, so polling stops.
					case INVALID_FRIENDSHIP:
						showLongToastWithText(
								getResources().getString(R.string.toast_friend_is_no_longer_your_friend, mFriend.getDisplayName())
						);
						finish();
						return;
					case NOT_SHARED:
						showLongToastWithText(
								getResources().getString(R.string.toast_friend_is_no_longer_sharing_his_location, mFriend.getDisplayName())
						);
						finish();
						return;
					case OFFLINE:
						showLongToastWithText(
								getResources().getString(R.string.toast_friend_is_no_longer_online, mFriend.getDisplayName())
						);
						finish();
						return;
					case OK:
						// On OK the overlay marker moves to the new position and the camera is
						// animated there.
						mFriendLocationOverlay.onLocationChanged(
								location.getLocation(), FriendLocationActivity.this
						);
						// move camera to new position
						mMapView.getController().animateTo(new GeoPoint(location.getLocation()));
						break;
				}
			}

			// ask for a location update from the current friend in some time
			Message message = Message.obtain(mHandler,
					WHAT_FRIEND_LOCATION_REQUEST, mFriend.getId(), 0);
			mHandler.sendMessageDelayed(message, FRIEND_LOCATION_REQUEST_DELAY);
		}
	}
}
