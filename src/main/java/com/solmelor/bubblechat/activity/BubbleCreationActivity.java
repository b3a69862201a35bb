/*
 * Screen for creating a public bubble from a name, an initial message and a radius. The radius is
 * kept in step across three inputs: an exponential seek bar, an editable number field, and a map
 * screen that returns a chosen radius. The seek bar listener writes its value into the field. Both
 * the field's editor action and the map result move the seek bar back through
 * setProgressFromValue. On create, the last radius is saved to shared preferences, location
 * availability and the text fields are checked, and a ClientRequest is sent before moving to the
 * bubble list. The create button is enabled only while the connection and the session both report
 * OK.
 */
package com.solmelor.bubblechat.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.LocationService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.ExponentialProgressFunction;
import com.solmelor.bubblechat.util.FirstQuadrantExponentialSolver;
import com.solmelor.bubblechat.util.Utilities;
import com.solmelor.bubblechat.widget.FunctionBasedSeekBar;

import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Activity corresponding to the bubble creation logic
 */
public class BubbleCreationActivity extends GenericActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String CLASSTAG = BubbleCreationActivity.class.getSimpleName();

	/**
	 * Fallback radius, used when no last radius has been saved in preferences.
	 */
	public static final float DEFAULT_BUBBLE_RADIUS = 500.000f;
	public static final String PREF_KEY_LAST_BUBBLE_RADIUS = "pref_key_last_bubble_radius";

	public static final String PREF_KEY_DEFAULT_BUBBLE_RADIUS = "pref_key_default_bubble_radius";

	public static final String INTENT_EXTRA_KEY_BUBBLE_RADIUS = "BubbleCreationActivity.bubbleRadius";
	
	private Button buttonCreateBubble;
	private Button buttonOpenMap;
	private EditText editTextBubbleName;
	private EditText editTextInitialMessage;
	private EditText mBubbleRadiusEditText;
	
	private FunctionBasedSeekBar mSeekBarBubbleRadius;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bubble_creation);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
		
		TextView actionBarTextviewTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_text_view_title);
		actionBarTextviewTitle.setText(R.string.title_activity_create_bubble);
		
		buttonCreateBubble = (Button) findViewById(R.id.bubble_creation_button_create_bubble);
		editTextBubbleName = (EditText) findViewById(R.id.bubble_creation_edit_text_bubble_name);
		editTextInitialMessage = (EditText) findViewById(R.id.bubble_creation_edit_text_initial_message);
		mBubbleRadiusEditText = (EditText) findViewById(R.id.bubble_creation_edit_text_bubble_radius_value);
		buttonOpenMap = (Button) findViewById(R.id.bubble_creation_button_open_map);
		mSeekBarBubbleRadius = (FunctionBasedSeekBar) findViewById(R.id.bubble_creation_seek_bar_bubble_radius);
		
		float radius = getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).getFloat(
				PREF_KEY_LAST_BUBBLE_RADIUS, BubbleCreationActivity.DEFAULT_BUBBLE_RADIUS);
		// This raw value is replaced by the formatted one once the seek bar reports its progress
		// below.
		mBubbleRadiusEditText.setText(String.valueOf(radius));
		
		final FirstQuadrantExponentialSolver.ExponentialTriplePoint triplePoint =
				FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(0.5, 25.0, 1000.0).build();
		mSeekBarBubbleRadius.setProgressFunction(ExponentialProgressFunction.fromTriplePoint(triplePoint));
		mSeekBarBubbleRadius.setOnSeekBarChangeListener(this);

		buttonCreateBubble.setOnClickListener(this);
		buttonOpenMap.setOnClickListener(this);
		mBubbleRadiusEditText.setOnEditorActionListener(mBubbleRadiusListener);
		
		// When setProgressFromValue returns false, the listener is called directly so the text
		// field is still rewritten from the seek bar's value; the same pattern recurs at each
		// place the seek bar is moved.
		if (!mSeekBarBubbleRadius.setProgressFromValue(radius)) {
			onProgressChanged(mSeekBarBubbleRadius, mSeekBarBubbleRadius.getProgress(), false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Tells the service which screen is in front; onPause resets this to 0.
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_BUBBLE_CREATION);
		
		showSoftInputMethod();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		BubbleChatService.setCurrentActivity(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bubble_creation_button_open_map:
				Intent intent = new Intent(this, BubbleCreationMapViewActivity.class);
				// The current radius goes to the map screen under this key, but the chosen radius
				// comes back under PREF_KEY_LAST_BUBBLE_RADIUS (see onActivityResult).
				intent.putExtra(INTENT_EXTRA_KEY_BUBBLE_RADIUS, mSeekBarBubbleRadius.getFunctionValue());
				startActivityForResult(intent, Action.SELECT_BUBBLE_RADIUS_FROM_MAP_VIEW);
				break;
			case R.id.bubble_creation_button_create_bubble:
				SharedPreferences sharedPrefs =
						getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);

				// The radius is stored synchronously before any validation, so it is remembered
				// even when creation is refused by a check below.
				sharedPrefs.edit().putFloat(PREF_KEY_LAST_BUBBLE_RADIUS, mSeekBarBubbleRadius.getFunctionValue()).commit();

				int sources = 0;
				Location location = null;
				if (LocationService.getLocationService() != null) {
					location = LocationService.getLocation();
					sources = LocationService.getLocationSources();

					Logger.d(false, CLASSTAG, "Location Sources = " + sources);
				}
				// sources stays 0 both when there is no location service and when it reports no
				// sources.
				if (sources == 0) {
					showLongToastWithText(R.string.toast_enableLocationSources);
				} else if (location == null || "?".equals(location.getProvider())) {
					showLongToastWithText(R.string.toast_pleaseWaitForLocation);
				} else {
					// the seek bar value is in kilometers
					int bubbleRadius = Math.round(1000*mSeekBarBubbleRadius.getFunctionValue());
					String bubbleName = editTextBubbleName.getText().toString();
					String bubbleInitialMessage = editTextInitialMessage.getText().toString();

					bubbleName = Utilities.replaceControlCharsWithSpaces(bubbleName);
					bubbleInitialMessage = Utilities.replaceControlCharsWithSpaces(bubbleInitialMessage);

					// The name must pass the trimmed-length check with a minimum of 3, while the
					// message is only checked for emptiness.
					if (!Utilities.isLongEnoughAfterTrimming(bubbleName, 3)) {
						showShortToastWithText(R.string.toast_bubbleNameIsTooShort);
					} else if (bubbleInitialMessage.isEmpty()) {
						showShortToastWithText(R.string.toast_messageIsEmpty);
					} else {
						ClientRequest clientRequest = ClientRequest.newPublicBubble(bubbleName, bubbleRadius, bubbleInitialMessage);
						sendClientRequest(clientRequest);
	
						intent = new Intent(this, BubbleListActivity.class);
						startActivity(intent);
						// Finishing removes this form from the back stack, so going back does not
						// return to it.
						finish();
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent is ignored entirely, so even unknown request codes are not forwarded
		// to super in that case.
		if (data != null) {
			switch(requestCode) {
				case Action.SELECT_BUBBLE_RADIUS_FROM_MAP_VIEW:
					float radius = 0;
					if (resultCode == RESULT_OK) {
						radius = data.getFloatExtra(PREF_KEY_LAST_BUBBLE_RADIUS, 0.0f);
					}
					// A radius of 0 means the result was not OK or the extra was missing, and the
					// seek bar is left as it was.
					if (radius != 0.0f) {
						if (!mSeekBarBubbleRadius.setProgressFromValue(radius)) {
							onProgressChanged(mSeekBarBubbleRadius, mSeekBarBubbleRadius.getProgress(), false);
						}
					}
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}
	
	@Override
	protected void updateActivityBasedOnConnectionStatus(Connection.Status connectionStatus) {
		super.updateActivityBasedOnConnectionStatus(connectionStatus);
		
		// This and handleSessionStatus apply the same rule, so whichever status change arrives
		// last decides the button state.
		if (isConnectionAndSessionOK()) {
			buttonCreateBubble.setClickable(true);
			buttonCreateBubble.setFocusable(true);
			buttonCreateBubble.setEnabled(true);
		} else {
			buttonCreateBubble.setClickable(false);
			buttonCreateBubble.setFocusable(false);
			buttonCreateBubble.setEnabled(false);
		}
	}
	
	@Override
	protected void handleSessionStatus(Session.Status status) {
		super.handleSessionStatus(status);
		
		if (isConnectionAndSessionOK()) {
			buttonCreateBubble.setClickable(true);
			buttonCreateBubble.setFocusable(true);
			buttonCreateBubble.setEnabled(true);
		} else {
			buttonCreateBubble.setClickable(false);
			buttonCreateBubble.setFocusable(false);
			buttonCreateBubble.setEnabled(false);
		}
	}
	
	private TextView.OnEditorActionListener mBubbleRadiusListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
			if ((view.getId() == R.id.bubble_creation_edit_text_bubble_radius_value) 
					&& (actionId == EditorInfo.IME_ACTION_DONE)) {
				String radiusString = view.getText().toString();
				try {
					// Unparseable text is ignored and left in the field; a parsed value is
					// clamped, so 5000 becomes getFunctionMax() and a negative value becomes
					// getFunctionMin().
					float radius = Float.parseFloat(radiusString);
					if (radius > mSeekBarBubbleRadius.getFunctionMax()) {
						radius = mSeekBarBubbleRadius.getFunctionMax();
					} else if (radius < mSeekBarBubbleRadius.getFunctionMin()) {
						radius = mSeekBarBubbleRadius.getFunctionMin();
					}
					if (!mSeekBarBubbleRadius.setProgressFromValue(radius)) {
						onProgressChanged(mSeekBarBubbleRadius, mSeekBarBubbleRadius.getProgress(), false);
					}
				} catch (NumberFormatException nfe) {
				}
			}
			// Returning false leaves the event unconsumed, so the platform's default handling of
			// the action still runs.
			return false;
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == mSeekBarBubbleRadius) {
			float value = mSeekBarBubbleRadius.getFunctionValue();
			NumberFormat formatter = getNumberFormatterInstance();
			String radiusString = formatter.format(value);

			// The formatter always gives three fraction digits, so a dot at index 3 means three
			// integer digits, for example "123.456" becomes "123". "25.500" and "1000.000" keep
			// their fractions. The check only applies where the default locale's decimal separator
			// is a dot.
			boolean dotPlacedOnFourthDigit = (radiusString.indexOf('.') == 3);
			if (dotPlacedOnFourthDigit) {
				radiusString = radiusString.substring(0, radiusString.indexOf('.'));
			}

			mBubbleRadiusEditText.setText(radiusString);
		}
	}

	/**
	 * Always gives exactly three fraction digits, rounding half-even. Grouping is off so that 1000
	 * is written as "1000.000" rather than with a separator, which Float.parseFloat in the editor
	 * listener could not read back.
	 */
	public static NumberFormat getNumberFormatterInstance() {
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setRoundingMode(RoundingMode.HALF_EVEN);
		formatter.setMaximumFractionDigits(3);
		formatter.setMinimumFractionDigits(3);
		formatter.setGroupingUsed(false);
		return formatter;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
}
