package com.mivoro.api.models;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	private static Point point(float x, float y, String colour) {
		Point p = new Point();
		p.x = x;
		p.y = y;
		p.colour = colour;
		return p;
	}

	@Test
	public void strokesSurviveTheDrawingResultIntent() {
		Points stroke = new Points();
		stroke.points = new ArrayList<Point>();
		stroke.points.add(point(140.0f, 12.5f, "FF8800"));
		stroke.points.add(point(0.25f, 279.75f, "00FF00"));
		Points empty = new Points();
		ArrayList<Points> drawing = new ArrayList<Points>();
		drawing.add(stroke);
		drawing.add(empty);

		// Marshalled the way the drawing screen's result reaches CreateMivoro.onActivityResult.
		Intent data = new Intent().putParcelableArrayListExtra("points", drawing);
		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		received.setExtrasClassLoader(Points.class.getClassLoader());
		ArrayList<Points> points = received.getParcelableArrayListExtra("points");

		assertEquals(2, points.size());
		assertEquals(2, points.get(0).points.size());
		Point second = points.get(0).points.get(1);
		// MivoroAPI prints x and y with Java's float toString into drawing_data.
		assertEquals("0.25 279.75 00FF00", second.x + " " + second.y + " " + second.colour);
		assertEquals("140.0 12.5 FF8800", points.get(0).points.get(0).x + " " + points.get(0).points.get(0).y
				+ " " + points.get(0).points.get(0).colour);
		assertEquals(0, points.get(1).points.size());
	}
}
