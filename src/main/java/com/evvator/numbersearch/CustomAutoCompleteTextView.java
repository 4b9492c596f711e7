package com.evvator.numbersearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that reports a tap on one of its compound drawables, by the edge it
 * sits on.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {
	private EdgeListener drawableClickListener;

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(EdgeListener listener) {
		this.drawableClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return CustomEditText.reportEdge(this, this.drawableClickListener, event) || super.onTouchEvent(event);
	}
}
