package com.yahoo.guiutil;

import android.os.CountDownTimer;

/**
 * Timer that waits for seconds for a task.
 */
public final class SecondCountTimer extends CountDownTimer {

	private final TimerListener mTimerListener;

	/**
	 * Constructor
	 * 
	 * @param secondsCount
	 *            total number of seconds
	 * @param listener
	 *            listener to be notified when the wait is over, or when ticks
	 *            are issued
	 */
	public SecondCountTimer(int secondsCount, TimerListener listener) {
		// Seconds become milliseconds with one tick per second, e.g. 90 gives 90000 ms. Keep
		// secondsCount below about 2147483 so the int product fits.
		super(secondsCount * 1000, 1000);
		this.mTimerListener = listener;
	}

	/**
	 * Overriden method. See super class
	 * 
	 * @param millisUntilFinished
	 *            the number of milliseconds until the specified timeframe is
	 *            passed
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division rounds down: 2999 ms left is reported as 2 seconds.
		mTimerListener.onTick(millisUntilFinished / 1000);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.CountDownTimer#onFinish()
	 */
	@Override
	public void onFinish() {
		mTimerListener.onFinish();
	}

}
