/*
 * Shows the image whose path arrives in the IMAGE_PATH extra and sends it to WhatsApp, Facebook,
 * Instagram or any app picked from a chooser. Sharing passes a FileProvider content URI with read
 * permission rather than the raw path. The home icon and the back button both start
 * StartingActivity in a cleared task.
 */
package com.lormeno.backgroundchanger;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class ShareingActivity extends AppCompatActivity implements View.OnClickListener {

    private String image_path;
    private ImageView iv_whatsapp, iv_facebook, iv_instagram;
    private ImageView iv_Share_More, iv_Show_Image;
    private ImageView ivHomeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ivHomeIcon = findViewById(R.id.ivHomeIcon);
        iv_whatsapp = findViewById(R.id.iv_whatsapp);
        iv_facebook = findViewById(R.id.iv_facebook);
        iv_instagram = findViewById(R.id.iv_instagram);
        iv_Share_More = findViewById(R.id.iv_Share_More);
        iv_Show_Image = findViewById(R.id.iv_Show_Image);
        // May be null; the preview then stays empty, and shares go out without a stream.
        image_path = getIntent().getStringExtra("IMAGE_PATH");

        if (image_path != null) {

            // decodeFile returns null for a file that cannot be read or decoded, which leaves the
            // ImageView blank.
            iv_Show_Image.setImageBitmap(BitmapFactory.decodeFile(image_path));
        }


        ivHomeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ShareingActivity.this, StartingActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                // StartingActivity becomes its only one and back cannot return here.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });

        // share other app..
        iv_whatsapp.setOnClickListener(this);
        iv_facebook.setOnClickListener(this);
        iv_instagram.setOnClickListener(this);
        iv_Share_More.setOnClickListener(this);

    } // End onCreate()


    @Override
    public void onBackPressed() {
        // The default handling finishes this screen, and then StartingActivity is started in a
        // fresh task, as the home icon does.
        super.onBackPressed();
        Intent i = new Intent(ShareingActivity.this, StartingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }


    @Override
    public void onClick(View v) {

        // A new send intent is built on each click, so the package set for one app never carries
        // over to the next share.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");
        // A content URI that the receiving app is allowed to read; the picture is in the app's
        // pictures folder, which res/xml/file_paths shares.
        if (image_path != null) {
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", new File(image_path)));
            // Lets the receiving app read that one URI for as long as its receiving activity
            // lives.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        switch (v.getId()) {
            case R.id.iv_whatsapp:
                try {
                    // setPackage restricts the intent to one app. If that app is missing,
                    // startActivity throws ActivityNotFoundException, which is caught and shown as
                    // a toast.
                    share.setPackage("com.whatsapp");
                    startActivity(share);
                } catch (Exception e) {
                    Toast.makeText(this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_facebook:
                try {
                    share.setPackage("com.facebook.katana");
                    startActivity(share);
                } catch (Exception e) {
                    Toast.makeText(this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_instagram:
                try {
                    share.setPackage("com.instagram.android");
                    startActivity(share);
                } catch (Exception e) {
                    Toast.makeText(this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_Share_More:
                startActivity(Intent.createChooser(share, "Share Image using"));
                break;
        }

    }

}
