package com.garrenix.effphoto;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view of a DragLayer with the finger. startDrag is called from the view's ACTION_DOWN; the
 * layer then hands its touch events here, the view follows each move, and on ACTION_UP it is dropped
 * onto the drop target at its new place.
 */
public class DragController {

    public static final int DRAG_ACTION_MOVE = 0;

    private DragLayer mDropTarget;
    private View mDragView;
    private boolean mDragging;
    /** Last ACTION_DOWN, in the layer's coordinates. */
    private float mMotionDownX, mMotionDownY;
    /** Where the finger holds the view, from the view's top-left corner. */
    private float mTouchOffsetX, mTouchOffsetY;

    public DragController(Context context) {
    }

    public void addDropTarget(DragLayer target) {
        mDropTarget = target;
    }

    public void startDrag(View v, DragLayer source, Object dragInfo, int dragAction) {
        mDragView = v;
        mDragging = true;
        mTouchOffsetX = mMotionDownX - v.getX();
        mTouchOffsetY = mMotionDownY - v.getY();
    }

    /** Every event the layer sees first comes here; true takes the gesture over from the child. */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mMotionDownX = ev.getX();
            mMotionDownY = ev.getY();
            mDragging = false;
        } else if (mDragging && ev.getAction() != MotionEvent.ACTION_MOVE) {
            // the finger left (or the gesture was cancelled) before any move reached the layer
            onTouchEvent(ev);
        }
        return mDragging;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) return false;
        int left = (int) (ev.getX() - mTouchOffsetX);
        int top = (int) (ev.getY() - mTouchOffsetY);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mDropTarget.moveView(mDragView, left, top);
                break;
            case MotionEvent.ACTION_UP:
                mDropTarget.onDrop(mDragView, left, top);
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }
}
