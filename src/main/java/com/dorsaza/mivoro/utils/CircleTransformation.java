/*
 * Crops an image to a circle for Picasso: the centred square of the source is painted through a
 * shader onto a new transparent bitmap of that square's size.
 */
package com.dorsaza.mivoro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of an image and masks it to a circle. The
 * area outside the circle is transparent.
 */
public class CircleTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// Example: a 300x200 source gives size 200, x 50 and y 0, so only the middle 200 columns
		// are kept.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		// The shader is moved so the centre square of the source lies under the circle.
		BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-x, -y);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);

		Canvas canvas = new Canvas(result);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		// Picasso requires the source to be recycled when a new bitmap is returned.
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// Picasso uses this key to tell cached results apart, so it must change if the output ever
		// depends on more than the source.
		return "circle";
	}
}
