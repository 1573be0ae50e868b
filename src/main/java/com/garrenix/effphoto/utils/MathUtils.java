/*
 * Tests whether a point lies inside a triangle by checking which side of each edge the point falls
 * on, using the sign of a 2D cross product.
 */
package com.garrenix.effphoto.utils;

import android.graphics.PointF;

public class MathUtils {

    /**
     * True when the point lies on the same side of all three triangle edges.
     */
    public static boolean pointInTriangle(PointF point, PointF a, PointF b, PointF c) {
        boolean caNegative = false;
        boolean abNegative = crossProduct(point, a, b) < 0.0f;
        boolean bcNegative = crossProduct(point, b, c) < 0.0f;
        if (crossProduct(point, c, a) < 0.0f) {
            caNegative = true;
        }

        // Comparing the three signs with each other, rather than to a fixed sign, gives the same
        // result for clockwise and counter-clockwise vertex order.
        return abNegative == bcNegative && bcNegative == caNegative;
    }

    private static float crossProduct(PointF p, PointF a, PointF b) {
        return crossProduct(p.x, p.y, a.x, a.y, b.x, b.y);
    }

    /**
     * Example: p=(0,0), a=(1,0), b=(0,1) gives 0*(-1) - 1*(-1) = 1. A point exactly on an edge
     * gives 0, which counts as non-negative.
     */
    private static float crossProduct(float px, float py, float ax, float ay, float bx, float by) {
        return (px - bx) * (ay - by) - (ax - bx) * (py - by);
    }
}
