/*
 * Lets the user draw finger strokes on a square view and keeps each finished stroke as sampled
 * points. Touch events build a smoothed Path that onDraw shows live. On release, the path is
 * painted onto an offscreen bitmap, resampled into at most 100 points divided by pointScale, and
 * added to the stroke list with its colour as six hex digits. pointScale maps a 280-unit side to
 * the view width, so stored points are multiplied back when drawPath, drawPaths or undo replay
 * them. Undo clears the bitmap and replays every remaining stroke.
 */
package com.dorsaza.mivoro.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mivoro.api.models.Point;
import com.mivoro.api.models.Points;

import java.util.ArrayList;

public class DrawOnMe extends ImageView {

    /**
     * Smallest move, in pixels along either axis, before touch_move extends the path; smaller
     * jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private boolean isTouchDisabled = false;
    private IDrawPath callbackUndo;

    /**
     * Side length of the space that points are stored in; pointScale is the view width divided by
     * this.
     */
    public final float TARGET_SIDE_LENGTH = 280f;

    private float mX, mY;
    private Path mPath;
    private Paint mPaint;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mBitmapPaint;

    private float pointScale;
    private int height;
    private int width;

    Context context;

    /**
     * Current stroke colour as ARGB; getPoints writes its low 24 bits into each sampled point.
     */
    private int color = 0xFFFF0000;

    // strokes drawn by touch
    private ArrayList<Points> points;

    /**
     * Replaces mPaint with a fresh red, round-capped stroke paint of width 10, so any xfermode
     * that touch_up set on the old paint is dropped.
     */
    public void newPaintObject() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
    }

    /**
     * Uses the caller's paint as given; the colour field still starts red, and drawPath applies
     * that colour to the paint.
     */
    public DrawOnMe(Context c, Paint paint) {
        super(c);
        this.context = c;
        mPaint = paint;
        points = new ArrayList<>();
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    public DrawOnMe(Context context, AttributeSet attrs) {
        super(context, attrs);

        newPaintObject();

        this.context = context;
        points = new ArrayList<>();

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void addUndoCallback(IDrawPath callback) {
        this.callbackUndo = callback;
    }

    /**
     * Allocates the offscreen bitmap at the new size and derives pointScale; a 560-pixel-wide view
     * gives 560 / 280 = 2. If creation throws, the old size is used; on OutOfMemoryError, an
     * ARGB_4444 bitmap with each side divided by four is made.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.height = h;
        this.width = w;

        try {

            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            pointScale = w / TARGET_SIDE_LENGTH;

        } catch (Exception e) {
            mBitmap = Bitmap.createBitmap(oldw, oldh, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            pointScale = oldw / TARGET_SIDE_LENGTH;

        } catch (OutOfMemoryError e) {

            mBitmap = Bitmap.createBitmap(w / 4, h / 4, Bitmap.Config.ARGB_4444);
            mCanvas = new Canvas(mBitmap);

            pointScale = w / TARGET_SIDE_LENGTH;

        }
    }

    /**
     * Builds a new paint before applying the colour, so settings from the old paint are not
     * carried over.
     */
    public void changeColor(int newColor) {
        newPaintObject();
        mPaint.setColor(newColor);
        color = newColor;
    }

    /**
     * Passes the smaller spec as both width and height, making the view square; 1080 by 1600
     * measures with the 1080 spec twice.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The bitmap holds committed strokes; mPath, drawn on top, holds the stroke still in progress.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * @param point a single point to add to the path
     * @param index position of the point; 0 starts a new path, any other index draws the path so far
     */
    public void drawPath(Point point, int index) {

        boolean draw = false;

        // Index 0 starts a new path with moveTo and paints nothing yet; each later index adds a
        // line and repaints the whole path so far onto the bitmap.
        if (index == 0) {
            mPath.reset();
            draw = true;
        }

        if (draw)
            mPath.moveTo(point.x * pointScale, point.y * pointScale);
        else
            mPath.lineTo(point.x * pointScale, point.y * pointScale);

        // draw that point on the canvas
        mPaint.setColor(color);

        if (index != 0)
            mCanvas.drawPath(mPath, mPaint);

        invalidate();

    }

    /**
     * @param localPoints load a path back in from a list of points
     */
    public void drawPaths(ArrayList<Point> localPoints) {

        // Scales stored points back to pixels and paints them as one path with the current paint;
        // they are not added to the stroke list, so undo does not replay them.
        Path path = new Path();
        boolean first = true;

        for (Point pointer : localPoints) {
            if (first) {
                first = false;
                path.moveTo(pointer.x * pointScale, pointer.y * pointScale);
            } else {
                path.lineTo(pointer.x * pointScale, pointer.y * pointScale);
            }
        }

        mCanvas.drawPath(path, mPaint);

    }

    // reset the paths
    public void clearPath() {
        mPath.reset();
        // The canvas exists only after onSizeChanged; the stroke list is left unchanged.
        if (mCanvas != null)
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    // touch_start
    private void touch_start(float x, float y) {
        // Starts a fresh path at the touch and records it as the last accepted position for
        // touch_move.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    // touch move
    private void touch_move(float x, float y) {
        boolean touchable;

        // Moves are accepted only inside a circle centred on the view with radius half the height;
        // in a 1080-pixel view, (100, 100) gives 440² + 440² = 387200 > 540² = 291600, so it is
        // skipped.
        float dx1 = Math.abs(x - width / 2);
        float dy1 = Math.abs(y - height / 2);

        float radius = height / 2;

        touchable = Math.pow(dx1, 2) + Math.pow(dy1, 2) <= Math.pow(radius, 2);

        // only draw within the circle
        if (touchable) {

            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves through the previous point to the midpoint between it and the new one,
                // which smooths the stroke.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;

            }

        }

    }


    // touch_up
    private void touch_up() {
        // Ends the path at the last accepted point and commits it to the bitmap before sampling.
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, mPaint);

        Points stroke = new Points();
        ArrayList<Point> strokePoints = new ArrayList<>();
        Point[] sampled = getPoints();

        // Samples stay null when the path has zero length or the loop ends early, so only filled
        // entries are kept.
        for (int i = 0; i < sampled.length; i++)
            if (sampled[i] != null)
                strokePoints.add(sampled[i]);

        stroke.points = strokePoints;
        points.add(stroke);

        if (callbackUndo != null)
            callbackUndo.OnDrawPath();

        // Resetting stops onDraw from drawing the committed stroke a second time over the bitmap.
        mPath.reset();
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    }


    // the undo function
    public boolean undo() {

        // Returns true when no strokes remain, because the list was empty or its last stroke was
        // removed, and false while strokes are still drawn.
        if (points.size() > 0) {

            // reset
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // remove the latest path
            points.remove(points.size() - 1);

            if (points.size() > 0) {

                for (Points point : points) {

                    // redraw the stroke from its stored points
                    for (int i = 0; i < point.points.size(); i++) {

                        boolean draw = false;

                        if (i == 0) {

                            // Each stroke's colour comes from its first point; a stored "FF0000"
                            // parses as "#FF0000", opaque red. changeColor leaves the colour field
                            // set to the last replayed stroke's colour.
                            int color = Color.parseColor("#" + point.points.get(0).colour);

                            changeColor(color);

                            mPath.reset();
                            draw = true;
                        }

                        // draw the point
                        if (draw)
                            mPath.moveTo(point.points.get(i).x * pointScale, point.points.get(i).y * pointScale);
                        else
                            mPath.lineTo(point.points.get(i).x * pointScale, point.points.get(i).y * pointScale);

                    }

                    // Commits each replayed stroke to the cleared bitmap before the next one
                    // reuses mPath.
                    mCanvas.drawPath(mPath, mPaint);

                }

                invalidate();

            } else {

                mPath.reset();
                invalidate();

                return true;

            }

        } else
            return true;

        return false;

    }

    // get all the points
    public ArrayList<Points> getAllPoints() {
        // Returns the list itself, so changes made by the caller alter what undo replays.
        return points;
    }

    /**
     * @return up to 100 points sampled along the current path
     */
    private Point[] getPoints() {

        // Walks the path in 100 equal steps and divides each position by pointScale; a 200-pixel
        // path gives a step of 2, sampling at 0, 2 and so on up to 198.
        Point[] samples = new Point[100];

        PathMeasure pm = new PathMeasure(mPath, false);

        //coordinates will be here
        float aCoordinates[] = {0f, 0f};

        //get the total length of the path
        float length = pm.getLength();

        for (float distance = 0, count = 0, step = length / 100; distance < length && count < 100; distance += step, count++) {
            pm.getPosTan(distance, aCoordinates, null);

            Point point = new Point();
            point.x = aCoordinates[0] / pointScale;
            point.y = aCoordinates[1] / pointScale;
            // Keeps six hex digits without alpha; 0xFFFF0000 becomes "FF0000".
            point.colour = String.format("#%06X", (0xFFFFFF & color)).replace("#", "");

            samples[(int) count] = point;
        }

        return samples;
    }

    public void setTouchDisabled(boolean disabled) {
        isTouchDisabled = disabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isTouchDisabled) {
                    touch_start(x, y);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isTouchDisabled) {
                    touch_move(x, y);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!isTouchDisabled) {
                    touch_up();
                    invalidate();
                }
                break;
            default:
                break;
        }

        // Returns true for every action, even with touch disabled, so the view keeps receiving the
        // gesture's move and up events.
        return true;
    }

    /**
     * Called by touch_up after each finished touch stroke is added to the stroke list.
     */
    public interface IDrawPath {
        void OnDrawPath();
    }
}
