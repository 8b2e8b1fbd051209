/*
 * Hosts an editing area that holds either a single PhotoEraserView with the current photo, or a
 * background image with an ImageView of the erased result on top. Picked images arrive through
 * onActivityResult, are decoded and fitted by loadFitted, and replace the area's children through
 * showPhoto or showBackground. Buttons and seek bars forward their settings to whatever eraser the
 * field holds, and the eraser calls back through the undo, redo and mode methods, which enable or
 * disable buttons. save tells the two states apart by whether the eraser is still a child of the
 * area.
 */
package com.lormeno.backgroundchanger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lormeno.backgroundchanger.MyTouch.MinScaleTouchListener;
import com.lormeno.backgroundchanger.MyTouch.ScaleRotateTouchListener;
import com.lormeno.backgroundchanger.eraser.PhotoEraserView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher: pick a photo, erase its background, lay the cut-out over a new background, save.
 */
public class StartingActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PhotoEraserView.UndoRedoListener, PhotoEraserView.ActionListener {

    /**
     * Request codes passed to pickImage; onActivityResult uses them to tell a photo pick from a
     * background pick.
     */
    private static final int PICK_PHOTO = 1, PICK_BACKGROUND = 2;

    private FrameLayout editArea;
    /**
     * Always the eraser of the latest photo; after showBackground it is no longer in editArea, but
     * save and the tool buttons still read it.
     */
    private PhotoEraserView eraser;
    private SeekBar sbSize, sbOffset, sbThreshold;
    private View btnBackground, btnSave, btnInside, btnOutside, btnUndo, btnRedo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting);
        editArea = findViewById(R.id.editArea);
        sbSize = findViewById(R.id.sbSize);
        sbOffset = findViewById(R.id.sbOffset);
        sbThreshold = findViewById(R.id.sbThreshold);
        btnBackground = findViewById(R.id.btnBackground);
        btnSave = findViewById(R.id.btnSave);
        btnInside = findViewById(R.id.btnInside);
        btnOutside = findViewById(R.id.btnOutside);
        btnUndo = findViewById(R.id.btnUndo);
        btnRedo = findViewById(R.id.btnRedo);
        for (int id : new int[]{R.id.btnPhoto, R.id.btnBackground, R.id.btnSave, R.id.btnErase,
                R.id.btnRestore, R.id.btnMagic, R.id.btnLasso, R.id.btnInside, R.id.btnOutside,
                R.id.btnUndo, R.id.btnRedo}) {
            findViewById(id).setOnClickListener(this);
        }
        // Starts with an empty eraser so that eraser is never null for the click and seek bar
        // handlers, and so that Background, Save, Undo, Redo, Inside and Outside begin disabled.
        showPhoto(null);
        sbSize.setOnSeekBarChangeListener(this);
        sbOffset.setOnSeekBarChangeListener(this);
        sbThreshold.setOnSeekBarChangeListener(this);
    }

    /**
     * Shows the photo in a new eraser, so that no history of an earlier photo is replayed on it.
     */
    private void showPhoto(Bitmap photo) {
        eraser = new PhotoEraserView(this);
        // The eraser reads touches as bitmap pixels, so its bitmap is drawn unscaled at the
        // top-left.
        eraser.setScaleType(ImageView.ScaleType.MATRIX);
        eraser.setUndoRedoListener(this);
        eraser.setActionListener(this);
        // The new eraser copies the bars' current values, because onProgressChanged only reaches
        // the eraser that exists when a bar moves.
        eraser.setRadius(sbSize.getProgress());
        eraser.setOffset(sbOffset.getProgress());
        eraser.setThreshold(sbThreshold.getProgress());
        eraser.setImageBitmap(photo);
        // Removing all children also drops any background and cut-out from an earlier
        // showBackground, which sends save back to saving the eraser's bitmap alone.
        editArea.removeAllViews();
        editArea.addView(eraser);
        btnBackground.setEnabled(photo != null);
        btnSave.setEnabled(photo != null);
        // A new eraser has no history and no finished lasso, so these buttons are reset here
        // directly rather than through a callback.
        setUndoEnabled(false);
        setRedoEnabled(false);
        onModeChanged(0);
    }

    /**
     * The background fills the area under the cut-out; each can be dragged, pinched and twisted.
     */
    private void showBackground(Bitmap background) {
        ImageView backgroundView = new ImageView(this);
        backgroundView.setImageBitmap(background);
        backgroundView.setOnTouchListener(new MinScaleTouchListener());
        ImageView cutOut = new ImageView(this);
        cutOut.setImageBitmap(eraser.getFinalBitmap());
        cutOut.setOnTouchListener(new ScaleRotateTouchListener());
        // The background goes in first so it is drawn underneath, and it takes FrameLayout's
        // default match-parent size. The cut-out wraps its bitmap at the top-left, where the
        // eraser drew it unscaled.
        editArea.removeAllViews();
        editArea.addView(backgroundView);
        editArea.addView(cutOut, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPhoto:
                pickImage(PICK_PHOTO);
                break;
            case R.id.btnBackground:
                pickImage(PICK_BACKGROUND);
                break;
            case R.id.btnSave:
                save();
                break;
            case R.id.btnErase:
                // Mode numbers are the eraser's own: 1 erase, 2 magic wand, 3 lasso, 4 restore.
                eraser.setMODE(1);
                break;
            case R.id.btnMagic:
                eraser.setMODE(2);
                break;
            case R.id.btnLasso:
                eraser.setMODE(3);
                break;
            case R.id.btnRestore:
                eraser.setMODE(4);
                break;
            case R.id.btnInside:
                // true clears inside the finished lasso and false clears outside it.
                eraser.applyLasso(true);
                break;
            case R.id.btnOutside:
                eraser.applyLasso(false);
                break;
            case R.id.btnUndo:
                eraser.undo();
                break;
            case R.id.btnRedo:
                eraser.redo();
                break;
        }
    }

    private void pickImage(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or an unreadable image all give null here, which leaves
        // the editing area as it was.
        Bitmap picked = resultCode == RESULT_OK && data != null ? loadFitted(data.getData()) : null;
        if (picked == null) {
            return;
        }
        if (requestCode == PICK_PHOTO) {
            showPhoto(picked);
        } else if (requestCode == PICK_BACKGROUND) {
            showBackground(picked);
        }
    }

    /**
     * Decodes the picked image and scales it to fit the editing area; null when it can't be read.
     */
    private Bitmap loadFitted(Uri uri) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio fits both sides and keeps the aspect. Example: 1000 x 500 in a 400 x
        // 600 area gives min(0.4, 1.2) = 0.4, so 400 x 200. Smaller images are enlarged the same
        // way.
        float scale = Math.min((float) editArea.getWidth() / bitmap.getWidth(),
                (float) editArea.getHeight() / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Saves the composition, or the cut-out while no background is chosen, as a PNG in the app's
     * pictures folder and opens the share screen on it.
     */
    private void save() {
        Bitmap picture = eraser.getFinalBitmap();
        // While the eraser is the area's child, its bitmap is saved at its own size. Once
        // showBackground has replaced it, the whole area is rendered into a new bitmap of the
        // area's size, so the background and the moved cut-out are captured as shown.
        if (eraser.getParent() != editArea) {
            picture = Bitmap.createBitmap(editArea.getWidth(), editArea.getHeight(), Bitmap.Config.ARGB_8888);
            editArea.draw(new Canvas(picture));
        }
        // The millisecond timestamp in the name keeps successive saves from overwriting each
        // other.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "picture_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On a write failure the share screen is not opened.
            return;
        }
        // ShareingActivityTest sends the same IMAGE_PATH key, so both sides must keep it.
        startActivity(new Intent(this, ShareingActivity.class).putExtra("IMAGE_PATH", file.getPath()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any bar other than size and offset is taken as the threshold bar; only these three bars
        // have this listener.
        if (seekBar == sbSize) {
            eraser.setRadius(progress);
        } else if (seekBar == sbOffset) {
            eraser.setOffset(progress);
        } else {
            eraser.setThreshold(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        btnUndo.setEnabled(enabled);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        btnRedo.setEnabled(enabled);
    }

    /**
     * 5 means a lasso is finished: Inside and Outside then apply it.
     */
    @Override
    public void onModeChanged(int mode) {
        btnInside.setEnabled(mode == 5);
        btnOutside.setEnabled(mode == 5);
    }
}
