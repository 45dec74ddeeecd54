/*
 * A RelativeLayout for artwork whose measured height follows the width spec it is given.
 */
package com.yahoo.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/*
 * Keeps the layout square, sized by its width.
 */
public class ArtworkLayout extends RelativeLayout {

	int density;

	public ArtworkLayout(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	public ArtworkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec twice measures the height with the same size and mode, so a 300px
		// EXACTLY width also gives a height of 300px.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
