/*
 * Starts ShareingActivity as StartingActivity.save does, with an IMAGE_PATH extra naming a small
 * magenta PNG, and checks the preview, the share intents it starts and how it returns home. The
 * package manager shadow decides which target apps exist: sharesToEachInstalledApp registers a
 * send activity for each package, and missingAppShowsToast registers none. assertSharesPicture
 * reads the shared URI back through the activity's resolver, which shows that the provider mapping
 * and the read grant are in place.
 */
package com.lormeno.backgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareingActivityTest {

    /**
     * Parallel arrays: index i is one target's button, package and toast name.
     */
    private static final int[] ICONS = {R.id.iv_whatsapp, R.id.iv_facebook, R.id.iv_instagram};
    private static final String[] PACKAGES = {"com.whatsapp", "com.facebook.katana", "com.instagram.android"};
    private static final String[] NAMES = {"WhatsApp", "Facebook", "Instagram"};

    private ShareingActivity activity;

    @Before
    public void startWithPicture() throws Exception {
        // FileProvider keeps the folders it first read, and each test has folders of its own.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        // Where StartingActivity saves its pictures.
        File file = new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.png");
        // A single colour, so any pixel read back after a round trip must be magenta; 4 is the
        // width checked by the preview test.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareingActivity.class);
        // setup() runs create, start and resume, so the activity has already read the extra and
        // loaded the preview.
        activity = Robolectric.buildActivity(ShareingActivity.class, intent.putExtra("IMAGE_PATH", file.getPath())).setup().get();
    }

    @Test
    public void previewShowsThePicture() {
        ImageView preview = activity.findViewById(R.id.iv_Show_Image);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.MAGENTA, shown.getPixel(2, 1));
    }

    @Test
    public void sharesToEachInstalledApp() throws Exception {
        for (int i = 0; i < ICONS.length; i++) {
            ComponentName share = new ComponentName(PACKAGES[i], PACKAGES[i] + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        // With checkActivities on, an intent that resolves to no activity throws instead of being
        // recorded, so each send below must have found its registered target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int i = 0; i < ICONS.length; i++) {
            activity.findViewById(ICONS[i]).performClick();
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("image/*", sent.getType());
            // An explicit package sends the picture to that app alone, with no chooser.
            assertEquals(PACKAGES[i], sent.getPackage());
            assertSharesPicture(sent);
        }
        // No toast at all, since every target was present.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void missingAppShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int i = 0; i < ICONS.length; i++) {
            activity.findViewById(ICONS[i]).performClick();
            // The text is matched exactly as the activity builds it, so changing the toast string
            // changes this expectation.
            assertEquals(NAMES[i] + " doesn't installed", ShadowToast.getTextOfLatestToast());
            // Nothing may be started for a missing app.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void moreOpensChooser() throws Exception {
        // More needs no registered app, because a chooser intent is what gets started; the real
        // send travels inside it as EXTRA_INTENT.
        activity.findViewById(R.id.iv_Share_More).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertSharesPicture(sent);
    }

    /**
     * The receiving app is allowed to read the stream, and it holds the picture.
     */
    private void assertSharesPicture(Intent sent) throws Exception {
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI rather than a file path, so the receiver reads through the provider, and
        // the read grant flag lets it do so.
        assertEquals("content", stream.getScheme());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Decoding through the resolver shows that the URI maps back to the saved file, not
            // merely that a URI was built.
            assertEquals(Color.MAGENTA, BitmapFactory.decodeStream(in).getPixel(2, 1));
        }
    }

    @Test
    public void withoutPictureSharingStillOpens() {
        // Started with no extras, so IMAGE_PATH is absent.
        activity = Robolectric.buildActivity(ShareingActivity.class).setup().get();
        activity.findViewById(R.id.iv_Share_More).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeIconReturnsToStart() {
        activity.findViewById(R.id.ivHomeIcon).performClick();
        assertStartedFresh();
    }

    @Test
    public void backReturnsToStart() {
        activity.onBackPressed();
        assertStartedFresh();
    }

    private void assertStartedFresh() {
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartingActivity.class.getName(), home.getComponent().getClassName());
        // Exactly these two flags: the start screen opens as a new task with the old stack
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertTrue(activity.isFinishing());
    }
}
