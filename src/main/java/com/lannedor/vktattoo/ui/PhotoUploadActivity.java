/*
 * Hosts the photo upload form. Its own action bar buttons either cancel or submit the upload. On
 * submit, it reads the image URI from the launching intent and the name and spinner choices from
 * the form views. It builds a Post marked for moderation with the stored user details and hands it
 * to PhotoUploaderService. Then it finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED
 * and uploads nothing.
 */
package com.lannedor.vktattoo.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.services.PhotoUploaderService;
import com.lannedor.vktattoo.util.SettingsManager;

import timber.log.Timber;

public class PhotoUploadActivity extends BaseActivity {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // The system action bar is hidden, and the layout's own cancel and done views take its
        // place.
        getActionBar().hide();
        findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                Timber.d("@@ cancel");
            }
        });
        findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo URI is the data of the intent that started this activity, the same one
                // PhotoUploadFragment decodes.
                String photoUrl = getIntent().getData().toString();
                String userName = ((EditText) findViewById(R.id.photo_user)).getText().toString();
                // Spinner positions are stored as ids, so each id is the index into the string
                // array that PhotoUploadFragment binds to that spinner.
                int styleId = ((Spinner) findViewById(R.id.photo_style)).getSelectedItemPosition();
                int bodypartId = ((Spinner) findViewById(R.id.photo_body_part)).getSelectedItemPosition();
                int themeId = ((Spinner) findViewById(R.id.photo_theme)).getSelectedItemPosition();


                Post post = new Post();
                post.setPhotoUserName(userName);
                post.setPhotoStyleId(styleId);
                post.setPhotoBodypartId(bodypartId);
                post.setPhotoThemeId(themeId);
                post.setPhotoUrl(photoUrl);
                post.setMaster(SettingsManager.isUserMaster(PhotoUploadActivity.this));
                // Every new post starts in Moderation.
                post.setIsReviewed(ReviewdType.Moderation);
                post.setPhotoUserId(SettingsManager.getUserId(PhotoUploadActivity.this));
                post.setPhotoUserPhoto(SettingsManager.getUserPhoto(PhotoUploadActivity.this));

                // The upload runs in the service, so the activity can finish right after starting
                // it.
                startService(PhotoUploaderService.getIntent(PhotoUploadActivity.this, post));


                setResult(Activity.RESULT_OK);
                finish();
                Timber.d("@@ done");

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same enter/exit animations used in onCreate when leaving by back.
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        setContentView(R.layout.activity_photo_upload);
        setupActionBar();
    }
}
