/*
 * Lets the user drag, pinch-scale and twist-rotate the view it is attached to by changing that
 * view's pivot, translation, scale and rotation. Every touch event goes first to a
 * TransformGestureDetector, whose inner listener turns each multi-finger step into one
 * TransformInfo and applies it. onTouch then moves the view with a single finger, but only while
 * no such gesture is in progress. The public flags switch each kind of change off, and scale stays
 * between minScale and maxScale.
 */
package com.lormeno.backgroundchanger.MyTouch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Class for scale,move and rotate zoom touch function
 */
public class MinScaleTouchListener implements View.OnTouchListener {
    /**
     * Touch detector used for touch feedbacks
     */
    private TransformGestureDetector gestureDetector;
    /**
     * indicates whether rotation is enabled
     */
    public boolean rotationEnabled = true;
    /**
     * indicates whether scaling is enabled
     */
    public boolean scaleEnabled = true;
    /**
     * indicates whether translation is enabled
     */
    public boolean translationEnabled = true;
    /**
     * the maximum scaling factor
     */
    public float maxScale = 10;
    /**
     * the minimum scaling factor
     */
    public float minScale = 0.3f;
    /**
     * last known X touch position
     */
    private float lastTouchX;
    /**
     * last known Y touch position
     */
    private float lastTouchY;
    /**
     * the active pointer id
     */
    private int activePointerId = -1;

    public MinScaleTouchListener() {
        gestureDetector = new TransformGestureDetector(new TransformGestureListener());
    }

    /**
     * struct transformation information
     */
    private class TransformInfo {
        /**
         * Pivot is in view-local pixels; scaleFactor multiplies the current scale, and
         * rotationDelta is added to the current rotation, which View keeps in degrees.
         */
        public float pivotX;
        public float pivotY;
        public float minScale;
        public float maxScale;
        public float translateX;
        public float translateY;
        public float rotationDelta;
        public float scaleFactor;
    }

    /**
     * Wraps once toward -180..180: 190 becomes -170 and -200 becomes 160. Only one wrap is done,
     * so inputs beyond ±540 stay out of range.
     */
    private static float normalizeAngle(float angle) {
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    /**
     * The pivot moves first so that the scale and rotation set afterwards turn around the gesture
     * focus; the translation is mapped with the matrix from before the new scale and rotation.
     */
    private void applyTransform(View view, TransformInfo info) {
        adjustPivot(view, info.pivotX, info.pivotY);
        translateView(view, info.translateX, info.translateY);

        float originalScale = view.getScaleX();
        // Clamps the product: scale 8 with factor 1.5 gives 12, cut to 10; scale 0.35 with factor
        // 0.5 gives 0.175, raised to 0.3. Only X is read, and Y gets the same value, so scaling
        // stays uniform.
        float newScale = Math.max(info.minScale, Math.min(info.maxScale, originalScale * info.scaleFactor));
        view.setScaleX(newScale);
        view.setScaleY(newScale);

        float rotation = normalizeAngle(view.getRotation() + info.rotationDelta);
        view.setRotation(rotation);
    }

    /**
     * The delta is in view-local pixels, so it is mapped through the view's scale and rotation to
     * get the shift in parent pixels; mapVectors ignores translation, which suits a difference.
     */
    private static void translateView(View view, float dx, float dy) {
        float[] ps = new float[]{dx, dy};
        view.getMatrix().mapVectors(ps);
        view.setTranslationX(view.getTranslationX() + ps[0]);
        view.setTranslationY(view.getTranslationY() + ps[1]);
    }

    /**
     * Scale and rotation turn around the pivot, so moving the pivot alone would make the view
     * jump. The screen position of the local origin is measured before and after the move, and the
     * translation is reduced by that shift so the view stays where it was.
     */
    private static void adjustPivot(View view, float pivotX, float pivotY) {
        if (view.getPivotX() != pivotX || view.getPivotY() != pivotY) {
            float[] prevPoint = new float[]{0.0f, 0.0f};
            view.getMatrix().mapPoints(prevPoint);
            view.setPivotX(pivotX);
            view.setPivotY(pivotY);

            float[] currPoint = new float[]{0.0f, 0.0f};
            view.getMatrix().mapPoints(currPoint);

            float offsetX = currPoint[0] - prevPoint[0];
            float offsetY = currPoint[1] - prevPoint[1];
            view.setTranslationX(view.getTranslationX() - offsetX);
            view.setTranslationY(view.getTranslationY() - offsetY);
        }
    }


    /**
     * gesture listener internal class
     */
    private class TransformGestureListener extends TransformGestureDetector.GestureListener {

        /**
         * last X focal value
         */
        private float lastFocusX;

        /**
         * last Y focal value
         */
        private float lastFocusY;

        /**
         * last pinch vector
         */
        private Vector2D lastVector = new Vector2D(lastFocusX, lastFocusY);


        /**
         * Saves the focus and finger vector at gesture start; onScale measures every later step
         * against these values, which it never updates.
         */
        @Override
        public boolean onBegin(View view, TransformGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            lastVector.set(detector.getVector());
            return true;
        }

        /**
         * Disabled parts become neutral (factor 1, no rotation, no move), and the pivot is the
         * focus saved at gesture start.
         */
        @Override
        public boolean onScale(View view, TransformGestureDetector detector) {
            TransformInfo info = new TransformInfo();
            info.scaleFactor = scaleEnabled ? detector.getScaleFactor() : 1.0f;
            info.rotationDelta = rotationEnabled ? Vector2D.angleBetween(lastVector, detector.getVector()) : 0.0f;
            info.translateX = translationEnabled ? detector.getFocusX() - lastFocusX : 0.0f;
            info.translateY = translationEnabled ? detector.getFocusY() - lastFocusY : 0.0f;
            info.pivotX = lastFocusX;
            info.pivotY = lastFocusY;
            info.minScale = minScale;
            info.maxScale = maxScale;
            applyTransform(view, info);
            return false;
        }
    }


    private Rect initialBounds;

    /**
     * The detector sees each event first, so isInProgress is current when the drag code checks it.
     * Returning true keeps this listener receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(view, event);

        if (translationEnabled) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // getX() reads the first pointer relative to the view; a second finger going
                    // down also restarts the drag from pointer 0.
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    initialBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    activePointerId = event.getPointerId(0);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Finds which pointer rose. If it was the tracked one, tracking passes on:
                    // index 0 leaving hands over to index 1, and any other index hands over to
                    // index 0.
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = event.getX(newPointerIndex);
                        lastTouchY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {
                        // lastTouch is left unchanged here because the coordinates are relative to
                        // the view, which the previous step already moved, so the gap to the down
                        // point is only the new movement.
                        float currX = event.getX(pointerIndex);
                        float currY = event.getY(pointerIndex);
                        if (!gestureDetector.isInProgress()) {
                            // Translate the view only while no multi-touch gesture is in progress
                            translateView(view, currX - lastTouchX, currY - lastTouchY);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    break;
            }
        }
        return true;
    }
}
