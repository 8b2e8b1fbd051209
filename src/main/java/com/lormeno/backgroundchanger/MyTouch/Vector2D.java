/*
 * A float pair used as a 2D vector, with a helper for the signed angle between two of them.
 */
package com.lormeno.backgroundchanger.MyTouch;

import android.graphics.PointF;

/**
 * A 2D vector; set(Vector2D) comes from PointF.
 */
public class Vector2D extends PointF {

    public Vector2D(float x, float y) {
        super(x, y);
    }

    /**
     * The signed angle in degrees, within [-180, 180], that turns a into b. Screen y points down,
     * so a positive angle is clockwise, as View.setRotation takes it.
     */
    public static float angleBetween(Vector2D a, Vector2D b) {
        // atan2(cross, dot): a (20, 0) and b (17.32, 10) give 200 and 346.4, so 30 degrees.
        return (float) Math.toDegrees(Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y));
    }
}
