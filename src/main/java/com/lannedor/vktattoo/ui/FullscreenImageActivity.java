/*
 * Shows one image fullscreen in a zoomable PhotoView with no title bar, loaded by URL with
 * Picasso. A tap on the photo closes it.
 */
package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lannedor.vktattoo.R;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class FullscreenImageActivity extends Activity {

    /**
     * The URL travels in the "image_url" extra, which onCreate reads and needs to be present.
     */
    public static Intent createIntent(Context context, String imageUrl){
        return new Intent(context, FullscreenImageActivity.class).putExtra("image_url", imageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the custom enter animations to this activity's opening.
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        // Window features must be requested before setContentView, or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen_image);
        PhotoView imageView = (PhotoView)findViewById(R.id.fullscreen_image);
        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
        String url = getIntent().getExtras().getString("image_url");
        Picasso.with(this).load(url).into(imageView);
    }
}
