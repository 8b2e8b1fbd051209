/*
 * Runs StartingActivity end to end under Robolectric, starting from the package's real launcher
 * intent. pick stands in for the image picker by answering the recorded request with a file URI to
 * a one-colour PNG. eraseAcrossPhoto then strokes the eraser, and saved presses Save and decodes
 * the file named by the share intent. The two tests cover both branches of save: the eraser alone,
 * and the composite with a background.
 */
package com.lormeno.backgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lormeno.backgroundchanger.eraser.PhotoEraserView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app as Android starts it: its launcher, a picked photo, a stroke of the eraser, Save.
 */
@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StartingActivity activity;
    private Bitmap photo;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lormeno.backgroundchanger");
        // Fails if the manifest launches some other activity.
        assertEquals(StartingActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(StartingActivity.class, launcher).setup().get();
    }

    /**
     * Presses the button, then answers its image pick with a PNG of one colour, 200 x 100.
     */
    private void pick(int button, int color) throws Exception {
        File file = folder.newFile();
        Bitmap picked = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picked.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // receiveResult answers with the original request code, so the activity tells photo and
        // background picks apart exactly as it does for a real picker.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Picks a blue photo and erases a stroke across its middle row.
     */
    private void eraseAcrossPhoto() throws Exception {
        pick(R.id.btnPhoto, Color.BLUE);
        // After a photo pick, the eraser is the only child of editArea.
        PhotoEraserView eraser = (PhotoEraserView) ((ViewGroup) activity.findViewById(R.id.editArea)).getChildAt(0);
        // The fitted photo, kept so later pixel checks can use its size.
        photo = eraser.getFinalBitmap();
        // The 200 added to y is the cursor offset, so the stroke should land on the bitmap's
        // middle row.
        float y = photo.getHeight() / 2f + 200;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The stroke goes down at x 0 and moves to the full width, so it crosses the whole
            // row.
            float x = action == MotionEvent.ACTION_DOWN ? 0 : photo.getWidth();
            eraser.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            // Each event is followed by a draw, as on a device; the 1 x 1 canvas only gives draw a
            // target, and its pixels are never read.
            eraser.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        eraser.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    private Bitmap saved() {
        activity.findViewById(R.id.btnSave).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareingActivity.class.getName(), share.getComponent().getClassName());
        return BitmapFactory.decodeFile(share.getStringExtra("IMAGE_PATH"));
    }

    @Test
    public void savesTheErasedPhotoAndOpensSharing() throws Exception {
        eraseAcrossPhoto();
        Bitmap saved = saved();
        // The 200 x 100 photo was scaled to the editing area's width.
        assertEquals(activity.findViewById(R.id.editArea).getWidth(), saved.getWidth());
        // Half the width, since the 2:1 aspect of the 200 x 100 photo is kept when fitting.
        assertEquals(saved.getWidth() / 2, saved.getHeight());
        // Photo and saved coordinates agree because the eraser's bitmap is saved at its own size.
        assertEquals(Color.TRANSPARENT, saved.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        // Row 2 is far from the stroke, so it keeps the photo's blue.
        assertEquals(Color.BLUE, saved.getPixel(photo.getWidth() / 2, 2));
    }

    @Test
    public void savesTheCutOutOverTheBackground() throws Exception {
        eraseAcrossPhoto();
        pick(R.id.btnBackground, Color.RED);
        shadowOf(Looper.getMainLooper()).idle(); // lays out the new views, as before a person taps Save
        Bitmap saved = saved();
        assertEquals(activity.findViewById(R.id.editArea).getWidth(), saved.getWidth());
        // Where the stroke cleared the cut-out, the red background shows through; where the
        // cut-out is intact, its blue covers the background at the same coordinates, so the
        // cut-out sits at the top-left as in the eraser.
        assertEquals(Color.RED, saved.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        assertEquals(Color.BLUE, saved.getPixel(photo.getWidth() / 2, 2));
    }
}
