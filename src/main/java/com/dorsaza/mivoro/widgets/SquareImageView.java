/*
 * Forces an image view's height to its measured width, so it shows as a square whatever height its
 * parent offers.
 */
package com.dorsaza.mivoro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that is always as high as it is wide, for grid tiles whose width comes from the
 * column.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The normal measure runs first, so the width already honours the parent's spec and
		// padding before it is copied to the height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width decides; the height follows it.
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}
