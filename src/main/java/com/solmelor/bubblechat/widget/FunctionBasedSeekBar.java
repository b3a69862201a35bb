/*
 * A SeekBar that turns its integer progress into a float value through a replaceable
 * ProgressFunction. Reads pass the current progress and max into the function. Writes go the other
 * way: the function turns a value back into an exact progress, which is rounded to the nearest
 * step. Every constructor installs the same exponential default function. The public accessors are
 * synchronized on the view, so each one reads progress and max and maps them under a single lock.
 */
package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.util.ExponentialProgressFunction;
import com.solmelor.bubblechat.util.ProgressFunction;

/**
 * A SeekBar whose progress maps to a value through a ProgressFunction.
 */
public class FunctionBasedSeekBar extends SeekBar {

	private static final boolean DEBUG = false;
	
	private static final String CLASSTAG = FunctionBasedSeekBar.class.getSimpleName();

	//
	//	Instance variables
	//

	private ProgressFunction mProgressFunction;
	
	//
	//	Constructors
	//

	/**
	 * Reads defaults from android.R.attr.seekBarStyle.
	 */
	public FunctionBasedSeekBar(Context context) {
		super(context);
		// Each constructor installs this same default, so the accessors have a function to call
		// before setProgressFunction is used.
		this.mProgressFunction = ExponentialProgressFunction.newOneTenthExponential();
	}

	/**
	 * Reads defaults from android.R.attr.seekBarStyle and overrides with supplied attrs.
	 */
	public FunctionBasedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mProgressFunction = ExponentialProgressFunction.newOneTenthExponential();
	}

	/**
	 * Reads defaults from the supplied defStyle resource and overrides with supplied attrs.
	 */
	public FunctionBasedSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mProgressFunction = ExponentialProgressFunction.newOneTenthExponential();
	}
	
	//
	//	Instance methods
	//
	
	public void setProgressFunction(ProgressFunction progressFunction) {
		// Nothing is redrawn and the progress is not moved, so later reads map the existing
		// progress through the new function.
		this.mProgressFunction = progressFunction;
	}
	
	public synchronized float getFunctionValue() {
		// The function receives both the step and the range. For example, progress 50 with max 100
		// goes through the function as (50, 100).
		double doubleProgress = mProgressFunction.getFunctionValue(getProgress(), getMax());
		float floatProgress = (float) doubleProgress;
		Logger.d(DEBUG, CLASSTAG, "getFunctionValue.floatProgress:" + floatProgress);
		return floatProgress;
	}

	public synchronized int getRoundedFunctionValue() {
		return Math.round(getFunctionValue());
	}

	/**
	 * @return whether or not the progress changed.
	 */
	public synchronized boolean setProgressFromValue(float value) {
		boolean rValue = false;
		double exactProgress = mProgressFunction.getProgress(value, getMax());
		Logger.d(DEBUG, CLASSTAG, "setProgressFromValue.exactProgress:" + exactProgress);
		// Rounding picks the nearest whole step. For example, an exact progress of 37.6 becomes
		// 38. If 38 is already the current progress, nothing is set and false is returned.
		int quantisedProgress = (int) Math.round(exactProgress);
		if (getProgress() == quantisedProgress) {
			Logger.d(DEBUG, CLASSTAG, "setProgressFromValue.return:" + false);
		} else {
			super.setProgress(quantisedProgress);
			Logger.d(DEBUG, CLASSTAG, "setProgressFromValue.return:" + true);
			rValue = true;
		}
		return rValue;
	}

	public synchronized float getFunctionMin() {
		// The lowest reachable value is the function at progress 0, and the highest is the
		// function at progress max.
		return (float) mProgressFunction.getFunctionValue(0, getMax());
	}

	public synchronized float getFunctionMax() {
		return (float) mProgressFunction.getFunctionValue(getMax(), getMax());
	}
	
}
