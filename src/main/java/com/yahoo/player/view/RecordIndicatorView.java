/*
 * A ProgressBar that rescales a raw level into its own range before showing it.
 */
package com.yahoo.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RecordIndicatorView extends ProgressBar{
	private static final int MAX_VALUE = 300;
	private static final int MIN_VALUE = 160;

	public RecordIndicatorView(Context context) {
		super(context, null);		
	}
	
	public RecordIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setProgress(int level) {
		// Levels of 160 or less map to 0 and 300 maps to getMax; with a max of 100, a level of 230
		// gives 50.
		level = (int) (Math.max(0, level - MIN_VALUE) / (double) (MAX_VALUE - MIN_VALUE) * getMax());
		super.setProgress(level);
	}
}
