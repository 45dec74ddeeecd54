package com.yahoo.guiutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are dragged to a new place: a press on a row, held while the finger moves,
 * reports each row it passes to the drag listener and the row it is let go on to the drop
 * listener. A press that does not move stays a click.
 */
public class TouchInterceptor extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;
	private int mFrom = INVALID_POSITION;
	private int mTo = INVALID_POSITION;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mFrom = mTo = position;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mFrom != INVALID_POSITION && position != INVALID_POSITION && position != mTo) {
				mTo = position;
				if (mDragListener != null)
					mDragListener.drag(mFrom, mTo);
			}
			if (mTo != mFrom)
				return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final boolean moved = mFrom != INVALID_POSITION && mTo != mFrom;
			if (moved && mDropListener != null)
				mDropListener.drop(mFrom, mTo);
			mFrom = mTo = INVALID_POSITION;
			if (moved)
				return true;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
