// Stand-in for the ActionBar-PullToRefresh library's PullToRefreshLayout, for running the app here;
// not the real library. Pulling a child down by PULL_DISTANCE_DP while it is scrolled to its top
// starts one refresh (the listener's onRefreshStarted), shown as a bar along the top edge until
// setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	/**
	 * A fixed distance here (160px at density 2, whatever the child's height), where the real
	 * library sets the pull needed as a fraction of the view's height.
	 */
	private static final int PULL_DISTANCE_DP = 80;
	private static final int BAR_HEIGHT_DP = 4;

	private final int touchSlop;
	private final Paint barPaint = new Paint();
	private OnRefreshListener listener;
	private boolean refreshing;
	private boolean pulling;
	private float startY;
	private View pulledChild;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		barPaint.setColor(0xFF33B5E5);
	}

	void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshComplete() {
		refreshing = false;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (listener == null || refreshing)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulling = false;
			pulledChild = childAt(this, ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && ev.getY() - startY > touchSlop && !canScrollUp(this, ev.getX(), ev.getY()))
				pulling = true;
			break;
		default:
			pulling = false;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (listener == null)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Nothing below took the touch (e.g. an empty area): follow it as a possible pull.
			startY = ev.getY();
			pulledChild = childAt(this, ev.getX(), ev.getY());
			pulling = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (pulling && !refreshing && ev.getY() - startY > pullDistance) {
				refreshing = true;
				pulling = false;
				invalidate();
				listener.onRefreshStarted(pulledChild != null ? pulledChild : this);
			}
			return true;
		default:
			pulling = false;
			return true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshing)
			canvas.drawRect(0, 0, getWidth(), BAR_HEIGHT_DP * getResources().getDisplayMetrics().density, barPaint);
	}

	/** The visible direct child of group under (x, y) in group's coordinates, or null. */
	private static View childAt(ViewGroup group, float x, float y) {
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			float cx = x + group.getScrollX() - child.getLeft(), cy = y + group.getScrollY() - child.getTop();
			if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight())
				return child;
		}
		return null;
	}

	/** True when a view under (x, y) inside group could still scroll its content down to its top. */
	private static boolean canScrollUp(ViewGroup group, float x, float y) {
		View child = childAt(group, x, y);
		if (child == null)
			return false;
		if (child.canScrollVertically(-1))
			return true;
		return child instanceof ViewGroup
				&& canScrollUp((ViewGroup) child, x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop());
	}
}
