package com.seldatro.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

/**
 * Where the current wallpaper comes from, kept under "wallpaper_source" in the default
 * preferences.
 */
public class WallpaperSource {

    /**
     * The tests read this value back after a share and use 0 as the default when nothing was
     * written.
     */
    public static final int SOURCE_SHARE = 1;

    public void setSource(Context context, int source) {
        // The same device-protected storage rule as the activities' preference helpers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = context.createDeviceProtectedStorageContext();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes to disk later, but the new value can be read at once.
        editor.putInt("wallpaper_source", source);
        editor.apply();
    }
}
