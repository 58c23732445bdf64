/*
 * Shows the photo named by the "fileName" extra in a DrawOnMe view, builds a row of round colour
 * swatches from COLORS, and wires Undo and Done. selectColor keeps selectedColor and the pen
 * colour in step, and the Undo handler reapplies selectedColor after each undo. The Undo button
 * starts disabled. DrawOnMe turns it on through the OnDrawPath callback registered in onCreate,
 * and Undo turns it off once no stroke is left. The analytics hooks start in onStart and onResume
 * and stop in onStop.
 */
package com.dorsaza.mivoro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorsaza.mivoro.customviews.DrawOnMe;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Lets the user draw coloured strokes on the photo of a photo theme. The "fileName" extra names
 * the photo relative to the Mivoro folder on external storage. Done returns RESULT_OK with that
 * same name as "srcFile" and the strokes as "points"; the photo itself is left as it was, since
 * the strokes are uploaded separately. Back returns RESULT_CANCELED.
 */
public class DrawOnPhoto extends ActionBarActivity implements DrawOnMe.IDrawPath {

	private DrawOnMe drawOnMe;
	private Button btnUndo;
	private LinearLayout layoutColors;
	private String fileName;
	private int selectedColor;

	/**
	 * Pen colours, opaque. The first one is the pen the screen opens with.
	 */
	private final int[] COLORS = { 0xFFFF0000, 0xFFFF8800, 0xFFFFEE00, 0xFF22CC44, 0xFF2288FF, 0xFFAA44FF, 0xFFFFFFFF, 0xFF000000 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InformationUtils.activateBugsense(this);
		setContentView(R.layout.activity_draw_on_photo);
		getSupportActionBar().setTitle(Utils.setFont(this, R.string.actionbarTitleDrawOnPhoto, "medium"));

		drawOnMe = (DrawOnMe) findViewById(R.id.drawOnPhoto);
		btnUndo = (Button) findViewById(R.id.btnDrawUndo);
		Button btnDone = (Button) findViewById(R.id.btnDrawDone);
		layoutColors = (LinearLayout) findViewById(R.id.layoutDrawColors);

		// The name is resolved under the Mivoro folder on external storage, and the same string is
		// returned unchanged as "srcFile" on Done.
		fileName = getIntent().getStringExtra("fileName");
		Bitmap photo = null;
		try {
			// A missing file and a bitmap that cannot be decoded both end with photo still null,
			// which the check below turns into a toast and a finish.
			FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/Mivoro/", fileName));
			photo = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {}
		if (photo == null) {
			Toast.makeText(this, R.string.errorCreatePhoto, Toast.LENGTH_SHORT).show();
			// The return keeps the rest of onCreate from wiring swatches and buttons on an
			// activity that is already finishing.
			finish();
			return;
		}
		drawOnMe.setImageBitmap(photo);
		// From here on, each finished stroke calls OnDrawPath, which enables Undo.
		drawOnMe.addUndoCallback(this);

		// Each swatch is 30dp square with a 4dp margin on every side, so it takes 38dp of the row;
		// the eight colours need 8 × 38 = 304dp across.
		int size = Utils.dpToPx(30, getResources().getDisplayMetrics());
		int margin = Utils.dpToPx(4, getResources().getDisplayMetrics());
		for (int i = 0; i < COLORS.length; i++) {
			View swatch = new View(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			// The tag holds the swatch's index into COLORS, which the click listener hands back to
			// selectColor.
			swatch.setTag(i);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectColor((Integer) v.getTag());
				}
			});
			layoutColors.addView(swatch, params);
		}
		// The pen starts in the first swatch's colour.
		selectColor(0);

		btnUndo.setText(Utils.setFont(this, R.string.btnDrawUndo, "medium"));
		// Nothing has been drawn yet, so there is nothing to undo.
		btnUndo.setEnabled(false);
		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// undo() is true once no stroke is left.
				boolean isEmpty = drawOnMe.undo();
				// undo() redraws each stroke in its own colour and leaves the pen on the last
				// one, so the chosen colour is set again.
				drawOnMe.changeColor(selectedColor);
				btnUndo.setEnabled(!isEmpty);
			}
		});

		btnDone.setText(Utils.setFont(this, R.string.btnDrawDone, "medium"));
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("srcFile", fileName);
				data.putParcelableArrayListExtra("points", drawOnMe.getAllPoints());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * setBackgroundDrawable is the deprecated call, kept for older platform levels.
	 */
	@SuppressWarnings("deprecation")
	private void selectColor(int index) {
		selectedColor = COLORS[index];
		drawOnMe.changeColor(selectedColor);

		// The chosen swatch gets a thick white ring, the others a thin grey one.
		for (int i = 0; i < layoutColors.getChildCount(); i++) {
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			shape.setColor(COLORS[i]);
			if (i == index)
				shape.setStroke(Utils.dpToPx(4, getResources().getDisplayMetrics()), 0xFFFFFFFF);
			else
				shape.setStroke(Utils.dpToPx(1, getResources().getDisplayMetrics()), 0xFF888888);
			layoutColors.getChildAt(i).setBackgroundDrawable(shape);
		}
	}

	/**
	 * DrawOnMe calls this after a stroke is drawn, so Undo comes back on even after an earlier
	 * undo had emptied the drawing.
	 */
	@Override
	public void OnDrawPath() {
		btnUndo.setEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		InformationUtils.activateUrbanAirship(this);
		InformationUtils.activateFlurry(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		InformationUtils.deactivateUrbanAirship(this);
		InformationUtils.deactivateFlurry(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		InformationUtils.activateFacebookLogging(this);
	}
}
