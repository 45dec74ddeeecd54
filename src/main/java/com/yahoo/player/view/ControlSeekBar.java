/*
 * A SeekBar that can drive a companion view. On each draw it sets that view's layout width to the
 * filled share of the bar's width. On focus change it swaps the view's background between two
 * drawables loaded at construction. With no companion set, both hooks do only what SeekBar does.
 */
package com.yahoo.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.yahoo.player.R;

public class ControlSeekBar extends SeekBar { 
	
	private final Drawable unFocusedColor;
	private final Drawable focusedColor;
	private View mAdditional;

	public ControlSeekBar(Context context) { 
		this(context, null); 
	}	
	
	public ControlSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);		
		unFocusedColor = context.getResources().getDrawable(R.drawable.seekbar_additional_background);				
		focusedColor = context.getResources().getDrawable(R.drawable.seekbar_additional_background_focused);		
	}
	
	public void setAdditionalViews(View addView){
		this.mAdditional = addView;
	}
	
    public void onDraw(Canvas canvas) {  
    	super.onDraw(canvas);
    	
    	if(mAdditional!=null){
    		// For progress 25 of max 100 on a 400px-wide bar, 400 × 0.25 + 1 gives a width of
    		// 101px.
    		float scale = (float)getProgress()/(float)getMax();
    		int width = (int)Math.max(getWidth()  * scale + 1, 0);     		
    		
    		// The companion must already have layout params, as it does once it is added to a
    		// parent.
    		ViewGroup.LayoutParams lp = mAdditional.getLayoutParams();
    		lp.width = width;    		
    		mAdditional.setLayoutParams(lp);
    	}
    }
    
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
      //switch the additional view's background with the focus state
    	if(mAdditional!=null){
    		if(focused){
    			mAdditional.setBackgroundDrawable(focusedColor);
    		}else{
    			mAdditional.setBackgroundDrawable(unFocusedColor);
    		}
    	}
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }   
    
}
