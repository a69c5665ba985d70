package com.renrevel.dollarsignlwp.stubs;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.renrevel.dollarsignlwp.GLExample;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Stand-in for Android's wallpaper host: it starts GLExample as Android does (the service, its
 * engine, a surface created, sized 480 x 800 and made visible). Run as the start, it prints what
 * the first frames drew, then hides the wallpaper, destroys the surface and the engine.
 */
@RunWith(GLTestRunner.class)
public class WallpaperHost {
	private static final List<String> SHOWN = Arrays.asList("glClearColor", "glGenTextures",
			"glTranslatef", "glRotatef", "glScalef", "glDrawElements", "eglDestroySurface",
			"eglDestroyContext", "eglTerminate");

	public static WallpaperService.Engine start() {
		WallpaperService.Engine engine = Robolectric.setupService(GLExample.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Test
	public void run() throws InterruptedException {
		StandInGles gles = StandInGles.reset();
		WallpaperService.Engine engine = start();
		gles.awaitFrames(5);
		engine.onVisibilityChanged(false);
		gles.await("eglTerminate", 1);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		StringBuilder frame = new StringBuilder();
		int frames = 0;
		for (Object[] call : gles.calls()) {
			if (call[0].equals("eglSwapBuffers")) {
				System.out.println("frame " + ++frames + ":" + frame);
				frame.setLength(0);
			} else if (SHOWN.contains(call[0])) {
				// EGL's arguments are handles, and only GL's values are shown.
				frame.append(' ').append(call[0]).append(call[0].toString().startsWith("egl") ? ""
						: Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length)));
			}
		}
		System.out.println("hidden, surface and engine destroyed:" + frame);
	}
}
