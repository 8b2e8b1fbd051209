/*
 * Exercises PhotoEraserView's tools through simulated touches on a plain activity and reads the
 * results from getFinalBitmap. Each eraser from newEraser records its undo, redo and mode reports
 * in heard, tagged with the reporting thread, so tests check the order and thread of callbacks as
 * well as pixels. The magic wand runs as an AsyncTask: most tests run it inline with
 * overrideExecutor and idle the main looper, while magicWandReportsOnTheUiThread leaves it on a
 * real worker thread and polls.
 */
package com.lormeno.backgroundchanger.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touches a 100 x 100 green photo as a person would: each event, then a frame drawn. Touch y is
 * bitmap y plus the cursor offset, 200 until setOffset.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEraserViewTest {

    private static final int GREEN = Color.rgb(0, 160, 0);

    private Activity activity;
    private PhotoEraserView eraser;
    /**
     * Synchronized because wand reports may come from a worker thread while the test thread reads
     * the list.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void showPhoto() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        eraser = newEraser();
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GREEN);
        eraser.setImageBitmap(photo);
    }

    private PhotoEraserView newEraser() {
        PhotoEraserView view = new PhotoEraserView(activity);
        // MATRIX, as in StartingActivity, keeps touch x equal to bitmap x.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setUndoRedoListener(new PhotoEraserView.UndoRedoListener() {
            @Override
            public void setUndoEnabled(boolean enabled) {
                heard.add(thread() + "undo " + enabled);
            }

            @Override
            public void setRedoEnabled(boolean enabled) {
                heard.add(thread() + "redo " + enabled);
            }
        });
        view.setActionListener(mode -> heard.add(thread() + "mode " + mode));
        return view;
    }

    /**
     * Marks a report heard on another thread than the UI's.
     */
    private static String thread() {
        // An empty tag on the main looper keeps the expected strings plain when every report comes
        // on the UI thread.
        return Looper.myLooper() == Looper.getMainLooper() ? "" : "background ";
    }

    private void touch(int action, float x, float y) {
        eraser.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        frame();
    }

    private void frame() {
        // The 100 x 100 target only gives draw somewhere to render; it is never read.
        eraser.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    /**
     * A finger drawn along touch row y from x 10 to x 90, then one more frame.
     */
    private void stroke(float y) {
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touch(MotionEvent.ACTION_MOVE, 50, y);
        touch(MotionEvent.ACTION_MOVE, 90, y);
        touch(MotionEvent.ACTION_UP, 90, y);
        frame();
    }

    private int pixel(int x, int y) {
        return eraser.getFinalBitmap().getPixel(x, y);
    }

    @Test
    public void eraseClearsUnderTheStroke() {
        // Touch row 220 is bitmap row 20; the cleared band must reach row 27 and stop before row
        // 31.
        stroke(220);
        assertEquals(Color.TRANSPARENT, pixel(50, 20));
        assertEquals(Color.TRANSPARENT, pixel(50, 27));
        assertEquals(GREEN, pixel(50, 31));

        // Offset 50 puts touch row 120 at bitmap row 70; with radius 40 the band reaches 88 below
        // but not 92, and stops before 45 above.
        eraser.setRadius(40);
        eraser.setOffset(50);
        stroke(120);
        assertEquals(Color.TRANSPARENT, pixel(50, 70));
        assertEquals(Color.TRANSPARENT, pixel(50, 88));
        assertEquals(GREEN, pixel(50, 92));
        assertEquals(GREEN, pixel(50, 45));
    }

    @Test
    public void restoreBringsOriginalBack() {
        stroke(220);
        // Restore over x 40 to 60 brings back green at x 50, while x 15, erased by the first
        // stroke but outside the restore, stays clear.
        eraser.setMODE(4);
        touch(MotionEvent.ACTION_DOWN, 40, 220);
        touch(MotionEvent.ACTION_MOVE, 60, 220);
        touch(MotionEvent.ACTION_UP, 60, 220);
        frame();
        assertEquals(GREEN, pixel(50, 20));
        assertEquals(Color.TRANSPARENT, pixel(15, 20));
    }

    @Test
    public void magicWandClearsSimilarColourAround() {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        // A red square covering x and y 30 to 69 on white, with two brighter reds inside: 235
        // differs by 35 and 245 by 45, against a threshold of 40.
        for (int x = 30; x < 70; x++) {
            for (int y = 30; y < 70; y++) {
                photo.setPixel(x, y, Color.rgb(200, 0, 0));
            }
        }
        photo.setPixel(40, 50, Color.rgb(235, 0, 0));
        photo.setPixel(60, 50, Color.rgb(245, 0, 0));
        eraser.setImageBitmap(photo);
        eraser.setMODE(2);
        eraser.setThreshold(40);
        // The task's background work runs inline on the test thread; its result is still posted to
        // the main looper, hence the idle calls below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Touch (50, 250) is bitmap (50, 50), the centre of the red square.
        tap(50, 250);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Processing...", shadowOf((ProgressDialog) dialog).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog must be closed once the result is applied.
        assertFalse(dialog.isShowing());
        assertEquals(Color.TRANSPARENT, pixel(50, 50));
        assertEquals(Color.TRANSPARENT, pixel(30, 69));
        assertEquals(Color.TRANSPARENT, pixel(40, 50));
        assertEquals(Color.rgb(245, 0, 0), pixel(60, 50));
        // White just outside the square on the left and bottom shows that the fill stops at the
        // colour boundary.
        assertEquals(Color.WHITE, pixel(29, 50));
        assertEquals(Color.WHITE, pixel(50, 70));

        // A second tap on the cleared pixel adds no entry, so one undo brings the region back.
        tap(50, 250);
        shadowOf(Looper.getMainLooper()).idle();
        eraser.undo();
        assertEquals(Color.rgb(200, 0, 0), pixel(50, 50));
    }

    @Test
    public void magicWandReachesTheEdgesAndSkipsTapsOutside() {
        eraser.getFinalBitmap().setPixel(50, 50, Color.RED);
        eraser.setMODE(2);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // x 100 and 100.5 fall past the last column, 99, so these taps must change nothing.
        tap(100, 250);
        tap(100.5f, 250);
        assertEquals(GREEN, pixel(99, 50));
        // (5, 205) is bitmap (5, 5); the fill must spread over the green out to columns 0 and 99
        // but skip the red pixel at (50, 50).
        tap(5, 205);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.TRANSPARENT, pixel(0, 50));
        assertEquals(Color.TRANSPARENT, pixel(99, 50));
        assertEquals(Color.RED, pixel(50, 50));
    }

    @Test
    public void magicWandReportsOnTheUiThread() throws Exception {
        eraser.setMODE(2);
        tap(50, 250);
        // Polls up to 500 times, 10 ms apart, idling the main looper so a posted result can run,
        // until any report is heard.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No background tag: all three reports must come on the UI thread, undo before redo before
        // mode.
        assertEquals("[undo true, redo false, mode 2]", heard.toString());
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void lassoClearsInsideOrOutside() {
        // A second eraser made before any lasso, so the outside pass starts on a view with no
        // lasso history.
        PhotoEraserView outside = newEraser();
        outside.setImageBitmap(eraser.getFinalBitmap());
        for (boolean inside : new boolean[]{true, false}) {
            if (!inside) {
                eraser = outside;
            }
            eraser.setMODE(3);
            heard.clear();
            // A rectangle from touch (20, 220) to (80, 280), which is bitmap x and y 20 to 80.
            touch(MotionEvent.ACTION_DOWN, 20, 220);
            touch(MotionEvent.ACTION_MOVE, 80, 220);
            touch(MotionEvent.ACTION_MOVE, 80, 280);
            touch(MotionEvent.ACTION_UP, 20, 280);
            // Closing the lasso reports mode 5 and nothing else; applying it then reports mode 3.
            assertEquals("[mode 5]", heard.toString());
            eraser.applyLasso(inside);
            frame();
            assertTrue(heard.contains("mode 3"));
            assertEquals(inside ? Color.TRANSPARENT : GREEN, pixel(50, 50));
            assertEquals(inside ? GREEN : Color.TRANSPARENT, pixel(10, 10));
            assertEquals(inside ? GREEN : Color.TRANSPARENT, pixel(90, 50));
        }
    }

    @Test
    public void undoAndRedoReplayHistory() {
        stroke(220);
        // One stroke reports undo on, redo off and the mode, in that order.
        assertEquals("[undo true, redo false, mode 1]", heard.toString());
        heard.clear();
        eraser.undo();
        // Undo needs no frame: the pixel is back at once.
        assertEquals(GREEN, pixel(50, 20));
        assertEquals("[undo false, redo true]", heard.toString());
        heard.clear();
        eraser.redo();
        // Redo is checked after a frame, and it reports redo before undo, the reverse of an edit.
        frame();
        assertEquals(Color.TRANSPARENT, pixel(50, 20));
        assertEquals("[redo false, undo true]", heard.toString());
    }
}
