package com.seldatro.wallpapers;

/**
 * How much larger than the saved square the wallpaper is drawn; MultiShareActivity fits portrait
 * images to the display with it.
 */
public class WallpaperScale {

    /**
     * At 1.0 the wallpaper is drawn the same size as the saved square.
     */
    public static final float WALLPAPER_SCALE = 1.0f;
}
