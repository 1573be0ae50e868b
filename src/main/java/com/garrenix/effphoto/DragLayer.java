package com.garrenix.effphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layer the status text is dragged in. While its DragController drags a child, the layer's
 * touch events go to the controller. A dropped child keeps its new place, which is stored in the
 * default preferences as "left_text" / "top_text" (layer pixels), where drawTextToBitmap reads it.
 */
public class DragLayer extends FrameLayout {

    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onTouchEvent(ev);
    }

    /** Shows the child with its top-left corner at (left, top) of this layer. */
    void moveView(View v, int left, int top) {
        v.setTranslationX(left - v.getLeft());
        v.setTranslationY(top - v.getTop());
    }

    void onDrop(View v, int left, int top) {
        moveView(v, left, top);
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefEditor.putInt("left_text", left);
        prefEditor.putInt("top_text", top);
        prefEditor.commit();
    }
}
