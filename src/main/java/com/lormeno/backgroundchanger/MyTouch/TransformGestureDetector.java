/*
 * Turns the two-finger part of a view's touch stream into readings that a listener polls from
 * inside its callbacks. onTouchEvent is the only entry. It refreshes the shared focus and pointer
 * vector through measure, then hands the detector to the listener, and the result of onBegin
 * decides whether later moves are reported at all. The getters only read that shared state.
 * getScaleFactor also depends on referenceLength, which moves on according to what onScale
 * returns.
 */
package com.lormeno.backgroundchanger.MyTouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Follows two pointers for a pinch or twist. A gesture is in progress while two pointers are down:
 * it begins when the second lands, each move then calls onScale, and a lifted pointer or a cancel
 * ends it. Coordinates are the event's own, so they are relative to the view being transformed.
 */
public class TransformGestureDetector {

    public abstract static class GestureListener {
        public abstract boolean onBegin(View view, TransformGestureDetector detector);

        public abstract boolean onScale(View view, TransformGestureDetector detector);
    }

    private final GestureListener listener;
    private boolean inProgress;
    private float focusX, focusY;
    private final Vector2D vector = new Vector2D(0, 0);
    /**
     * The distance between the pointers that getScaleFactor measures against: the one at the
     * gesture's begin, moved on only when onScale returns true.
     */
    private float referenceLength;

    public TransformGestureDetector(GestureListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the landing of the second pointer starts a gesture; a third finger landing
                // leaves a running gesture and its reference alone.
                if (event.getPointerCount() == 2) {
                    measure(event);
                    referenceLength = vector.length();
                    inProgress = listener.onBegin(view, this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    measure(event);
                    // Example: with a reference of 20 and the pointers now 30 apart, the factor is
                    // 1.5. Returning true makes 30 the reference, so the next factor is relative
                    // to this move, while false keeps measuring from 20.
                    if (listener.onScale(view, this)) {
                        referenceLength = vector.length();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pointer lifting ends the gesture even if two remain, and it restarts only
                // when a pointer down leaves exactly two.
                inProgress = false;
                break;
        }
    }

    private void measure(MotionEvent event) {
        // Indices 0 and 1 are the first two pointers in the event, so with more fingers down only
        // those two are measured.
        focusX = (event.getX(0) + event.getX(1)) / 2;
        focusY = (event.getY(0) + event.getY(1)) / 2;
        vector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * The vector from the first pointer to the second.
     */
    public Vector2D getVector() {
        return vector;
    }

    /**
     * The current distance between the pointers over the reference distance.
     */
    public float getScaleFactor() {
        return vector.length() / referenceLength;
    }
}
