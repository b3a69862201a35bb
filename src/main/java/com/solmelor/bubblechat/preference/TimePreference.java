package com.solmelor.bubblechat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.solmelor.bubblechat.Logger;

import java.util.Locale;

/**
 * A {@link DialogPreference} for a time of day, picked with a {@link TimePicker} and stored as a
 * 24-hour "HH:mm" string. Used for the start and the end of the quiet notification hours.
 */
public class TimePreference extends DialogPreference {

	private static final String CLASSTAG = TimePreference.class.getSimpleName();
	private static final boolean DEBUG = false;

	/** The fallback every reader of the quiet-hours preferences uses. */
	private static final String DEFAULT_TIME = "00:00";

	private String mTime = DEFAULT_TIME;
	private TimePicker mTimePicker;

	/**
	 * @see {@link DialogPreference#DialogPreference(Context, AttributeSet)}.
	 */
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	/**
	 * Formats a time of day as "HH:mm".
	 */
	public static String toTime(int hour, int minute) {
		// No range check is made: toTime(9, 5) gives "09:05", and a value above 99 prints three
		// digits.
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	/**
	 * Returns the hour of an "HH:mm" string, or 0 when it cannot be parsed. The quiet-hours check
	 * runs at start-up, so a bad stored value must not throw.
	 */
	public static int getHour(String time) {
		return getTimeField(time, 0);
	}

	/**
	 * Returns the minute of an "HH:mm" string, or 0 when it cannot be parsed.
	 */
	public static int getMinute(String time) {
		return getTimeField(time, 1);
	}

	private static int getTimeField(String time, int index) {
		int value = 0;
		if (time != null) {
			try {
				// "7:5" gives 7 and 5, and " 7 : 30" gives 7 and 30. A string with no colon gives
				// 0 for the minute, through the caught index error. No range is checked, so
				// "25:99" gives 25 and 99.
				value = Integer.parseInt(time.split(":")[index].trim());
			} catch (NumberFormatException nfe) {
				Logger.w(DEBUG, CLASSTAG, nfe);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				Logger.w(DEBUG, CLASSTAG, aioobe);
			}
		}
		return value;
	}

	@Override
	protected View onCreateDialogView() {
		mTimePicker = new TimePicker(getContext());
		return mTimePicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// mTime changes only on a confirmed close, so a cancelled dialog reopens at the last saved
		// time, not where the picker was left.
		mTimePicker.setHour(getHour(mTime));
		mTimePicker.setMinute(getMinute(mTime));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String time = toTime(mTimePicker.getHour(), mTimePicker.getMinute());
			Logger.d(DEBUG, CLASSTAG, "onDialogClosed:" + time);
			// Persisting fires the shared preference listeners, which reschedule the quiet-hours
			// alarm for this key.
			if (callChangeListener(time)) {
				// When a change listener returns false, both mTime and the stored value stay as
				// they were.
				setTime(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		return typedArray.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The stored string is shown unparsed, so a malformed value appears in the summary,
			// while getHour and getMinute read it as 0.
			mTime = getPersistedString(DEFAULT_TIME);
			setSummary(mTime);
		} else {
			// With no default declared this is null, which getHour and getMinute read as 0.
			setTime((String) defaultValue);
		}
	}

	private void setTime(String time) {
		mTime = time;
		persistString(time);
		setSummary(time);
	}

}
