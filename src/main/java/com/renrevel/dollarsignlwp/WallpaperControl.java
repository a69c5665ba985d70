/*
 * Declares the calls that toggle the spin, report swipes and apply settings to a wallpaper.
 */
package com.renrevel.dollarsignlwp;

public interface WallpaperControl {
    void toggleSpin();
    void onSwipe(int action);
    void applySettings(SettingsSource s);
}
