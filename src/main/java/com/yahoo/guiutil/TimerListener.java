package com.yahoo.guiutil;

/**
 * Interface callbacks for timer events.
 */
public interface TimerListener {

	/**
	 * Called when the timer is finished.
	 */
	void onFinish();

	/**
	 * Tick event
	 * 
	 * @param remainingSeconds
	 *            the remaining seconds of the timer
	 */
	void onTick(long remainingSeconds);
}
