/*
 * A LinearLayout that shows a fractional progress across its children. setProgress stores the
 * value and invalidates. onDraw gives each child's R.id.content view a visibility and a gradient
 * background according to its position relative to the filled count. Every child must contain such
 * a view.
 */
package com.yahoo.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.yahoo.player.R;

public class IdentifyProgress extends LinearLayout {

    double progress = 0;

    public IdentifyProgress(Context context) {
        super(context);
    }

    public IdentifyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        
        int count = getChildCount();
        // With progress 0.5 and 10 children, p = 5: children 0 to 3 get the 100 gradient, child 4
        // gets 70, child 5 gets 50, child 6 gets 20, and the rest are hidden. When p = 0, every
        // child is hidden.
        int p = (int) Math.floor(progress*count);
        for (int i=0; i<count; i++) {
            View v = getChildAt(i);
            View cv = v.findViewById(R.id.content);
            if (i<p-1) {
                cv.setVisibility(VISIBLE);
                cv.setBackgroundResource(R.drawable.progress_gradien_100);
            } else if (i==p-1) {
                cv.setVisibility(VISIBLE);
                cv.setBackgroundResource(R.drawable.progress_gradien_70);
            } else if (i==p && p>0) {
                cv.setVisibility(VISIBLE);
                cv.setBackgroundResource(R.drawable.progress_gradien_50);
            } else if (i==p+1 && p>0) {
                cv.setVisibility(VISIBLE);
                cv.setBackgroundResource(R.drawable.progress_gradien_20);
            } else {
                cv.setVisibility(INVISIBLE);
            }
        }
        super.onDraw(canvas);
    }


}
