/*
 * Lets the user edit a bitmap by touch in four modes: brush erase, brush restore from the original
 * image, a magic wand that clears a region of similar colour, and a lasso that clears inside or
 * outside a closed path. setImageBitmap keeps an ARGB_8888 copy as the original and draws into a
 * separate work bitmap through maskCanvas, and the view displays that work bitmap. Each finished
 * action inserts one entry at currentIndex + 1 into five parallel history lists, then trims
 * everything after it. Undo and redo rebuild the work bitmap from the original and replay entries
 * 0 to currentIndex. Touch points are moved up by offsetPx so the cursor sits above the finger,
 * and the listeners hear about undo/redo availability and mode changes.
 */
package com.lormeno.backgroundchanger.eraser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lormeno.backgroundchanger.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class PhotoEraserView extends ImageView implements View.OnTouchListener {

    /**
     * Bound to workBitmap; brush strokes, lasso clears and history replays all draw through this
     * canvas.
     */
    Context context;
    Canvas maskCanvas;
    private int defaultSize = 200;
    private Bitmap originalBitmap;
    /**
     * Start pixel for the flood fill, set when a magic-mode touch lifts inside the bitmap.
     */
    public Point seedPoint;
    private int pickedColor;
    /**
     * Stroke width of each history entry; index i here describes the same entry as index i in
     * pathHistory, modeHistory, magicPixelHistory and eraseInsideHistory, so every add and remove
     * must touch all five lists together.
     */
    private ArrayList<Integer> radiusHistory = new ArrayList<>();

    /**
     * radiusPx is the brush stroke width in pixels used for new strokes and recorded per entry;
     * init converts the starting 18 to pixels.
     */
    private int radiusPx = 18, radiusDp = 18;
    private ArrayList<Path> pathHistory = new ArrayList<>();
    /**
     * -1 means no entry is applied; entries after this index are the ones redo can bring back.
     */
    private int currentIndex = -1;   // track position in history
    /**
     * Set when a lasso gesture closes; applyLasso does nothing until then, and applyPathErase
     * resets it.
     */
    private boolean lassoDone = false;

    /**
     * False while a magic or lasso touch is under way, so onDraw skips replaying history and the
     * lasso outline can be shown.
     */
    private boolean canRedraw = true;
    /**
     * Side the lasso clears (true means inside), taken from the last applyLasso call and stored
     * with each entry.
     */
    private boolean eraseInside = true;
    private boolean touchActive = false;
    private boolean touchEnabled = true;
    /**
     * Set by every erase/restore touch event so the next onDraw draws the current stroke onto the
     * mask.
     */
    private boolean strokePending = false;

    private ArrayList<Boolean> eraseInsideHistory = new ArrayList<>();
    private ArrayList<Integer> modeHistory = new ArrayList<>();
    /**
     * offset is the value as given; offsetPx is the scaled vertical gap between finger and cursor
     * used on every touch.
     */
    private int offsetPx = 200, offset = 200;
    /**
     * Diameter of the magic and lasso cursor ring; init sets it to 50dp in pixels.
     */
    private int cursorSize = 18;
    private int cursorSizeDp = 18;
    /**
     * When true, the next onDraw skips all mask updates once, then clears the flag; set by
     * setOffset, setRadius and the flood fill.
     */
    private boolean needsRefresh = false;
    private ArrayList<Vector<Point>> magicPixelHistory = new ArrayList<>(); // one per stroke

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Mutable copy kept for the restore brush shader and as the starting image that undo
            // and redo rebuild from.
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Blank work bitmap of the same size; the next lines bind the mask canvas to it and
            // draw the source into it.
            workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas();
            maskCanvas.setBitmap(workBitmap);

            maskCanvas.drawBitmap(bitmap, 0, 0, null);

            // Re-attaches this view as its own touch listener each time an image is set while
            // touch is enabled.
            if (touchEnabled) {
                setTouchEnabled(touchEnabled);
            }
            // The view shows workBitmap, so anything drawn through maskCanvas appears on screen.
            super.setImageBitmap(workBitmap);
        }
    }

    public PhotoEraserView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Receives enable states for undo and redo controls after each history change.
     */
    public interface UndoRedoListener {
        void setUndoEnabled(boolean enabled);

        void setRedoEnabled(boolean enabled);
    }

    private UndoRedoListener undoRedoListener;

    public void setUndoRedoListener(UndoRedoListener listener) {
        this.undoRedoListener = listener;
    }

    /**
     * Gets the current mode after a history change, or 5 when a lasso gesture closes.
     */
    public interface ActionListener {
        void onModeChanged(int mode);
    }

    private ActionListener actionListener;

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Converts default sizes to pixels and sets up the paints; erasePaint is later replaced per
     * stroke by createStrokePaint.
     */
    private void init(Context context) {
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        radiusPx = DensityUtils.dpToPx(getContext(), radiusPx);
        radiusDp = DensityUtils.dpToPx(getContext(), radiusPx);
        cursorSize = DensityUtils.dpToPx(getContext(), 50);
        cursorSizeDp = DensityUtils.dpToPx(getContext(), 50);

        erasePaint.setAlpha(0);
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setAntiAlias(true);
        erasePaint.setStrokeWidth(scaleForDensity(radiusDp, density));


        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPaint.setStrokeWidth(scaleForDensity(strokeWidth, density));

        lassoPaint = new Paint();
        lassoPaint.setAntiAlias(true);
        lassoPaint.setColor(Color.RED);
        lassoPaint.setAntiAlias(true);
        lassoPaint.setStyle(Paint.Style.STROKE);
        lassoPaint.setStrokeJoin(Paint.Join.MITER);
        lassoPaint.setStrokeWidth(scaleForDensity(strokeWidth, density));
        lassoPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0)); // dotted line
    }

    /**
     * Mutable bitmap the view displays; edited through maskCanvas and, by the magic wand, through
     * direct setPixel calls.
     */
    Bitmap workBitmap = null;

    /**
     * Last touch point in view coordinates, already moved up by offsetPx; used as the cursor
     * centre and as path points.
     */
    float touchX = 100, touchY = 100;
    Path trailPath = new Path();
    Paint cursorPaint = new Paint();
    Paint lassoPaint = new Paint();
    /**
     * Outline width for the cursor ring and the lasso path, 2dp in pixels.
     */
    int strokeWidth = DensityUtils.dpToPx(getContext(), 2);


    Path lassoPath = new Path(); // For lasso tool
    Paint erasePaint = new Paint(); // For Eraser
    int sampleSize = 55;
    /**
     * Shared with FloodFillTask, which shows it before the fill and dismisses it afterwards.
     */
    ProgressDialog progressDialog;
    float density = 1;
    Path strokePath = new Path();  // current stroke

    /**
     * The superclass draws workBitmap first; then the mask is updated with a pending stroke or a
     * history replay, and the cursor overlays go only on the screen canvas, never into the bitmap.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(maskCanvas != null) {

            if(!needsRefresh) {
                // Apply the pending stroke to the mask
                if (strokePending) {
                    // Rebuilt from the current mode and radius so a restore stroke gets a shader
                    // of the original image.
                    erasePaint = createStrokePaint(mode, radiusPx);
                    // strokePath holds the whole stroke since ACTION_DOWN, so each frame draws all
                    // of it again; clearing or restoring the same pixels twice gives the same
                    // result.
                    maskCanvas.drawPath(strokePath, erasePaint);
                    strokePending = false;
                } else if (currentIndex >= 0) {
                    // With no stroke pending, every applied entry is replayed, which is how a
                    // finished magic-wand fill reaches the screen.
                    if (canRedraw) redrawHistory();
                }
            }


            // Magic cursor: a ring of diameter cursorSize with a crosshair at the sample point,
            // plus a small dot offsetPx lower where the finger is.
            if (mode == modeMagic) {
                Paint colorPaint = new Paint();
                colorPaint.setColor(Color.RED);
                cursorPaint.setStrokeWidth(scaleForDensity(strokeWidth, density));
                canvas.drawCircle(touchX, touchY, cursorSize / 2, cursorPaint);
                canvas.drawCircle(touchX, touchY + offsetPx, scaleForDensity(DensityUtils.dpToPx(getContext(), 7), density), colorPaint);
                colorPaint.setStrokeWidth(scaleForDensity(DensityUtils.dpToPx(getContext(), 1), density));
                canvas.drawLine(touchX - cursorSize / 2, touchY, touchX + cursorSize / 2, touchY, colorPaint);
                canvas.drawLine(touchX, touchY - cursorSize / 2, touchX, touchY + cursorSize / 2, colorPaint);
                // Lets the next frame without a magic touch replay history again.
                canRedraw = true;
            }

            if (mode == modeLasso) {
                Paint colorPaint = new Paint();
                colorPaint.setColor(Color.RED);
                cursorPaint.setStrokeWidth(scaleForDensity(strokeWidth, density));
                canvas.drawCircle(touchX, touchY, cursorSize / 2, cursorPaint);
                canvas.drawCircle(touchX, touchY + offsetPx, scaleForDensity(DensityUtils.dpToPx(getContext(), 7), density), colorPaint);
                colorPaint.setStrokeWidth(scaleForDensity(DensityUtils.dpToPx(getContext(), 1), density));
                canvas.drawLine(touchX - cursorSize / 2, touchY, touchX + cursorSize / 2, touchY, colorPaint);
                canvas.drawLine(touchX, touchY - cursorSize / 2, touchX, touchY + cursorSize / 2, colorPaint);

                // Only while a lasso gesture is under way is the dotted live path drawn.
                if (!canRedraw) {
                    lassoPaint.setStrokeWidth(scaleForDensity(strokeWidth, density));
                    canvas.drawPath(lassoPath, lassoPaint);
                }
            }

            if (mode == modeErase || mode == modeRestore) {
                Paint colorPaint = new Paint();
                colorPaint.setColor(Color.RED);
                cursorPaint.setStrokeWidth(scaleForDensity(strokeWidth, density));
                // A ring of radius radiusPx / 2 matches a stroke of width radiusPx, so it outlines
                // what the brush covers.
                canvas.drawCircle(touchX, touchY, radiusPx / 2, cursorPaint);
                canvas.drawCircle(touchX, touchY + offsetPx, scaleForDensity(DensityUtils.dpToPx(getContext(), 7), density), colorPaint);
            }

            // Cleared so the frame after a size or offset change applies mask updates again.
            needsRefresh = false;
        }
    }

    /**
     * Each mode block moves the point up by offsetPx and handles the event; the lasso and brush
     * blocks return false for actions other than down, move and up.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (mode == modeMagic) {
            canRedraw = false;
            touchX = motionEvent.getX();
            touchY = motionEvent.getY() - offsetPx;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Touch coordinates are used directly as bitmap pixel coordinates, so a lift
                    // outside 0..width-1 or 0..height-1 starts no fill.
                    if (!(touchX < 0 || touchY < 0 || touchX >= workBitmap.getWidth() || touchY >= workBitmap.getHeight())) {
                        seedPoint = new Point((int) touchX, (int) touchY);
                        // The colour under the cursor becomes the fill target; a transparent pixel
                        // makes the task add nothing.
                        pickedColor = workBitmap.getPixel((int) touchX, (int) touchY);
                        new FloodFillTask(this, pickedColor).execute();
                    }
                    invalidate();
                    break;
            }
        }

        if (mode == modeLasso) {
            touchX = motionEvent.getX();
            touchY = motionEvent.getY() - offsetPx;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchActive = true;
                    canRedraw = false;
                    // Remembered so the lift can close the path back to where it began.
                    startX = touchX;
                    startY = touchY;
                    lassoPath = new Path();
                    lassoPath.moveTo(touchX, touchY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    lassoPath.lineTo(touchX, touchY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    lassoPath.lineTo(touchX, touchY);
                    // Closing segment back to the start makes the path a closed area for the
                    // fill-style clears in applyPathErase.
                    lassoPath.lineTo(startX, startY);
                    lassoDone = true;
                    invalidate();
                    // 5: lasso selection finished
                    if (actionListener != null) actionListener.onModeChanged(5);

                    break;
                default:
                    return false;
            }
        }

        if (mode == modeErase || mode == modeRestore) {
            touchX = motionEvent.getX();
            touchY = motionEvent.getY() - offsetPx;
            strokePending = true;   // mark stroke pending
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    erasePaint.setStrokeWidth(radiusPx);
                    // Each stroke starts a new path, so earlier strokes are not redrawn with this
                    // one.
                    strokePath = new Path();
                    strokePath.moveTo(touchX, touchY);
                    trailPath.moveTo(touchX, touchY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    trailPath.lineTo(touchX, touchY);
                    strokePath.lineTo(touchX, touchY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    trailPath.lineTo(touchX, touchY);
                    strokePath.lineTo(touchX, touchY);
                    invalidate();
                    // A copy is stored because strokePath is reset a few lines below; all five
                    // lists get their item at the same index.
                    pathHistory.add(currentIndex + 1, new Path(strokePath));
                    radiusHistory.add(currentIndex + 1, radiusPx);
                    modeHistory.add(currentIndex + 1, mode); // erase or restore
                    magicPixelHistory.add(currentIndex + 1, null); // no magic-wand pixels
                    eraseInsideHistory.add(currentIndex + 1, eraseInside); // no lasso
                    strokePath.reset();
                    currentIndex = currentIndex + 1;
                    // Example: with three entries and currentIndex 0 after two undos, the new
                    // stroke goes in at 1 and currentIndex becomes 1, and the two old entries now
                    // at 2 and 3 are removed.
                    clearRedoHistory();
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Removes every entry after currentIndex, always at the same index because later items shift
     * down, then enables undo, disables redo and reports the mode.
     */
    private void clearRedoHistory() {

        int size = pathHistory.size();
        Log.i("testings", "ClearNextChange Curindx " + currentIndex + " Size " + size);
        // removes at the same index until nothing follows the current entry
        for (int indx = currentIndex + 1; indx < size; ) {
            Log.i("testings", " indx " + indx);
            pathHistory.remove(indx);
            radiusHistory.remove(indx);
            modeHistory.remove(indx);
            magicPixelHistory.remove(indx);
            eraseInsideHistory.remove(indx);
            size = pathHistory.size();
        }


        if (undoRedoListener != null) {
            undoRedoListener.setUndoEnabled(true);
            undoRedoListener.setRedoEnabled(false);
        }

        if (actionListener != null) actionListener.onModeChanged(mode);
    }

    /**
     * The drawing mode starts as brush erase; the four mode values are compared with mode in
     * onDraw, onTouch and the history replay.
     */
    private int mode = 0x1;
    private int modeErase = 0x1;
    private int modeMagic = 0x2;
    private int modeLasso = 0x3;
    private int clearColor = Color.TRANSPARENT;
    private int modeRestore = 0x4;
    /**
     * Largest per-channel difference the magic wand treats as the same colour.
     */
    private int threshold = 30;

    /**
     * Start point of the current lasso gesture.
     */
    float startX, startY;

    /**
     * The new mode takes effect on the next touch or redraw; no redraw is requested here.
     */
    public void setMODE(int mode) {
        this.mode = mode;
    }

    /**
     * Applies a finished lasso as one history entry, clearing what it encloses (inside true) or
     * everything else (inside false).
     */
    public void applyLasso(boolean inside) {
        // Does nothing until a lasso gesture has closed.
        if (lassoDone) {
            eraseInside = inside;
            pathHistory.add(currentIndex + 1, new Path(lassoPath));
            radiusHistory.add(currentIndex + 1, radiusPx);
            modeHistory.add(currentIndex + 1, modeLasso);
            magicPixelHistory.add(currentIndex + 1, null); // no magic-wand pixels
            eraseInsideHistory.add(currentIndex + 1, eraseInside);
            currentIndex = currentIndex + 1;
            // Later entries are trimmed before the clear is drawn, as with brush strokes.
            clearRedoHistory();
            // Applied to the mask at once; onDraw does not draw lasso entries except through a
            // full replay.
            applyPathErase(lassoPath, eraseInside);
            invalidate();
        }
    }

    /**
     * Erase uses CLEAR, so covered pixels become fully transparent; restore paints with a
     * repeating shader of originalBitmap anchored at the canvas origin, so each pixel gets back
     * its own original colour. Any other mode gets a plain stroke paint.
     */
    private Paint createStrokePaint(int mode, int radiusPixels) {
        Paint paint = new Paint();
        paint.setAlpha(0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(radiusPixels);

        if (mode == modeErase) {
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (mode == modeRestore) {
            paint.setColor(Color.WHITE);
            paint.setShader(new BitmapShader(
                    originalBitmap,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT
            ));
        }
        return paint;
    }

    /**
     * With density 1, an offset of 200 gives offsetPx 200.0 cast to 200.
     */
    public void setOffset(int size) {
        offset = size;
        offsetPx = (int) scaleForDensity(size, density);
        needsRefresh = true;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Converts size from dp to pixels; radiusPx is the full stroke width used by the next stroke,
     * while entries already recorded keep their own width.
     */
    public void setRadius(int size) {
        radiusDp = DensityUtils.dpToPx(getContext(), size);
        radiusPx = (int) scaleForDensity(radiusDp, density);
        needsRefresh = true;
    }

    /**
     * Divides by density, for example 40 with density 2 gives 20.0, and with density 1 the size
     * comes back unchanged as a float.
     */
    public float scaleForDensity(int size, float density) {
        return size / density;
    }

    /**
     * Affects only later fills; magic entries already recorded replay their stored pixel lists.
     */
    public void setThreshold(int val) {
        threshold = val;
        if (currentIndex >= 0)
            Log.i("testings", " Threshold " + val + "  " + (modeHistory.get(currentIndex) == modeMagic));
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        if (enabled) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }


    /**
     * setImageBitmap rebuilds workBitmap and maskCanvas from the original, then entries
     * 0..currentIndex-1 are replayed; for example currentIndex 2 becomes 1, so entries 0 and 1 are
     * redrawn. At -1 the image is still reset.
     */
    public void undo() {
        setImageBitmap(originalBitmap);
        Log.i("testings", "Performing UNDO Curindx " + currentIndex + "  " + pathHistory.size());
        if (currentIndex >= 0) {
            currentIndex--;
            redrawHistory(); // replay strokes
            Log.i("testings", " Curindx " + currentIndex + "  " + pathHistory.size());
            // Undo is disabled once no entry remains applied.
            if (currentIndex < 0) if (undoRedoListener != null) undoRedoListener.setUndoEnabled(false);
            if (undoRedoListener != null) undoRedoListener.setRedoEnabled(true);
        }
    }

    public void redo() {
        Log.i("testings", (currentIndex + 1 >= pathHistory.size()) + " Curindx " + currentIndex + " " + pathHistory.size());
        // Works only when an entry follows currentIndex; otherwise the image is not reset.
        if (currentIndex + 1 < pathHistory.size()) {
            setImageBitmap(originalBitmap);
            currentIndex++;
            redrawHistory();
            if (currentIndex + 1 >= pathHistory.size()) {
                if (undoRedoListener != null) undoRedoListener.setRedoEnabled(false);
            }
            if (undoRedoListener != null) undoRedoListener.setUndoEnabled(true);
        }

    }


    /**
     * Redraws entries 0..currentIndex in order onto the current mask. Brush entries reuse their
     * recorded width and mode, magic entries clear their stored pixels directly instead of filling
     * again, and lasso entries clear their recorded side.
     */
    private void redrawHistory() {
        for (int i = 0; i <= currentIndex; i++) {
            if (modeHistory.get(i) == modeErase || modeHistory.get(i) == modeRestore) {
                strokePath = new Path(pathHistory.get(i));
                erasePaint = createStrokePaint(modeHistory.get(i), radiusHistory.get(i));
                maskCanvas.drawPath(strokePath, erasePaint);
                strokePath.reset();
            }
            if (modeHistory.get(i) == modeMagic) {

                // Magic entries clear stored pixels, so the replay does not depend on the current
                // threshold or on what the pixels look like now.
                Vector<Point> p = magicPixelHistory.get(i);
                for (int j = 0; j < p.size(); j++) {
                    Point pt = p.get(j);
                    workBitmap.setPixel(pt.x, pt.y, Color.TRANSPARENT);
                }
            }

            if (modeHistory.get(i) == modeLasso) {
                Log.i("testings", " onDraw Lassoo ");
                applyPathErase(new Path(pathHistory.get(i)), eraseInsideHistory.get(i));
            }
        }

    }


    /**
     * Clears the area inside the closed path, or everything outside it, on the work bitmap.
     */
    private void applyPathErase(Path lassoPath, boolean eraseInside) {

        // A filled transparent source with SRC_IN makes every pixel inside the path transparent
        // and leaves the rest alone.
        if (eraseInside) {
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(Color.TRANSPARENT);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskCanvas.drawPath(lassoPath, maskPaint);
        } else {
            // erase outside
            Bitmap keep = workBitmap.copy(workBitmap.getConfig(), true);
            Canvas c = new Canvas(keep);
            c.drawBitmap(workBitmap, 0, 0, null);
            maskCanvas.drawColor(clearColor, PorterDuff.Mode.CLEAR);

            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskCanvas.drawPath(lassoPath, maskPaint);

            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskCanvas.drawBitmap(keep, 0, 0, maskPaint);
        }
        // Resets the lasso state so the next gesture starts fresh and onDraw stops drawing the
        // live outline.
        lassoDone = false;
        canRedraw = true;
        touchActive = false;
    }

    /**
     * Clears the region of similar colour around the seed point in the background (magic wand).
     */
    private class FloodFillTask extends AsyncTask<Void, Void, Bitmap> {
        int targetColor;
        final PhotoEraserView view;

        public FloodFillTask(PhotoEraserView view, int targetColor) {
            this.view = view;
            this.targetColor = targetColor;
        }

        Vector<Point> touchedPixels;

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A transparent target adds nothing, so touchedPixels stays null and onPostExecute
            // trims nothing.
            if (targetColor != Color.TRANSPARENT) {
                touchedPixels = new Vector<Point>();
                floodFill(workBitmap, seedPoint, targetColor, Color.TRANSPARENT);
                for (int i = 0; i < touchedPixels.size(); i++) {
                    Point p = touchedPixels.get(i);
                    workBitmap.setPixel(p.x, p.y, Color.TRANSPARENT);
                }

                // Magic entries need no path; replay uses the pixel list stored beside it.
                view.pathHistory.add(view.currentIndex + 1, new Path());
                view.radiusHistory.add(view.currentIndex + 1, radiusPx);
                view.modeHistory.add(view.currentIndex + 1, modeMagic);
                view.magicPixelHistory.add(view.currentIndex + 1, new Vector<>(touchedPixels));
                view.eraseInsideHistory.add(view.currentIndex + 1, eraseInside);

                view.currentIndex = view.currentIndex + 1;
                // Makes the next onDraw skip one mask update before normal replays resume.
                view.needsRefresh = true;

                Log.i("testing", "Time : " + targetColor + "  " + view.currentIndex + "   " + view.pathHistory.size());
            }

            return null;
        }

        /**
         * Queue-based scanline fill: each dequeued point still matching the target is spread left
         * and right, and matching pixels just above and below are queued. Filled pixels become nf,
         * which isSimilarColor never matches, so each pixel is cleared once and the loop ends. For
         * example, a seed at x 5 in a matching run from x 2 to 8 clears 5 to 2 going left and 6 to
         * 8 going right.
         */
        private void floodFill(Bitmap img, Point pt, int nr, int nf) {
            if (nr == Color.TRANSPARENT) {
                return;
            }
            Queue<Point> q = new LinkedList<>();
            q.add(pt);

            int color;
            Point w, e;

            while (q.size() > 0) {
                pt = q.poll();
                color = img.getPixel(pt.x, pt.y);

                // If current pixel color matches target
                if (isSimilarColor(color, nr)) {
                    e = new Point(pt.x + 1, pt.y); // start from right side
                    w = pt;

                    // Expand horizontally to the left
                    while (w.x >= 0 && isSimilarColor(img.getPixel(w.x, w.y), nr)) {
                        img.setPixel(w.x, w.y, nf);
                        touchedPixels.add(new Point(w.x, w.y));

                        if (w.y > 0 && isSimilarColor(img.getPixel(w.x, w.y - 1), nr))
                            q.add(new Point(w.x, w.y - 1));
                        if (w.y < img.getHeight() - 1 && isSimilarColor(img.getPixel(w.x, w.y + 1), nr))
                            q.add(new Point(w.x, w.y + 1));

                        w.x--;
                    }

                    // Expand horizontally to the right
                    while (e.x < img.getWidth() && isSimilarColor(img.getPixel(e.x, e.y), nr)) {
                        img.setPixel(e.x, e.y, nf);
                        touchedPixels.add(new Point(e.x, e.y));

                        if (e.y > 0 && isSimilarColor(img.getPixel(e.x, e.y - 1), nr))
                            q.add(new Point(e.x, e.y - 1));
                        if (e.y < img.getHeight() - 1 && isSimilarColor(img.getPixel(e.x, e.y + 1), nr))
                            q.add(new Point(e.x, e.y + 1));

                        e.x++;
                    }
                }
            }
        }

        /**
         * Transparent never matches, which is what stops cleared pixels being filled again; alpha
         * is left out of the difference. With threshold 30, (100,150,200) against (120,140,229)
         * differs by 20, 10 and 29, so it matches; a red difference of 31 would not.
         */
        public boolean isSimilarColor(int currentColor, int targetColor) {
            if (currentColor == Color.TRANSPARENT || targetColor == Color.TRANSPARENT)
                return false;

            if (currentColor == targetColor) return true;

            // Calculate difference between the two colors (RGB)
            int rDiff = Math.abs(Color.red(currentColor) - Color.red(targetColor));
            int gDiff = Math.abs(Color.green(currentColor) - Color.green(targetColor));
            int bDiff = Math.abs(Color.blue(currentColor) - Color.blue(targetColor));

            // If the difference is within the threshold, consider them similar
            return rDiff <= threshold && gDiff <= threshold && bDiff <= threshold;
        }

        /**
         * Same trimming as the outer method, applied to the task's view; it runs from
         * onPostExecute, so the listener calls happen on the UI thread.
         */
        private void clearRedoHistory() {

            int size = view.pathHistory.size();
            Log.i("testings", " Curindx " + view.currentIndex + " Size " + size);
            // removes at the same index until nothing follows the current entry
            for (int indx = view.currentIndex + 1; indx < size; ) {
                Log.i("testings", " indx " + indx);
                view.pathHistory.remove(indx);
                view.radiusHistory.remove(indx);
                view.modeHistory.remove(indx);
                view.magicPixelHistory.remove(indx);
                view.eraseInsideHistory.remove(indx);
                size = view.pathHistory.size();
            }

            if (undoRedoListener != null) {
                undoRedoListener.setUndoEnabled(true);
                undoRedoListener.setRedoEnabled(false);
            }

            if (actionListener != null) actionListener.onModeChanged(mode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.view.getContext());
            progressDialog.setMessage(context.getResources().getString(R.string.processing) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            progressDialog.dismiss();
            // Runs on the UI thread, so the listeners may change views and onDraw sees
            // needsRefresh and the cleared pixels. touchedPixels is set only when an entry was added.
            if (touchedPixels != null) clearRedoHistory();
            view.invalidate();
        }
    }

    /**
     * Returns the live work bitmap itself, so later edits in the view also change what the caller
     * holds.
     */
    public Bitmap getFinalBitmap() {
        return workBitmap;
    }


}
