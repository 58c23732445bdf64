/*
 * Follows one touch gesture at a time on the list. ACTION_DOWN picks the row under the finger and
 * starts a VelocityTracker. ACTION_MOVE decides once whether the gesture is a sideways swipe and
 * then drags and fades the row. ACTION_UP or ACTION_CANCEL slides it out or back and clears the
 * gesture. The gesture fields are shared across these events and cleared by resetGesture, while
 * pendingView outlives the gesture.
 */
package com.dorsaza.mivoro.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for the rows of a ListView. Set it with listView.setOnTouchListener. A row
 * dragged sideways past half the list width, or flung sideways, slides out and fades, and then
 * DismissCallbacks.onDismiss is called with its position. The row then stays out ("pending")
 * until the host decides: deleteView() when the host removes the item itself, returnView() to
 * slide the row back. The listener never touches the adapter's data.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * @return whether the row at this position (header and footer rows included) may be swiped
         */
        boolean canDismiss(int position);

        /**
         * Called once the swiped row has slid out. Positions are sorted highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationTime;

    private ListView listView;
    private DismissCallbacks callbacks;
    /**
     * Starts at 1 and is read again from the list on each touch while below 2, because the list
     * reports 0 before it is laid out.
     */
    private int viewWidth = 1;

    // The gesture in progress
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean paused;

    // The row that slid out and waits for deleteView() or returnView()
    private View pendingView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum, so only fast sideways flicks dismiss
        // a row that was not dragged past half the width.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * While disabled, no new swipe starts and a swipe in progress stops following the finger. The
     * host turns it off while the list is scrolled by touch.
     */
    public void setEnabled(boolean enabled) {
        paused = !enabled;
    }

    /**
     * The host removed the pending row's item: put the row view back in its normal state (it is
     * recycled for other items) and forget it. Does nothing when no row is pending.
     */
    public void deleteView() {
        if (pendingView == null) {
            return;
        }
        // The listener is cleared before cancel, because a cancelled animation still calls
        // onAnimationEnd and would report the dismiss a second time.
        pendingView.animate().setListener(null).cancel();
        pendingView.setTranslationX(0);
        pendingView.setAlpha(1);
        pendingView = null;
    }

    /**
     * The host kept the pending row: slide it back into place. Does nothing when no row is pending.
     */
    public void returnView() {
        if (pendingView == null) {
            return;
        }
        // Clearing the listener drops the slide-out's onDismiss callback from this view's
        // animator.
        pendingView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
        pendingView = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            if (paused) {
                return false;
            }
            // A row still out means the host never answered; a new touch puts it back.
            returnView();
            resetGesture();

            // getX and getY are in list coordinates because this listener is set on the ListView;
            // getChildAt counts only visible children, so position 12 with first visible position
            // 10 is child 2.
            downPosition = listView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
            if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
            }
            if (downView != null) {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);
            } else {
                // No dismissible row: downPosition is cleared and velocityTracker stays null, so
                // MOVE, UP and CANCEL ignore the rest of this gesture.
                downPosition = ListView.INVALID_POSITION;
            }
            // The list still gets the down event, for taps and scrolling.
            return false;
        }

        case MotionEvent.ACTION_CANCEL: {
            if (velocityTracker == null) {
                break;
            }
            if (swiping) {
                downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
            }
            resetGesture();
            break;
        }

        case MotionEvent.ACTION_UP: {
            if (velocityTracker == null) {
                break;
            }
            float deltaX = motionEvent.getRawX() - downX;
            velocityTracker.addMovement(motionEvent);
            // Units of 1000 give velocities in pixels per second, the unit of the fling limits.
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = velocityTracker.getXVelocity();
            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(velocityTracker.getYVelocity());

            // A row is dismissed when dragged past half the width, or on a sideways fling within
            // the velocity limits that is faster across than down. Example: a row dragged left
            // (deltaX -100) and flung right (velocityX 3000) gives false == true below, so it
            // slides back.
            boolean dismiss = false;
            boolean dismissRight = false;
            // Integer half of the width: on a 720 px list the row must be dragged more than 360 px
            // either way.
            if (swiping && Math.abs(deltaX) > viewWidth / 2) {
                dismiss = true;
                dismissRight = deltaX > 0;
            } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                    && absVelocityY < absVelocityX) {
                // A fling counts only in the direction the row was dragged.
                dismiss = (velocityX < 0) == (deltaX < 0);
                dismissRight = velocityX > 0;
            }

            if (dismiss) {
                final View dismissView = downView;
                final int dismissPosition = downPosition;
                // pendingView is set now rather than at the end, so a new touch or returnView
                // during the slide-out can still bring the row back.
                pendingView = dismissView;
                dismissView.animate()
                        .translationX(dismissRight ? viewWidth : -viewWidth)
                        .alpha(0)
                        .setDuration(animationTime)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                dismissView.animate().setListener(null);
                                // The position is the one captured at ACTION_DOWN, and the array
                                // always has exactly one entry.
                                callbacks.onDismiss(listView, new int[] { dismissPosition });
                            }
                        });
            } else if (swiping) {
                downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
            }
            resetGesture();
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (velocityTracker == null || paused) {
                break;
            }
            velocityTracker.addMovement(motionEvent);
            float deltaX = motionEvent.getRawX() - downX;
            float deltaY = motionEvent.getRawY() - downY;
            // Swiping starts once the finger moves more than slop sideways and less than half as
            // far vertically: with slop 16, deltaX 30 and deltaY 10 start it, while deltaY 20 does
            // not. Once started it holds for the rest of the gesture.
            if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                swiping = true;
                // Subtracted from deltaX below, so the row starts from 0 where the swipe was
                // recognised instead of jumping by the slop.
                swipingSlop = deltaX > 0 ? slop : -slop;
                // Keeps the list's parents from intercepting the rest of this gesture.
                listView.requestDisallowInterceptTouchEvent(true);

                // The list stops its own handling of this gesture (press state, scrolling).
                MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                listView.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }

            if (swiping) {
                downView.setTranslationX(deltaX - swipingSlop);
                // Opacity falls to 0 at half the width: deltaX 180 on a 720 px list gives 1 - 2 *
                // 180 / 720 = 0.5.
                downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                // Returning true consumes the move, so the list does not scroll with it.
                return true;
            }
            break;
        }
        }
        return false;
    }

    /**
     * Clears only the gesture in progress; pendingView is left for deleteView or returnView.
     */
    private void resetGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
