/*
 * Runs the app as a phone's home screen would and reports what appears. It starts the
 * StandInServers, opens the launcher activity through AppTesting, and prints every shown,
 * non-empty text in the view tree. It then draws the decor view into a bitmap and writes it as a
 * PNG. The print walk is depth first and returns at any view that is not shown, so hidden subtrees
 * are skipped whole.
 */
package com.dorsaza.mivoro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): starts the stand-in servers, launches
 * the app from the manifest's launcher intent, prints what the screen shows and saves a screenshot
 * as target/screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in servers at " + com.mivoro.stubs.StandInServers.start());
		Activity activity = AppTesting.startFromLauncher();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());

		View screen = activity.getWindow().getDecorView();
		// The size comes from the decor view after setup has laid it out. The class's native
		// graphics mode lets draw put real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// Because the walk starts at the root, returning here drops every descendant of a hidden
		// view as well.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
