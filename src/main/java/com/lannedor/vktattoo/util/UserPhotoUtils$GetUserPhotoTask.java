package com.lannedor.vktattoo.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * The task keeps a strong reference to the context until it finishes.
 */
class UserPhotoUtils$GetUserPhotoTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private UserPhotoUtils$Callback callback;

        public UserPhotoUtils$GetUserPhotoTask(Context context, UserPhotoUtils$Callback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            return UserPhotoUtils.getUserPhoto(context);
        }

        @Override
        protected void onPostExecute(String photoUrl) {
            if (callback != null) {
                callback.onPhotoLoaded(photoUrl);
            }
        }
    }
