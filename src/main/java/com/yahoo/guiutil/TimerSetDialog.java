package com.yahoo.guiutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Time set dialog called from player activity
 */
public class TimerSetDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

	private final ISleepTimeSet mTimeSetListener;
	private final TimePicker mTimePicker;
	private Date mCurrentDate;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context invoking the timer
	 * @param listener
	 *            the class to deliver the sleep timer change
	 * @param hourValue
	 *            hour value based on the calendar
	 * @param minuteValue
	 *            minute value based on the calendar
	 */
	public TimerSetDialog(Context context, ISleepTimeSet listener, int hourValue, int minuteValue) {
		super(context);
		this.setButton("Set", this);
		this.setButton2("Cancel", this);

		mTimePicker = new TimePicker(context);
		// The picker holds hours and minutes from now, not a time of day. The 24-hour view lets it
		// hold up to 23 hours.
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(hourValue);
		mTimePicker.setCurrentMinute(minuteValue);
		mTimePicker.setOnTimeChangedListener(this);
		this.setView(mTimePicker);
		this.mTimeSetListener = listener;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface
	 *      , int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// -1 is the positive (Set) button. Any other button, including Cancel, clears the sleep
		// time.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// No change since opening or setCurrentDate: the end time is computed from the
			// picker's starting values.
			if (mCurrentDate == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
				calendar.add(Calendar.MINUTE, mTimePicker.getCurrentMinute());
				setTitleTime(calendar.getTime());
			}
			mTimeSetListener.setSleepTime(mCurrentDate);
		} else {
			mTimeSetListener.cancelSleepTime();
		}
	}

	/**
	 * Sets a new time as current date in the title of the dialog
	 * 
	 * @param sleepDate
	 *            date to be set
	 */
	private void setTitleTime(Date sleepDate) {
		mCurrentDate = sleepDate;
		// The title shows the clock time at which sleep occurs, e.g. 11:05 PM.
		CharSequence title = DateFormat.format("h:mm aa", sleepDate).toString();
		this.setTitle("Sleep music at " + title);
	}

	/**
	 * Sets the current date displayed in the given timer
	 * 
	 * @param sleepDate
	 *            a date from now onwards
	 */
	public void setCurrentDate(Date sleepDate) {
		setTitleTime(sleepDate);
		// Time left until sleepDate, split into hours and rounded minutes. For example, 5430000 ms
		// gives 1 hour and 30.5, rounded to 31, minutes.
		int diff = (int) (sleepDate.getTime() - System.currentTimeMillis());
		int hours = diff / 3600000;
		int mins = (int) Math.round((diff % 3600000) / 60000d);
		mTimePicker.setCurrentHour(hours);
		mTimePicker.setCurrentMinute(mins);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.TimePicker.OnTimeChangedListener#onTimeChanged(android.widget.TimePicker
	 *      , int, int)
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Calendar calendar = Calendar.getInstance();
		// Picker values are an offset from now: 1:30 picked at 22:00 gives 23:30.
		calendar.add(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.add(Calendar.MINUTE, minute);
		setTitleTime(calendar.getTime());
	}

}
