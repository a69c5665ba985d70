/*
 * Empty marker type for the settings passed to WallpaperControl.applySettings.
 */
package com.renrevel.dollarsignlwp;

public interface SettingsSource {}
