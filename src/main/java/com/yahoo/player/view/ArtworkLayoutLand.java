/*
 * A RelativeLayout for artwork whose measured width follows the height spec it is given.
 */
package com.yahoo.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/*
 * Keeps the layout square, sized by its height.
 */
public class ArtworkLayoutLand extends RelativeLayout {

	int density;

	public ArtworkLayoutLand(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	public ArtworkLayoutLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the height spec twice measures the width with the same size and mode, so a 300px
		// EXACTLY height also gives a width of 300px.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}
}
