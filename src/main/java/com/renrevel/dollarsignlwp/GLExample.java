package com.renrevel.dollarsignlwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper service. Each engine draws the sign with its own DollarSignRenderer and
 * forwards settings changes, double taps and flings to it through WallpaperControl.
 */
public class GLExample extends GLWallpaperService {
	// Read by the renderer and the textures; set before the renderer is created.
	public static Context context;
	// The renderer created last; it registers itself here.
	public static WallpaperControl renderer;

	@Override
	public Engine onCreateEngine() {
		return new SignEngine();
	}

	/** The settings as the settings screen stores them in the default SharedPreferences. */
	public static class Settings implements SettingsSource {
		private static final String[] COLOR_KEYS = { "red", "green", "blue", "alpha" };
		private final SharedPreferences prefs;

		public Settings(SharedPreferences prefs) {
			this.prefs = prefs;
		}

		public boolean isContinuousSpin() {
			return prefs.getBoolean("continuousSpin", true);
		}

		public int getMaxSpeed() {
			return number("maxSpeed", 5);
		}

		public int getDirection() {
			return number("direction", 1);
		}

		/** 0 red, 1 green, 2 blue, 3 alpha, each 0..255. */
		public int getColor(int component) {
			return number(COLOR_KEYS[component], component == 3 ? 255 : 0);
		}

		public int getBackgroundMode() {
			return number("backgroundMode", 2);
		}

		public int getZoom() {
			return number("zoom", 100);
		}

		public int getOffsetY() {
			return number("offsetY", 50);
		}

		public int getOffsetX() {
			return number("offsetX", 50);
		}

		// List preferences store their values as strings.
		private int number(String key, int byDefault) {
			return Integer.parseInt(prefs.getString(key, String.valueOf(byDefault)));
		}
	}

	class SignEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private SharedPreferences prefs;
		private WallpaperControl control;
		private GestureDetector gestures;

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			context = GLExample.this;
			DollarSignRenderer signRenderer = new DollarSignRenderer();
			control = signRenderer;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The renderer's zoom is 0 until settings are applied, so they are applied at start.
			onSharedPreferenceChanged(prefs, null);
			prefs.registerOnSharedPreferenceChangeListener(this);
			setRenderer(signRenderer);
			setTouchEventsEnabled(true);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					control.toggleSpin();
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// Action 1 is a leftwards swipe, 2 a rightwards one.
					if (Math.abs(velocityX) > Math.abs(velocityY)) {
						control.onSwipe(velocityX < 0 ? 1 : 2);
					}
					return true;
				}
			});
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			control.applySettings(new Settings(prefs));
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestures.onTouchEvent(event);
		}

		@Override
		public void onDestroy() {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
	}
}
