/*
 * Persists app settings and the signed-in user's profile in two private SharedPreferences files.
 * "pref_tattoo" holds app flags, counters, the navigation position, locale and service addresses.
 * "prefStorage" holds the user identity that saveUser or saveFullUser write and that loadUser and
 * the single-field getters read back. Every method opens its file by name on each call, so no
 * state is cached here and any Context works. Writes use apply, which updates memory at once and
 * saves to disk in the background; clearUser alone uses commit.
 */
package com.lannedor.vktattoo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;

import timber.log.Timber;

public class SettingsManager {

    /**
     * One-way flag: no method in this class sets "rate_dialog" back to false, so once set the
     * dialog stays marked as shown until the app data is cleared.
     */
    public static void setRateDialogShown(Context context) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putBoolean("rate_dialog", true).apply();
    }

    public static void setNavigationPosition(Context context, int position) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putInt("navigation_position", position).apply();
    }

    /**
     * Returns 1, not 0, until setNavigationPosition has stored a value.
     */
    public static int getNavigationPosition(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getInt("navigation_position", 1);
    }

    public static void setCreateMasterDialogShown(Context context) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putBoolean("key_create_master_dialog_shown", true).apply();
    }

    public static boolean isCreateMasterDialogShown(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getBoolean("key_create_master_dialog_shown", false);
    }

    public static boolean isRateDialogShown(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getBoolean("rate_dialog", false);
    }

    /**
     * Reads the counter, then writes it back in a second step. On a fresh install the missing key
     * reads as 0, so the first call stores 1 and the third stores 3.
     */
    public static void incrementStartCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE);
        int count = prefs.getInt("start_count", 0);
        prefs.edit().putInt("start_count", count + 1).apply();
    }

    public static int getStartCount(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getInt("start_count", 0);
    }

    public static void setLocale(Context context, String locale) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putString("locale", locale).apply();
    }

    /**
     * Returns the stored string as a CharSequence, or null when setLocale was never called.
     */
    public static CharSequence getLocale(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getString("locale", null);
    }

    public static void setDbUrl(Context context, String url) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putString("db_url", url).apply();
    }

    public static String getDbUrl(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getString("db_url", null);
    }

    /**
     * The token, user id and photo come from "prefStorage". They are null until saveUser or
     * saveFullUser has run, and again after clearUser.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getString("token", null);
    }

    public static String getUserId(Context context) {
        return context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getString("userId", null);
    }

    public static String getUserPhoto(Context context) {
        return context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getString("user_photo", null);
    }

    public static void setName(Context context, String name) {
        context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).edit().putString("name", name).apply();
    }

    public static void setUserPhoto(Context context, String url) {
        context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).edit().putString("user_photo", url).apply();
    }

    public static void setEmail(Context context, String email) {
        context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).edit().putString("email", email).apply();
    }

    public static String getEmail(Context context) {
        return context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getString("email", null);
    }

    /**
     * Writes the identity fields in one editor batch so they are applied together. user.getType()
     * must not be null, because its name() is what getLoginType and loadUser parse back. Location,
     * details and master keys are left untouched, so values from an earlier saveFullUser survive.
     */
    public static void saveUser(Context context, User user) {
        SharedPreferences.Editor userEditor = context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).edit();
        userEditor.putString("userId", user.getUserId());
        userEditor.putString("name", user.getName());
        userEditor.putString("token", user.getToken());
        userEditor.putString("type", user.getType().name());
        userEditor.putString("user_photo", user.getPhoto());
        userEditor.putString("email", user.getEmail());
        userEditor.apply();
    }

    /**
     * Stores everything saveUser does, plus state, country and city names with their numeric ids,
     * details, and the master flag that isUserMaster reads.
     */
    public static void saveFullUser(Context context, User user) {
        SharedPreferences.Editor userEditor = context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).edit();
        userEditor.putString("userId", user.getUserId());
        userEditor.putString("name", user.getName());
        userEditor.putString("token", user.getToken());
        userEditor.putString("type", user.getType().name());
        userEditor.putString("user_photo", user.getPhoto());
        userEditor.putString("email", user.getEmail());
        userEditor.putString("user_state", user.getState());
        userEditor.putString("user_country", user.getCountry());
        userEditor.putLong("user_country_id", user.getCountryId());
        userEditor.putString("user_city", user.getCity());
        userEditor.putLong("user_city_id", user.getCityId());
        userEditor.putString("user_details", user.getDetails());
        userEditor.putBoolean("user_is_master", user.isMaster());
        userEditor.apply();
    }

    /**
     * Empties the whole "prefStorage" file, removing every user key, while "pref_tattoo" flags
     * stay. commit writes synchronously, so the data is gone from disk before the method returns.
     */
    public static void clearUser(Context context) {
        SharedPreferences.Editor pref = context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).edit();
        pref.clear().commit();
    }

    public static String getName(Context context) {
        return context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getString("name", null);
    }

    /**
     * Parses the stored enum name. valueOf needs the exact constant name written by saveUser and
     * throws when the key is absent or holds any other text.
     */
    public static LoginType getLoginType(Context context) {
        return LoginType.valueOf(context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getString("type", null));
    }

    public static void setNameLinked(Context context, boolean isLinked) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putBoolean("name_linked", isLinked).apply();
    }

    public static boolean isNameLinked(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getBoolean("name_linked", false);
    }

    public static void setLinkedInstallation(Context context, boolean isLinked) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putBoolean("linked_installation", isLinked).apply();
    }

    public static boolean isLinkedInstallation(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getBoolean("linked_installation", false);
    }

    /**
     * A null context yields false without touching preferences. Otherwise it returns the flag
     * written by saveFullUser, or false if that flag was never saved.
     */
    public static boolean isUserMaster(Context context) {
        return context != null && context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE).getBoolean("user_is_master", false);
    }

    public static boolean isLastPostLoaded(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getBoolean("last_post_load", false);
    }

    public static void setLastPostLoaded(Context context, boolean loaded) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putBoolean("last_post_load", loaded).apply();
    }

    public static void setMasterPhotoLimit(Context context, int imagesLimit) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putInt("key_master_photo_limit", imagesLimit).apply();
    }

    /**
     * Returns 0 until setMasterPhotoLimit stores a value.
     */
    public static int getMasterPhotoLimit(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getInt("key_master_photo_limit", 0);
    }

    /**
     * Rebuilds a User from "prefStorage", using null, 0 or false for missing keys. Any exception,
     * such as a stored type that is not a LoginType name, is logged and makes the whole result
     * null. Callers must therefore handle null as well as a User with empty fields.
     */
    public static User loadUser(Context context) {
        User user = null;
        try {
            SharedPreferences pref = context.getSharedPreferences("prefStorage", Context.MODE_PRIVATE);
            user = new User();
            user.setUserId(pref.getString("userId", null));
            user.setName(pref.getString("name", null));
            user.setToken(pref.getString("token", null));
            String loginName = pref.getString("type", null);
            // An empty or missing type is skipped, which leaves the User's type unset instead of
            // failing in valueOf.
            if (!TextUtils.isEmpty(loginName)) {
                LoginType type = LoginType.valueOf(loginName);
                user.setType(type);

            }
            // The value saved from getPhoto is restored through setPhotoCover.
            String photo = pref.getString("user_photo", null);
            user.setPhotoCover(photo);
            user.setEmail(pref.getString("email", null));
            user.setMaster(pref.getBoolean("user_is_master", false));
            user.setState(pref.getString("user_state", null));
            user.setCountry(pref.getString("user_country", null));
            user.setCountry(pref.getString("user_country", null));
            // The country and city ids read as 0 when saveFullUser never stored them.
            user.setCountryId(pref.getLong("user_country_id", 0));
            user.setCity(pref.getString("user_city", null));
            user.setCityId(pref.getLong("user_city_id", 0));
            user.setDetails(pref.getString("user_details", null));
        } catch (Exception e) {
            Timber.e(e, "Can't load user");
            user = null;
        }
        return user;
    }

    /**
     * Address of the photo store that uploads are posted to; the resource default when unset.
     */
    public static String getPhotoStoreUrl(Context context) {
        return context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).getString("photo_store_url",
                context.getString(com.lannedor.vktattoo.R.string.photo_store_url));
    }

    /**
     * Putting null removes the key in SharedPreferences, so getPhotoStoreUrl falls back to the
     * resource value again.
     */
    public static void setPhotoStoreUrl(Context context, String url) {
        context.getSharedPreferences("pref_tattoo", Context.MODE_PRIVATE).edit().putString("photo_store_url", url).apply();
    }
}
