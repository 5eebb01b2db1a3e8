package com.lannedor.vktattoo.util;

public interface UserPhotoUtils$Callback {
        /**
         * photoUrl may be null when no login type is stored or the lookup failed.
         */
        public void onPhotoLoaded(String photoUrl);
    }
