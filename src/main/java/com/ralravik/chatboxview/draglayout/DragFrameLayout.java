/*
 * Lets the user drag one child, the view with the mic button id, horizontally along a fixed row
 * and reports the drag to a DragListener. A ViewDragHelper captures the handle, keeps it between
 * the left padding and 10dp from the right edge at a fixed 10dp top, and on release animates it
 * back to the right. The side the handle was last on, kept in snapRight, is reported on each move
 * and again on release. Touch events reach the helper in onTouchEvent only while the layout is
 * enabled.
 */
package com.ralravik.chatboxview.draglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import app.resources.DimenIds;
import app.resources.ViewIds;

public class DragFrameLayout extends RelativeLayout
{
    /**
     * Callbacks come in order: onDragStart once on capture, onSideChanged on each move,
     * onDragRelease once when the finger lifts.
     */
    public interface DragListener
    {
        void onDragStart();

        void onSideChanged(boolean snapRight);

        void onDragRelease(boolean snapRight);
    }

    public DragFrameLayout(Context context)
    {
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void computeScroll()
    {
        // Drives the settle animation started on release; each frame moves the handle and asks for
        // another until it reaches its target.
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(DragFrameLayout.this);
    }

    public View dragHandle;
    public DragListener controller;
    /**
     * snapRight starts true, so a release with no movement is reported as the right side.
     */
    public boolean snapRight = true, dragEnabled = true;

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // The handle is searched for inside this layout, so the mic button must be its child;
        // until inflation finishes it is null and nothing can be captured.
        dragHandle = findViewById(ViewIds.mic_button);
    }

    public ViewDragHelper dragHelper = ViewDragHelper.create(this,
            1.0f,
            new ViewDragHelper.Callback()
            {
                @Override
                public void onViewCaptured(View capturedChild, int activePointerId)
                {
                    super.onViewCaptured(capturedChild, activePointerId);
                    if (controller != null)
                        controller.onDragStart();
                }

                public boolean tryCaptureView(View view, int i)
                {
                    return view == dragHandle;
                }

                public void onViewReleased(View releasedChild, float xvel, float yvel)
                {
                    if (controller != null)
                        controller.onDragRelease(snapRight);
                    // The target matches rightBound in clampViewPositionHorizontal and the fixed
                    // top, returning the handle to its rest spot on the right.
                    dragHelper.settleCapturedViewAt(
                            getWidth() - releasedChild.getWidth() - (int) getResources().getDimension(DimenIds.dimen_10dp),
                            (int) getResources().getDimension(DimenIds.dimen_10dp)
                    );
                    invalidate();
                }

                public void onViewPositionChanged(View capturedChild, int left, int top, int dx, int dy)
                {
                    //snap right once the handle is past the middle of the parent view
                    if (left < getWidth() / 2)
                        snapRight = false;
                    else
                        snapRight = true;
                    if (controller != null)
                        controller.onSideChanged(snapRight);
                }

                @Override
                public int clampViewPositionHorizontal(View child, int left, int dx)
                {
                    int leftBound = getPaddingLeft();
                    // Example: width 400, handle 60 and 10dp at 20 px give rightBound 320, so a
                    // left of 350 is clamped to 320 and -5 to the left padding.
                    int rightBound = getWidth() - child.getWidth() - (int) getResources().getDimension(DimenIds.dimen_10dp);

                    int newLeft = Math.min(Math.max(left, leftBound), rightBound);

                    return newLeft;
                }

                @Override
                public int clampViewPositionVertical(View child, int top, int dy)
                {
                    // Ignores the proposed top, so the handle moves only horizontally.
                    return (int) getResources().getDimension(DimenIds.dimen_10dp);
                }
            }
    );

    @Override
    public boolean onInterceptTouchEvent(MotionEvent MotionEvent)
    {
        //Cancel the drag when the gesture ends or is cancelled
        final int action = MotionEvent.getActionMasked();

        // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL; cancelling resets the helper so the
        // next gesture starts fresh, and returning false leaves the touch to the children.
        if ((action == 3) || (action == 1))
        {
            dragHelper.cancel();
            return false;
        }

        return dragHelper.shouldInterceptTouchEvent(MotionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns true even when disabled, so this layout consumes every touch that reaches it.
        if (dragEnabled)
            dragHelper.processTouchEvent(event);

        return true;
    }

    public void setDragFrameController(DragListener controller)
    {
        this.controller = controller;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // dragEnabled gates onTouchEvent only; interception still goes through the helper.
        dragEnabled = enabled;
    }
}
