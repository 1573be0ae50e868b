/*
 * Wraps a bitmap as a movable entity. The constructor stores the bitmap, a fit scale and its
 * corner points, and drawing renders it through the transform matrix inherited from MotionEntity.
 * Width and height report the bitmap's pixel size.
 */
package com.garrenix.effphoto.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrenix.effphoto.viewmodel.Layer;

public class ImageEntity extends MotionEntity {

    private final Bitmap bitmap;

    public ImageEntity(@NonNull Layer layer, @NonNull Bitmap bitmap, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();
        // This is the largest uniform scale that fits the whole bitmap inside the canvas. For
        // example, a 200x100 bitmap on a 400x400 canvas gives min(2, 4) = 2.
        this.holyScale = Math.min(canvasWidth * 1.0F / width, canvasHeight * 1.0F / height);

        // These are the corners in bitmap pixels as x,y pairs, clockwise from the top-left: (0,0),
        // (w,0), (w,h), (0,h).
        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = width;
        srcPoints[3] = 0;
        srcPoints[4] = width;
        srcPoints[5] = height;
        srcPoints[6] = 0;
        srcPoints[7] = height;
        srcPoints[8] = 0;
        srcPoints[8] = 0;
    }

    @Override
    public void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint) {
        canvas.drawBitmap(bitmap, matrix, drawingPaint);
    }

    @Override
    public int getWidth()  { return bitmap.getWidth();  }

    @Override
    public int getHeight() { return bitmap.getHeight(); }

    @Override
    public void release() {
        // The guard keeps a second release from recycling the bitmap again; the bitmap cannot be
        // drawn after it is recycled.
        if (!bitmap.isRecycled()) bitmap.recycle();
    }
}
