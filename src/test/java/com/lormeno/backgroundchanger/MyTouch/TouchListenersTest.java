/*
 * Drives MinScaleTouchListener and ScaleRotateTouchListener through real dispatch on a laid-out
 * view, and checks the translation, scale and rotation they leave on it. setOnView builds a fresh
 * layout and view for each run, and touch builds multi-pointer events. twoFingers places a pair
 * symmetric about the centre, so the focus stays fixed and only the spread and angle change. Both
 * listeners are expected to behave alike except for their lowest scale.
 */
package com.lormeno.backgroundchanger.MyTouch;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each listener is set on a view that fills a 400 x 400 layout; events go to the layout, which
 * hands them to the view in the view's own coordinates, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchListenersTest {

    /**
     * ACTION_POINTER_DOWN with pointer index 1 encoded, so getActionMasked reads POINTER_DOWN and
     * the second pointer is the one landing.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private View view;
    private FrameLayout layout;

    private View.OnTouchListener[] bothListeners() {
        return new View.OnTouchListener[]{new MinScaleTouchListener(), new ScaleRotateTouchListener()};
    }

    private void setOnView(View.OnTouchListener listener) {
        layout = new FrameLayout(RuntimeEnvironment.getApplication());
        view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(listener);
        layout.addView(view);
        // Measuring and laying out at 400 x 400 gives the view real bounds, so touches inside them
        // reach it.
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        layout.measure(exactly, exactly);
        layout.layout(0, 0, 400, 400);
    }

    /**
     * Sends one event with a pointer at each (x, y) pair given, in the layout's coordinates.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids follow the index, so the first pair of coordinates is pointer 0 and the second
            // is pointer 1.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta state and flags are zero and precision is 1; only action,
        // pointers and coordinates matter to the listeners.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Two fingers around the centre (200, 200), dx and dy from it each way.
     */
    private void twoFingers(int action, float dx, float dy) {
        touch(action, 200 - dx, 200 - dy, 200 + dx, 200 + dy);
    }

    /**
     * Sets the listener on a new view and puts two fingers down across the centre, 20 apart.
     */
    private void twoFingersDown(View.OnTouchListener listener) {
        setOnView(listener);
        // The first event already carries both pointers, but the gesture begins only at
        // SECOND_DOWN, with a reference spread of 20 from (190, 200) to (210, 200).
        twoFingers(MotionEvent.ACTION_DOWN, 10, 0);
        twoFingers(SECOND_DOWN, 10, 0);
    }

    @Test
    public void oneFingerDragsTheViewUnlessTranslationIsOff() {
        MinScaleTouchListener minScale = new MinScaleTouchListener();
        ScaleRotateTouchListener scaleRotate = new ScaleRotateTouchListener();
        for (boolean enabled : new boolean[]{true, false}) {
            // The same two listener objects serve both passes; each pass only flips
            // translationEnabled and sets them on a new view.
            minScale.translationEnabled = enabled;
            scaleRotate.translationEnabled = enabled;
            for (View.OnTouchListener listener : new View.OnTouchListener[]{minScale, scaleRotate}) {
                setOnView(listener);
                touch(MotionEvent.ACTION_DOWN, 50, 50);
                touch(MotionEvent.ACTION_MOVE, 80, 70);
                touch(MotionEvent.ACTION_MOVE, 100, 60);
                touch(MotionEvent.ACTION_UP, 100, 60);
                // The drag from (50, 50) to (100, 60) nets (50, 10), so the detour through (80,
                // 70) must leave no remainder.
                assertEquals(enabled ? 50 : 0, view.getTranslationX(), 0.01f);
                assertEquals(enabled ? 10 : 0, view.getTranslationY(), 0.01f);
            }
        }
    }

    @Test
    public void spreadingScalesWithinLimits() {
        // The lowest scale each listener clamps to, in the order of bothListeners.
        float[] minScales = {0.3f, 0.2f};
        View.OnTouchListener[] listeners = bothListeners();
        for (int i = 0; i < listeners.length; i++) {
            twoFingersDown(listeners[i]);
            // The spread goes from 20 to 30, giving 1.5. Going on to 40 must give 2, which holds
            // only if the next factor, 40 / 30, multiplies the current scale.
            twoFingers(MotionEvent.ACTION_MOVE, 15, 0);
            assertEquals(1.5f, view.getScaleX(), 0.01f);
            twoFingers(MotionEvent.ACTION_MOVE, 20, 0);
            assertEquals(2f, view.getScaleX(), 0.01f);
            assertEquals(2f, view.getScaleY(), 0.01f);
            // The fingers stay symmetric about the centre, so the focus never moves and scaling
            // must not shift the view.
            assertEquals(0, view.getTranslationX(), 0.01f);
            // A spread of 300 asks for 15, which is clamped to 10. A spread of 2 then asks for
            // about 0.07, well under either minimum.
            twoFingers(MotionEvent.ACTION_MOVE, 150, 0);
            assertEquals(10f, view.getScaleX(), 0.01f);
            twoFingers(MotionEvent.ACTION_MOVE, 1, 0);
            assertEquals(minScales[i], view.getScaleX(), 0.01f);
        }
    }

    @Test
    public void twistingRotatesByTheAngle() {
        for (View.OnTouchListener listener : bothListeners()) {
            twoFingersDown(listener);
            // The pointer vector turns from (20, 0) to (17.32, 10): 30 degrees clockwise on screen
            // with the spread still 20, so the scale stays 1.
            twoFingers(MotionEvent.ACTION_MOVE, 8.66f, 5f);
            assertEquals(30, view.getRotation(), 0.1f);
            // (0, 20) is 90 degrees from the start, so the further 60-degree step must add to the
            // earlier 30.
            twoFingers(MotionEvent.ACTION_MOVE, 0, 10);
            assertEquals(90, view.getRotation(), 0.1f);
            assertEquals(1, view.getScaleX(), 0.01f);
        }
    }
}
