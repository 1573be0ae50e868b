package com.garrenix.effphoto.utils;

import android.graphics.PointF;

public class MathUtils {

    /**
     * True when the point lies on the same side of all three triangle edges.
     */
    public static boolean pointInTriangle(PointF pointF, PointF pointF2, PointF pointF3, PointF pointF4) {
        boolean z = false;
        boolean z2 = crossProduct(pointF, pointF2, pointF3) < 0.0f;
        boolean z3 = crossProduct(pointF, pointF3, pointF4) < 0.0f;
        if (crossProduct(pointF, pointF4, pointF2) < 0.0f) {
            z = true;
        }

        // Only equality of the three signs is tested, so either winding order works; a point on an
        // edge gives 0, which counts as non-negative.
        return z2 == z3 && z3 == z;
    }

    private static float crossProduct(PointF pointF, PointF pointF2, PointF pointF3) {
        return crossProduct(pointF.x, pointF.y, pointF2.x, pointF2.y, pointF3.x, pointF3.y);
    }

    private static float crossProduct(float f, float f2, float f3, float f4, float f5, float f6) {
        // The sign tells on which side of the line through the second and third points the first
        // point lies.
        return (f - f5) * (f4 - f6) - (f3 - f5) * (f2 - f6);
    }
}
