package com.solmelor.bubblechat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmelor.bubblechat.LocationService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.util.BubbleLocation;
import com.solmelor.bubblechat.util.ExponentialProgressFunction;
import com.solmelor.bubblechat.util.FirstQuadrantExponentialSolver;
import com.solmelor.bubblechat.widget.BubbleMapView;
import com.solmelor.bubblechat.widget.FunctionBasedSeekBar;

import java.text.NumberFormat;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * This class allow the user to confirm the bubble position and radius.
 * 
 */
public class BubbleCreationMapViewActivity extends GenericActivity implements IMyLocationProvider,
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	// INSTANCE VARIABLES
	private BubbleLocation mBubbleLocation;
	private MyLocationNewOverlay mCurrentLocationOverlay;
	private BubbleMapView mMapView;
	private TextView mBubbleRadiusTextView;
	private FunctionBasedSeekBar mSeekBarBubbleRadius;
	private Button mButtonConfirm;
	private Button mButtonCancel;

	private LocationUpdateReceiver mLocationUpdateReceiver; // broadcast receiver for the service location updates.
	private IntentFilter mLocationUpdateIntentFilter; // intent filter for the Broadcast receiver

	// METHODS
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bubble_creation_map_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// customize action bar
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
		TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(
				R.id.action_bar_text_view_title);
		titleTextView.setText(R.string.title_activity_bubble_creation_map_view);

		mLocationUpdateReceiver = new LocationUpdateReceiver();
		mLocationUpdateIntentFilter = new IntentFilter(
				LocationService.SINGLE_LOCATION_UPDATE_ACTION);

		mMapView = (BubbleMapView) findViewById(R.id.bubble_creation_map_view_map_view);
		mBubbleRadiusTextView = (TextView) findViewById(R.id.bubble_creation_map_view_text_view_bubble_radius_value);
		mSeekBarBubbleRadius = (FunctionBasedSeekBar) findViewById(R.id.bubble_creation_map_view_seek_bar_bubble_radius);
		mButtonConfirm = (Button) findViewById(R.id.bubble_creation_map_view_button_confirm);
		mButtonCancel = (Button) findViewById(R.id.bubble_creation_map_view_button_cancel);

		// set listeners
		mButtonConfirm.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);

		// set listener for the radius text view that allows the user to type a value directly
		mBubbleRadiusTextView.setOnEditorActionListener(mBubbleRadiusListener);

		// setup seek bar function
		// use a triple point precision of 0.5 between 25 and 1000
		FirstQuadrantExponentialSolver.ExponentialTriplePoint dataPoints = FirstQuadrantExponentialSolver.ExponentialTriplePoint
				.newBuilder().setValues(0.5, 25.0, 1000.0).build();

		// The bar maps its linear progress to a radius through the exponential function, so small
		// radii get finer steps than large ones.
		mSeekBarBubbleRadius.setProgressFunction(ExponentialProgressFunction.fromTriplePoint(dataPoints));
		mSeekBarBubbleRadius.setOnSeekBarChangeListener(this);

		// setup map
		setupCurrentLocationOverlayForMapView();

		// set content value
		SharedPreferences preferences = getSharedPreferences(LauncherActivity.PREFS_NAME,
				Context.MODE_PRIVATE);
		initializeContentView(preferences);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Must stay paired with the registration in onResume; an unmatched unregister or a
		// receiver left registered after pause would both be a problem.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationUpdateReceiver);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Re-read the shared location on every resume so the bubble is centred on where the user
		// is now, and take the radius from the seek bar so the zoom fits the value currently
		// shown.
		mBubbleLocation.set(LocationService.getLocation());
		mBubbleLocation.setBubbleRadius(mSeekBarBubbleRadius.getFunctionValue());
		mMapView.zoomToFitBubbleRadius(mBubbleLocation);

		// The receiver is registered here and unregistered in onPause, so location broadcasts only
		// reach the overlay while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocationUpdateReceiver, mLocationUpdateIntentFilter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bubble_creation_map_view_button_confirm:
				confirmBubbleRadius();
				finish();
			break;
			case R.id.bubble_creation_map_view_button_cancel:
				finish();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean boolReturn = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button confirms the radius just like the confirm button, while the cancel
				// button finishes without setting a result.
				confirmBubbleRadius();
				finish();
				boolReturn = true;
			break;

			default:
				boolReturn = super.onOptionsItemSelected(item);
			break;
		}

		return boolReturn;
	}

	/**
	 * Return the selected bubble radius as the result of this activity
	 */
	private void confirmBubbleRadius() {
		// Update the bubble radius value
		float bubbleRadius = mSeekBarBubbleRadius.getFunctionValue();

		// Return the result
		Intent returnedIntent = new Intent();
		// The radius is returned under the preference key name so the caller can store it
		// directly; it is sent as a float, so the caller must read it with getFloatExtra.
		returnedIntent.putExtra(BubbleCreationActivity.PREF_KEY_LAST_BUBBLE_RADIUS, bubbleRadius);
		// When this activity is hosted inside a parent activity the result must be set on the
		// parent, otherwise the caller would never receive it.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, returnedIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, returnedIntent);
		}
	}

	/**
	 * Initialize the content of the current activity with values from the extras
	 * 
	 * @param preferences
	 */
	private void initializeContentView(SharedPreferences preferences) {
		if (getIntent() != null) {
			// A missing extra falls back to 500, which lies inside the 25 to 1000 range of the
			// seek bar function.
			float bubbleRadius = getIntent().getFloatExtra(BubbleCreationActivity.INTENT_EXTRA_KEY_BUBBLE_RADIUS, BubbleCreationActivity.DEFAULT_BUBBLE_RADIUS);
			mSeekBarBubbleRadius.setProgressFromValue(bubbleRadius);
		}
	}

	/**
	 * Setup the mMapView with the default my location overlay
	 */
	private final void setupCurrentLocationOverlayForMapView() {
		// The overlay is built in onCreate before onResume runs, and it reads mBubbleLocation
		// through getLastKnownLocation, so the bubble location has to exist first.
		Logger.d(false, subActivityName, "setupCurrentLocationOverlayForMapView");
		// Create a mock location for the bubble location in the absence of a real bubble yet
		mBubbleLocation = new BubbleLocation(LocationService.getLocation(), 0.0f);

		// create a MyLocationOverlay
		mCurrentLocationOverlay = new MyLocationNewOverlay(this, this, mMapView);
		// This activity is passed as the location provider, so the overlay takes its positions
		// from LocationService through getLastKnownLocation and not from the system.
		mMapView.getOverlayManager().add(mCurrentLocationOverlay);
		mCurrentLocationOverlay.enableMyLocation();
		mCurrentLocationOverlay.enableFollowLocation();
		mCurrentLocationOverlay.setOptionsMenuEnabled(false);
		mCurrentLocationOverlay.setDrawAccuracyEnabled(true);
	}

	/**
	 * Map view re-focus at main thread after its parent window is ready
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The map has no final size until the window gets focus, so zooming to fit the radius is
		// posted to the main looper to run after layout.
		if (hasFocus) {
			Handler handler = new Handler(Looper.getMainLooper()); // for communicating to main thread
			handler.post(new Runnable() { // run when main thread is available
						@Override
						public void run() {
							mCurrentLocationOverlay.onLocationChanged(mBubbleLocation, BubbleCreationMapViewActivity.this);
							mMapView.zoomToFitBubbleRadius(mBubbleLocation);
						}
					});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osmdroid.views.overlay.mylocation.IMyLocationProvider#getLastKnownLocation()
	 */
	@Override
	public Location getLastKnownLocation() {
		// BubbleLocation must keep up to date with the current location
		Location fromService = LocationService.getLocation();
		// The location is copied into the same BubbleLocation instance so the radius stored with
		// it is kept across updates.
		mBubbleLocation.set(fromService);

		return mBubbleLocation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osmdroid.views.overlay.mylocation.IMyLocationProvider#startLocationProvider(org.osmdroid.views.overlay.
	 * mylocation.IMyLocationConsumer)
	 */
	@Override
	public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
		// The location overlay will ask explicitly for new location informations so there's nothing to do
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osmdroid.views.overlay.mylocation.IMyLocationProvider#stopLocationProvider()
	 */
	@Override
	public void stopLocationProvider() {
		// The location overlay will ask explicitly for new location informations so there's nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onProgresschanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if (seekBar == mSeekBarBubbleRadius) {
			float radius = mSeekBarBubbleRadius.getFunctionValue();
			NumberFormat numberFormat = BubbleCreationActivity.getNumberFormatterInstance();
			String radiusText = numberFormat.format(radius);

			// Only a decimal separator in position 3, as in "123.4", is cut off; a value like
			// "25.5" keeps its decimals in the text box.
			boolean hasDecimalSeparator = (radiusText.indexOf('.') == 3) ? true : false;

			String textValue = hasDecimalSeparator ? radiusText.substring(0, radiusText.indexOf('.')) : radiusText;
			mBubbleRadiusTextView.setText(textValue);

			// update bubbleLocation with the correct values
			mBubbleLocation.setBubbleRadius(radius);

			// informs the MyLocationOverlay that the current location changed
			mCurrentLocationOverlay.onLocationChanged(mBubbleLocation, BubbleCreationMapViewActivity.this);

			// maximizes the view to show the entire radius of the bubble
			mMapView.zoomToFitBubbleRadius(mBubbleLocation);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nothing to do on start tracking touch
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// nothing to do on stop tracking touch
	}

	// listener that updates the location as soon as the matching user input was entered
	private TextView.OnEditorActionListener mBubbleRadiusListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean result = false;

			switch (v.getId()) {
				case R.id.bubble_creation_map_view_text_view_bubble_radius_value:
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String textValue = v.getText().toString();
						try {
							float value = Float.parseFloat(textValue);
							// Typed values are clamped to the function range, so entering 5000
							// sets the maximum and entering 1 sets the minimum.
							if (value > mSeekBarBubbleRadius.getFunctionMax()) {
								value = mSeekBarBubbleRadius.getFunctionMax();
							} else if (value < mSeekBarBubbleRadius.getFunctionMin()) {
								value = mSeekBarBubbleRadius.getFunctionMin();
							}

							// When setProgressFromValue returns false no progress change is fired,
							// so the listener is called by hand to keep the label, overlay and
							// zoom in sync.
							boolean progressChanged = mSeekBarBubbleRadius.setProgressFromValue(value);
							if (!progressChanged) {
								// manually launch onProgressChanged
								BubbleCreationMapViewActivity.this.onProgressChanged(mSeekBarBubbleRadius,
										mSeekBarBubbleRadius.getProgress(), false);
							}

						} catch (NumberFormatException e) {
							// invalid input is ignored
						}
					}
				break;

				default:
				break;
			}

			// Returning false leaves the default Done handling to the system, so the keyboard
			// still closes.
			return result;
		}
	};

	/**
	 * Receiver for the LocationService SINGLE_LOCATION_UPDATE_ACTION
	 */
	private class LocationUpdateReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The action is checked again even though the filter only matches this action, so any
			// other broadcast sent to this receiver is ignored.
			if (LocationService.SINGLE_LOCATION_UPDATE_ACTION.equals(action)) {
				// update current location
				mBubbleLocation.set(LocationService.getLocation());
				// informs the MyLocationOverlay that the current location changed
				mCurrentLocationOverlay.onLocationChanged(mBubbleLocation, BubbleCreationMapViewActivity.this);
			}
		}
	}
}
