package com.evvator.numbersearch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditText that reports a tap on one of its compound drawables, by the edge it sits on.
 */
public class CustomEditText extends EditText {
	private EdgeListener drawableClickListener;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(EdgeListener listener) {
		this.drawableClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return reportEdge(this, this.drawableClickListener, event) || super.onTouchEvent(event);
	}

	/**
	 * On a finger lift over a compound drawable, tells the listener which edge it is on and
	 * returns true. Drawables are checked in the order left, top, right, bottom.
	 */
	static boolean reportEdge(TextView view, EdgeListener listener, MotionEvent event) {
		if (listener == null || event.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}
		Drawable[] drawables = view.getCompoundDrawables();
		float x = event.getX();
		float y = event.getY();
		EdgeListener.Edge edge = null;

		if (drawables[0] != null && x <= view.getPaddingLeft() + drawables[0].getBounds().width()) {
			edge = EdgeListener.Edge.LEFT;
		} else if (drawables[1] != null && y <= view.getPaddingTop() + drawables[1].getBounds().height()) {
			edge = EdgeListener.Edge.TOP;
		} else if (drawables[2] != null && x >= view.getWidth() - view.getPaddingRight() - drawables[2].getBounds().width()) {
			edge = EdgeListener.Edge.RIGHT;
		} else if (drawables[3] != null && y >= view.getHeight() - view.getPaddingBottom() - drawables[3].getBounds().height()) {
			edge = EdgeListener.Edge.BOTTOM;
		}

		if (edge == null) {
			return false;
		}
		listener.onEdgeReached(edge);
		return true;
	}
}
