package com.renrevel.dollarsignlwp;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrevel.dollarsignlwp.stubs.GLTestRunner;
import com.renrevel.dollarsignlwp.stubs.StandInGles;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The renderer's rules for touch and settings, frame by frame on the test's thread. */
@RunWith(GLTestRunner.class)
public class DollarSignRendererTest {
	private final StandInGles gles = StandInGles.reset();
	private final GL10 gl = (GL10) gles.gl;
	private SharedPreferences prefs;
	private DollarSignRenderer renderer;

	@Before
	public void create() {
		GLExample.context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(GLExample.context);
		renderer = new DollarSignRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.applySettings(new GLExample.Settings(prefs));
	}

	@Test
	public void toggleIsIgnoredWhileABoostSettlesAndSwipesBelowOneAreIgnored() {
		renderer.onSwipe(2);
		step();
		// Toggled while the swipe's boost settles, so it is ignored, and 300 frames on the spin is
		// back to 2 degrees a frame.
		renderer.toggleSpin();
		for (int i = 0; i < 300; i++) {
			step();
		}
		assertEquals(2, step(), 0.001);
		// This toggle stops the spin, and swipe actions 0 and -1 start nothing.
		renderer.toggleSpin();
		renderer.onSwipe(0);
		renderer.onSwipe(-1);
		assertEquals(0, step(), 0);
		assertEquals(0, step(), 0);
	}

	@Test
	public void withoutContinuousSpinABoostSlowsToMaxSpeedAndStopsAtRest() {
		prefs.edit().putBoolean("continuousSpin", false).commit();
		renderer.applySettings(new GLExample.Settings(prefs));
		for (int action = 1; action <= 2; action++) {
			renderer.onSwipe(action);
			float before, last = step();
			int frames = 0;
			do {
				before = last;
				last = step();
			} while (renderer.angle != 90 && ++frames < 2000);
			assertEquals(90, renderer.angle, 0);
			assertEquals(action == 1 ? -2 : 2, before, 0.05);
			assertEquals(0, step(), 0);
		}
	}

	@Test
	public void settingsShapeTheFrame() {
		prefs.edit().putString("zoom", "40").putString("offsetX", "100").putString("offsetY", "0")
				.putString("direction", "-1").putString("backgroundMode", "0").commit();
		renderer.applySettings(new GLExample.Settings(prefs));
		// Zoom 40 is (40 + 20) / 120 = 0.5, which leaves half of 8.5 and 16 to shift by.
		assertEquals(-2, step(), 0.001);
		assertArgs(gles.calls("glScalef"), 0.5f, 0.5f, 0.5f);
		assertArgs(gles.calls("glTranslatef"), 4.25f, -8f, -37f);
		assertEquals(1, gles.calls("glDrawElements").size());
	}

	/** Draws a frame and returns how far it turned the sign, in degrees between -180 and 180. */
	private float step() {
		float before = renderer.angle;
		renderer.drawFrame(gl, false);
		float step = renderer.angle - before;
		// Wraps across 0: a turn from 359 to 1 gives -358 + 360 = 2.
		return step > 180 ? step - 360 : step < -180 ? step + 360 : step;
	}

	private static void assertArgs(List<Object[]> calls, float... expected) {
		Object[] last = calls.get(calls.size() - 1);
		for (int i = 0; i < expected.length; i++) {
			// Index 0 holds the call's name; only the newest call is checked.
			assertEquals(expected[i], (Float) last[i + 1], 0.0001);
		}
	}
}
