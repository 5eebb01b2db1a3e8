/*
 * Robolectric tests for the photo upload flow, from the home menu's photo item through sign-in,
 * the camera activity and the upload form, to PhotoUploaderService storing a Post. Robolectric
 * only records activities started for result, so each test builds the next activity from the
 * recorded intent and hands results back with receiveResult. The tests share the saved settings
 * user, the Morphia datastore, and the photoStore and waitFor that come from AppTest. The other
 * tests cover the form's non-image and cancel paths, a picked address that no provider answers,
 * and a camera recreated with its dialog showing and while a shot is pending. showingDialog finds
 * the one dialog an activity currently has on screen.
 */
package com.lannedor.vktattoo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.PhotoUploaderService;
import com.lannedor.vktattoo.stubs.SolidPng;
import com.lannedor.vktattoo.ui.CameraActivity;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.LoginActivity;
import com.lannedor.vktattoo.ui.PhotoUploadActivity;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photo upload from the home menu, the camera screen across a recreation, and the upload form's
 * error and cancel paths.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends AppTest {
    /**
     * The test's Robolectric application, used for cache files, saved settings and the queue of
     * started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void guestSignsInPicksImageFileAndUploads() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No user is saved yet, so the photo item first asks for sign-in, which the next lines
        // expect as LoginActivity with request code 2.
        shadowOf(home).clickMenuItem(R.id.menu_photo);
        IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2, login.requestCode);
        // The user is stored before RESULT_OK is delivered, so home already finds a signed-in user
        // when it handles the login result and goes on to the camera.
        SettingsManager.saveUser(app, new User("1003", "Olga Kovalenko", "vk-token-1003", LoginType.VK, "http://p/o.png"));
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);

        // After sign-in, home starts the camera with request code 1, and that intent is used later
        // to hand the camera's result back.
        IntentForResult cameraStart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, cameraStart.requestCode);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraStart.intent).setup().get();
        // Setting up the camera shows its chooser dialog; the gallery button starts an
        // ACTION_GET_CONTENT pick.
        ShadowDialog.getLatestDialog().findViewById(R.id.chose_from_gallery).performClick();
        IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File file = new File(app.getCacheDir(), "tattoo.png");
        // A solid PNG 20 pixels wide and 1300 high is written to the cache directory, so
        // Uri.fromFile can point the pick result at it.
        Files.write(file.toPath(), SolidPng.create(20, 1300, 0x884422));
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Once the pick returns, the camera opens the upload form with request code 2.
        IntentForResult form = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(2, form.requestCode);
        // A bounds-only decode reads just the image header. The file was written 1300 pixels high
        // and now reads 650, so the picked file was rewritten at half height before the form
        // opened.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(650, bounds.outHeight);
        PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class, form.intent).setup().get();
        assertNotNull(((ImageView) upload.findViewById(R.id.photo_upload)).getDrawable());
        ((Spinner) upload.findViewById(R.id.photo_style)).setSelection(2);
        ((Spinner) upload.findViewById(R.id.photo_theme)).setSelection(1);
        ((Spinner) upload.findViewById(R.id.photo_body_part)).setSelection(3);
        // Done submits the three spinner positions (style 2, theme 1, body part 3) and finishes
        // the form with RESULT_OK.
        upload.findViewById(R.id.actionbar_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        // Other services may already be queued from earlier steps of the flow, so the loop skips
        // them until the uploader's intent comes up.
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(PhotoUploaderService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // handleIntent runs the IntentService's work on this thread, so the Post is in the
        // datastore once the call returns.
        Robolectric.buildIntentService(PhotoUploaderService.class, service).create().handleIntent();
        // The Post is looked up by the signed-in user's id, "1003".
        Post post = MorphiaHelper.getInstance().getDatastore().createQuery(Post.class)
                .field("photoUserId").equal("1003").get();
        assertEquals(ReviewdType.Moderation, post.getIsReviewed());
        // Five fields are joined with spaces so one assertion checks them all; the spinner
        // positions 2, 1 and 3 come back as the stored ids.
        assertEquals("Olga Kovalenko http://p/o.png 2 1 3", post.getPhotoUserName() + " " + post.getPhotoUserPhoto()
                + " " + post.getPhotoStyleId() + " " + post.getPhotoThemeId() + " " + post.getPhotoBodypartId());
        assertTrue(post.getPhotoUrl().startsWith(photoStore.getUrl()));
        // The photo is fetched back from its photoStore URL, and its byte count must equal that of
        // the rewritten 650-high file.
        try (InputStream in = new URL(post.getPhotoUrl()).openStream()) {
            assertEquals(file.length(), in.readAllBytes().length);
        }

        // Results are passed back up the chain: the form's OK finishes the camera with OK, and the
        // camera's OK makes home show the uploading text somewhere in its view tree.
        shadowOf(camera).receiveResult(form.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(home).receiveResult(cameraStart.intent, Activity.RESULT_OK, null);
        waitFor(() -> HomeStartTest.texts(home.getWindow().getDecorView()).contains(app.getString(R.string.uploading)));
    }

    @Test
    public void formClosesOnNonImageAndCancelReturnsCanceled() throws Exception {
        // A text file is sent with the image/jpeg type, so the form has to find out from the bytes
        // that it is not an image.
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class,
                new Intent(app, PhotoUploadActivity.class).setDataAndType(Uri.fromFile(text), "image/jpeg")).setup().get();
        // The form finishes during setup and shows a toast; the check uses the toast's own
        // wording.
        assertTrue(upload.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not a image"));

        File image = new File(app.getCacheDir(), "small.png");
        Files.write(image.toPath(), SolidPng.create(20, 20, 0x884422));
        upload = Robolectric.buildActivity(PhotoUploadActivity.class,
                new Intent(app, PhotoUploadActivity.class).setDataAndType(Uri.fromFile(image), "image/jpeg")).setup().get();
        // Cancel on a valid 20 by 20 image finishes the form with RESULT_CANCELED.
        upload.findViewById(R.id.actionbar_cancel).performClick();
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }

    @Test
    public void pickedAddressThatNoProviderAnswersClosesCamera() throws Exception {
        // Both ways of starting the camera, a plain intent and createGetImageIntent, must close on
        // the same bad pick.
        for (Intent start : new Intent[]{new Intent(app, CameraActivity.class), CameraActivity.createGetImageIntent(app)}) {
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.chose_from_gallery).performClick();
            IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
            // No content provider is registered for this authority, so the picked picture can't be
            // opened, and the camera must finish.
            shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/photo/1")));
            assertTrue(camera.isFinishing());
        }
    }

    /** The one dialog that is showing over the activity. */
    static Dialog showingDialog(Activity activity) {
        // A set, so a dialog recorded more than once in the shown list counts only once.
        Set<Dialog> showing = new HashSet<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list keeps dialogs that were dismissed or that belong to other activities,
            // such as the instance a recreation replaced, so only dialogs still showing over this
            // activity count.
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                showing.add(dialog);
            }
        }
        // Fails on zero or on several, for example if a recreation left the old dialog showing
        // next to the new one.
        assertEquals(1, showing.size());
        return showing.iterator().next();
    }

    @Test
    public void recreatedCameraKeepsItsDialogAndTheShotFile() throws Exception {
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // take-photo intent has something to resolve to in this test.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, filter);

        // The camera is recreated right after setup; the new instance must show the dialog again,
        // and cancelling that dialog must finish it.
        ActivityController<CameraActivity> cancelled = Robolectric.buildActivity(CameraActivity.class,
                CameraActivity.createGetImageIntent(app)).setup().recreate();
        showingDialog(cancelled.get()).cancel();
        waitFor(() -> cancelled.get().isFinishing());

        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                CameraActivity.createGetImageIntent(app)).setup().recreate();
        // Make photo starts the capture with request code 1 and an EXTRA_OUTPUT Uri for the shot.
        showingDialog(controller.get()).findViewById(R.id.make_photo).performClick();
        IntentForResult shot = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(1, shot.requestCode);
        // The camera is recreated between starting the shot and getting the result. The result
        // carries null data, so the Uri returned can only come from what the activity kept across
        // recreation, and it must match EXTRA_OUTPUT.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(controller.get()).getResultIntent().getData());
    }
}
