/*
 * Fills the upload form that PhotoUploadActivity reads. It decodes the image file named by the
 * activity's intent data and shows it, binds the style, theme and body part spinners to their
 * string arrays, and prefills the user name. Both steps run in onActivityCreated, after
 * onCreateView, so getView() is available. If the image cannot be decoded, the activity is
 * finished.
 */
package com.lannedor.vktattoo.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.util.SettingsManager;

import timber.log.Timber;

public class PhotoUploadFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is loaded before the form is set up.
        loadImage();
        setupForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_upload, container, false);
    }

    private void loadImage() {
        if (getActivity().getIntent() == null) {
            getActivity().finish();
        }
        try {
            Uri fileUri = getActivity().getIntent().getData();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_4444 uses 2 bytes per pixel instead of 4 for ARGB_8888. For example, a
            // 2000×1500 photo takes about 6 MB instead of 12 MB.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
            // decodeFile returns null for files it cannot decode. The toast is shown, and the
            // exception leads to the catch, which logs it and finishes the activity.
            if (bitmap == null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        "Error file uploading. Probably the chosen file is  not a image", Toast.LENGTH_LONG).show();
                throw new Exception("Bitmap from path is null-probable, not a image file");
            }
            ImageView photo = (ImageView) getView().findViewById(R.id.photo_upload);
            photo.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Timber.e(ex, "Can't load photo");
            getActivity().finish();
        }
    }

    /**
     * Builds a spinner adapter from a string-array resource. The selected position later becomes
     * the post's stored id for that field.
     */
    private void setupSpinner(int id, int resourceId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                resourceId,
                android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) getView().findViewById(id);
        spinner.setAdapter(adapter);
    }

    private void setupForm() {
        setupSpinner(R.id.photo_style, R.array.styles);
        setupSpinner(R.id.photo_theme, R.array.themes);
        setupSpinner(R.id.photo_body_part, R.array.body_parts);

        // Prefills the name field that the activity's done handler reads as the photo's user name.
        String userName = SettingsManager.getName(getActivity());
        ((TextView) getView().findViewById(R.id.photo_user)).setText(userName);
    }
}
