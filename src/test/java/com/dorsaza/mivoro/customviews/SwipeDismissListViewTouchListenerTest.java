package com.dorsaza.mivoro.customviews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissListViewTouchListenerTest {

	private int[] dismissed;

	private void swipe(ListView list, View row, float toX) {
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 10 + (toX - 10) * i / 5, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void horizontalSwipeDismissesRowUntilHostAnswers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(list,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					public boolean canDismiss(int position) {
						return position != 2;
					}

					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						assertEquals(list, listView);
						dismissed = reverseSortedPositions;
					}
				});
		list.setOnTouchListener(listener);
		View row = list.getChildAt(1);

		// a row that may not be dismissed stays
		swipe(list, list.getChildAt(2), list.getWidth() - 10);
		assertNull(dismissed);

		swipe(list, row, list.getWidth() - 10);
		assertArrayEquals(new int[] { 1 }, dismissed);
		assertTrue(row.getTranslationX() >= list.getWidth() / 2);
		assertEquals(0f, row.getAlpha(), 0.01f);

		// the host declines: the row slides back
		listener.returnView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0f, row.getTranslationX(), 0.01f);
		assertEquals(1f, row.getAlpha(), 0.01f);
	}
}
