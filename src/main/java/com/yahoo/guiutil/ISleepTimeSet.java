package com.yahoo.guiutil;

import java.util.Date;

/**
 *         Interface to be implemented by class to represent a sleep time set with an instance of a Date.
 */

public interface ISleepTimeSet {
	/**
	 * Receives an absolute point in time, not a duration.
	 */
	public void setSleepTime(Date date);
	public void cancelSleepTime();
}
