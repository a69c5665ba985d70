package com.renrevel.dollarsignlwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.renrevel.dollarsignlwp.stubs.GLTestRunner;
import com.renrevel.dollarsignlwp.stubs.StandInGles;
import com.renrevel.dollarsignlwp.stubs.WallpaperHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The wallpaper's jobs, run from GLExample and its engine as Android runs them. */
@RunWith(GLTestRunner.class)
public class WallpaperTest {
	private StandInGles gles;
	private WallpaperService.Engine engine;

	@Before
	public void show() throws InterruptedException {
		gles = StandInGles.reset();
		engine = WallpaperHost.start();
		gles.awaitFrames(2);
	}

	@After
	public void destroy() {
		engine.onDestroy();
	}

	@Test
	public void drawsTheTurningSignOverTheBackground() throws InterruptedException {
		gles.awaitFrames(2);
		// By default the sign turns 2 degrees a frame.
		assertEquals(2, lastStep(), 0.001);
		// These are one context's uploads; SignModel accounts for one of the three textures and
		// four of the eight buffers.
		assertEquals(3, gles.calls("glGenTextures").size());
		assertEquals(8, gles.calls("glBufferData").size());
		// Background and sign, frame after frame.
		int frames = gles.calls("eglSwapBuffers").size();
		// At least that many, as a frame under way when the swaps were counted may already have
		// drawn.
		assertTrue(gles.calls("glDrawElements").size() >= 2 * frames);
		// Default zoom 100 scales by (100 + 20) / 120 = 1.
		assertTrue(contains(gles.calls("glScalef"), 1f));
	}

	@Test
	public void hidingShowsTheSignAtRestAndReleasesEglThenShowingRebuildsIt() throws InterruptedException {
		// Hidden while a shown frame is drawn: the GL call after the last one recorded waits for
		// the lock. That frame ends, and the next one is at rest.
		synchronized (gles) {
			String last;
			int tries = 0;
			// wait releases the lock for up to 100 ms so the render thread can record calls, until
			// the newest is a GL call other than glLoadIdentity, or 1000 tries pass.
			do {
				gles.wait(100);
				List<Object[]> calls = gles.calls();
				last = (String) calls.get(calls.size() - 1)[0];
			} while ((!last.startsWith("gl") || last.equals("glLoadIdentity")) && ++tries < 1000);
			engine.onVisibilityChanged(false);
		}
		gles.await("eglTerminate", 1);
		List<Object[]> rotations = gles.calls("glRotatef");
		assertEquals(90f, rotations.get(rotations.size() - 1)[1]);
		// Hidden, the render thread waits without taking a new context.
		Thread thread = ((GLWallpaperService.GLEngine) engine).renderThread;
		// Polls for about a second at most for the thread to block.
		for (int i = 0; i < 1000 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(1);
		}
		assertEquals(1, gles.calls("eglCreateContext").size());
		engine.onVisibilityChanged(true);
		gles.await("eglCreateWindowSurface", 2);
		gles.awaitFrames(3);
		// Showing again rebuilt everything: two contexts' uploads, 2 × 3 textures and 2 × 8
		// buffers.
		assertEquals(6, gles.calls("glGenTextures").size());
		assertEquals(16, gles.calls("glBufferData").size());
		assertEquals(2, lastStep(), 0.001);
		// A lost context is rebuilt, and models and textures are uploaded again.
		gles.contextLost = true;
		gles.await("eglCreateContext", 3);
		gles.awaitFrames(3);
		assertEquals(9, gles.calls("glGenTextures").size());
		assertEquals(2, lastStep(), 0.001);
	}

	@Test
	public void surfaceDestroyedReturnsOnceEglIsReleasedAndEngineDestroyedEndsTheThread()
			throws InterruptedException {
		// This call blocks until EGL is released, so the counts need no wait.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals(1, gles.calls("eglDestroySurface").size());
		assertEquals(1, gles.calls("eglTerminate").size());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		gles.await("eglCreateWindowSurface", 2);
		gles.awaitFrames(2);
		Thread thread = ((GLWallpaperService.GLEngine) engine).renderThread;
		engine.onDestroy();
		// onDestroy sets exited and interrupts the thread; join waits 5 s at most.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void doubleTapStopsAndRestartsTheSpin() throws InterruptedException {
		doubleTap(0);
		gles.awaitFrames(3);
		assertEquals(0, lastStep(), 0.001);
		// A second later, so these taps aren't joined with the first pair into another double tap.
		doubleTap(1000);
		gles.awaitFrames(3);
		assertEquals(2, lastStep(), 0.001);
	}

	@Test
	public void flingBoostsTheSpinInItsDirection() throws InterruptedException {
		// Horizontal only, 400 pixels rightwards in 40 ms, so the fling is a swipe in the positive
		// direction.
		fling(100, 500);
		gles.awaitFrames(3);
		float step = lastStep();
		assertTrue(step > 15 && step <= 20);
		// The frame being drawn may already have shown its angle, so two frames are awaited.
		gles.awaitFrames(2);
		assertTrue(lastStep() < step);
		fling(500, 100);
		gles.awaitFrames(3);
		assertTrue(lastStep() < -15);
	}

	@Test
	public void settingsScreenChangesReachTheRunningWallpaper() throws InterruptedException {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(11, settings.getPreferenceScreen().getPreferenceCount());
		assertEquals("100", ((ListPreference) settings.findPreference("zoom")).getValue());
		// The user taps Zoom and picks 50 from its list.
		settings.getListView().performItemClick(null, 8, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		gles.awaitFrames(3);
		// Zoom 50 scales by (50 + 20) / 120.
		assertTrue(contains(gles.calls("glScalef"), 70f / 120));
	}

	private float lastStep() {
		List<Object[]> rotations = gles.calls("glRotatef");
		int n = rotations.size();
		float step = (Float) rotations.get(n - 1)[1] - (Float) rotations.get(n - 2)[1];
		return step > 180 ? step - 360 : step < -180 ? step + 360 : step;
	}

	private static boolean contains(List<Object[]> calls, float first) {
		for (Object[] call : calls) {
			if (Math.abs((Float) call[1] - first) < 0.0001) {
				return true;
			}
		}
		return false;
	}

	private void doubleTap(long time) {
		touch(time, time, MotionEvent.ACTION_DOWN, 200);
		touch(time, time + 50, MotionEvent.ACTION_UP, 200);
		// The second press comes 150 ms after the first, and each is held 50 ms.
		touch(time + 150, time + 150, MotionEvent.ACTION_DOWN, 200);
		touch(time + 150, time + 200, MotionEvent.ACTION_UP, 200);
	}

	private void fling(float fromX, float toX) {
		long time = 5000;
		touch(time, time, MotionEvent.ACTION_DOWN, fromX);
		touch(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		touch(time, time + 40, MotionEvent.ACTION_UP, toX);
	}

	private void touch(long downTime, long time, int action, float x) {
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 400, 0);
		engine.onTouchEvent(event);
		// Recycled once the engine has handled it, returning it to the pool.
		event.recycle();
	}
}
