package com.yahoo.guiutil;

/**
 * Ticks its listener once a second for a minute through a SecondCountTimer, then calls onFinish.
 */
public final class TimerControl {

	private static final int SECONDS = 60;

	private final TimerListener mTimerListener;

	private SecondCountTimer mTimer;

	public TimerControl(TimerListener listener) {
		mTimerListener = listener;
	}

	/**
	 * Starts the count again from the beginning, also when it is running.
	 */
	public void startTimer() {
		stopTimer();
		mTimer = new SecondCountTimer(SECONDS, mTimerListener);
		mTimer.start();
	}

	public void stopTimer() {
		if (mTimer != null)
			mTimer.cancel();
	}
}
