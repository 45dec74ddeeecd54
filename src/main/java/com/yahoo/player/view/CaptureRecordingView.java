/*
 * An ImageView that, while showCircle(true) is in effect, draws the gradient bitmap rotated about
 * the view centre on top of its image. Each such draw reads a synchronized counter for the angle
 * and then advances it by 2; restart resets the counter to 0.
 */
package com.yahoo.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CaptureRecordingView extends ImageView{
	
	/**
	 * Grows by 2 per shown draw and is taken modulo 360 when used as the angle, so 362 gives 2
	 * degrees.
	 */
	int index = 0;	
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	boolean mShow;
	float density;	
	
	private Drawable mGradientDrawable;
	
	public CaptureRecordingView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		density = context.getResources().getDisplayMetrics().density;
	}
	
	public CaptureRecordingView(Context context) {
		this(context, null);
	}
	
	public void setGradientDrawable(Drawable gradientDrawable){
		mGradientDrawable = gradientDrawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);	
		if(mShow){
	        int x = getWidth() / 2;
	        int y = getHeight() / 2;
			
			// rotate the gradient a little further on every draw
			int rotation = getProgress()%360;
			increment();
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        canvas.save();
	        canvas.rotate(rotation, x, y);	        
	        
	        // The drawable set through setGradientDrawable must be a BitmapDrawable for this cast;
	        // the bitmap's top edge sits at the vertical centre.
	        canvas.drawBitmap(((BitmapDrawable) mGradientDrawable).getBitmap(), 0, y, paint);
	        canvas.restore();	        
		}
	}
	
	public synchronized void restart(){
		index = 0;
	}
	
	private synchronized void increment(){
		index = index+2;
	}	
	
	private synchronized int getProgress(){
		return index;
	}
	
	/**
	 * Does not invalidate; the change shows on the next draw.
	 */
	public void showCircle(boolean show){
		mShow = show;
	}
	
}
