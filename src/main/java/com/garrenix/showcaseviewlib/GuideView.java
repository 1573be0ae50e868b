/*
 * Draws a translucent layer over the activity window, with a clear rounded hole around the target
 * and a white message box placed near it. show() attaches the view to the activity's decor view,
 * so the Context must be an Activity. Each layout pass finds where the target sits relative to
 * this view, stores that in mTargetRect, and moves the message box. onDraw() then cuts the hole
 * from the same rectangle. Builder collects the arguments and passes them to the private
 * constructor.
 */
package com.garrenix.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenix.showcaseviewlib.config.DismissType;
import com.garrenix.showcaseviewlib.config.Gravity;
import com.garrenix.showcaseviewlib.listener.GuideListener;

/**
 * A first-run guide: an overlay over the whole window that dims everything but the target view,
 * with a title and a text next to the target. A tap dismisses it as its DismissType says, and the
 * listener then gets the target view.
 */
public class GuideView extends FrameLayout {

    private final View mTarget;
    private final Gravity mGravity;
    private final DismissType mDismissType;
    private final GuideListener mListener;
    private final LinearLayout mMessage;
    /**
     * Paint for the dark layer that covers the whole view.
     */
    private final Paint mDim = new Paint();
    /**
     * CLEAR erases pixels to transparent instead of painting over them, which is what cuts the
     * hole in the dark layer.
     */
    private final Paint mClear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTargetRect = new RectF();

    private GuideView(Context context, View target, String title, String text, Gravity gravity,
                      DismissType dismissType, GuideListener listener) {
        super(context);
        mTarget = target;
        mGravity = gravity;
        mDismissType = dismissType;
        mListener = listener;
        // A FrameLayout skips onDraw() by default; this turns drawing on.
        setWillNotDraw(false);
        // A software layer makes CLEAR erase within this view's own bitmap, so the content beneath
        // shows through the hole.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mDim.setColor(0xB3000000);
        mClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int pad = dp(12);
        mMessage = new LinearLayout(context);
        mMessage.setOrientation(LinearLayout.VERTICAL);
        mMessage.setBackgroundColor(Color.WHITE);
        mMessage.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mMessage.addView(titleView);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.DKGRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mMessage.addView(textView);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are set, but the box's position comes from setX and setY in onLayout().
        lp.leftMargin = lp.rightMargin = dp(16);
        addView(mMessage, lp);

        // Being clickable, the overlay takes every tap and none reaches the views beneath it, even
        // when the dismiss type does not close it.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other dismiss type leaves the overlay up after a tap.
                if (mDismissType == DismissType.anywhere) dismiss();
            }
        });
    }

    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        // The view is removed before the listener runs, so the listener sees the screen without
        // the overlay.
        if (parent != null) parent.removeView(this);
        if (mListener != null) mListener.onDismiss(mTarget);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both positions are taken in window coordinates and then subtracted, which gives the
        // target's place inside this view.
        int[] self = new int[2];
        int[] target = new int[2];
        getLocationInWindow(self);
        mTarget.getLocationInWindow(target);
        float x = target[0] - self[0];
        float y = target[1] - self[1];
        mTargetRect.set(x, y, x + mTarget.getWidth(), y + mTarget.getHeight());

        // Gravity.auto: the message goes below a target in the upper half, above one in the lower.
        float gap = dp(12);
        float msgY;
        // Example: in a view 1000 px tall, a target centered at y 300 puts the box 12 dp below the
        // target's bottom. A target centered at y 700 puts the box above it, ending 12 dp over the
        // target's top.
        if (mTargetRect.centerY() < getHeight() / 2f) msgY = mTargetRect.bottom + gap;
        else msgY = mTargetRect.top - gap - mMessage.getHeight();
        // The box is centered on the target, then clamped to keep 16 dp from each side. For a
        // target at the left edge, the box starts at 16 dp; if the box is wider than the view
        // minus 32 dp, the left limit wins.
        float msgX = mTargetRect.centerX() - mMessage.getWidth() / 2f;
        msgX = Math.max(dp(16), Math.min(msgX, getWidth() - dp(16) - mMessage.getWidth()));
        mMessage.setX(msgX);
        // Clamped to 0, so a box placed above a target near the top edge is not pushed off the
        // view.
        mMessage.setY(Math.max(0, msgY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole view is dimmed first. A rounded rectangle 6 dp larger than the target on every
        // side, with a 6 dp corner radius, is then cleared from it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mDim);
        float pad = dp(6);
        canvas.drawRoundRect(new RectF(mTargetRect.left - pad, mTargetRect.top - pad,
                mTargetRect.right + pad, mTargetRect.bottom + pad), pad, pad, mClear);
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /**
     * Fields that are not set stay null. The target view must be set, because onLayout() reads it.
     */
    public static class Builder {
        private final Context context;
        private View targetView;
        private String title;
        private String contentText;
        private Gravity gravity;
        private DismissType dismissType;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            this.targetView = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, targetView, title, contentText, gravity, dismissType, guideListener);
        }
    }
}
