/*
 * Paints the swatch in two passes, grey over the whole view and then the colour over an inset
 * rectangle, so the grey left around it forms the border. setColor stores the colour and
 * invalidates, and the next onDraw picks it up.
 */
package com.garrenix.effphoto.pickcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: the set colour inside a thin grey border.
 */
public class ColorPickerPanelView extends View {

    private final Paint mBorderPaint = new Paint();
    private final Paint mColorPaint = new Paint();
    private int mColor = Color.BLACK;

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One pixel per density unit, at least 1; density 2.75 gives 2.
        int border = Math.max(1, (int) getResources().getDisplayMetrics().density);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBorderPaint);
        mColorPaint.setColor(mColor);
        // Because the grey fills the whole view first, a translucent colour shows grey through it.
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, mColorPaint);
    }
}
