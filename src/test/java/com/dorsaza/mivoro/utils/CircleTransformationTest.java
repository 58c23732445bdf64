/*
 * Checks that CircleTransformation cuts the centre square out of a wider bitmap, masks it to a
 * circle with transparent corners, and recycles its input.
 */
package com.dorsaza.mivoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTransformationTest {

	@Test
	public void cropsTheCentreSquareToACircle() {
		// 40x20: green left strip, red centre square (x 10..29), blue right strip
		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				source.setPixel(x, y, x < 10 ? Color.GREEN : x < 30 ? Color.RED : Color.BLUE);
			}
		}

		Bitmap result = new CircleTransformation().transform(source);

		// transform recycles its input, so the caller must not use source afterwards.
		assertTrue(source.isRecycled());
		assertEquals(20, result.getWidth());
		assertEquals(20, result.getHeight());
		// corners lie outside the circle
		assertEquals(0, Color.alpha(result.getPixel(0, 0)));
		assertEquals(0, Color.alpha(result.getPixel(19, 19)));
		// edges of the middle row and the centre come from the red centre square
		assertEquals(Color.RED, result.getPixel(1, 10));
		assertEquals(Color.RED, result.getPixel(10, 10));
		assertEquals(Color.RED, result.getPixel(18, 10));
	}
}
