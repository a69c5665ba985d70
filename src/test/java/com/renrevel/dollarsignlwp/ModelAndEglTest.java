package com.renrevel.dollarsignlwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;

import com.renrevel.dollarsignlwp.stubs.GLTestRunner;
import com.renrevel.dollarsignlwp.stubs.StandInGles;

import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Reading the sign's OBJ into its buffers, and EglHelper's failures. */
@RunWith(GLTestRunner.class)
public class ModelAndEglTest {
	private final StandInGles gles = StandInGles.reset();

	@Test
	public void eachFaceCornerGetsItsOwnVertexTextureCoordinateAndNormal() {
		GLExample.context = RuntimeEnvironment.getApplication();
		new SignModel(GLExample.context).upload((GL10) gles.gl);
		// Recorded in upload's order: vertices, normals, texture coordinates, indices; element 2
		// is the byte count and element 3 the buffer.
		List<Object[]> data = gles.calls("glBufferData");
		// Two triangles, six corners: 72 bytes of vertices and normals, 48 of texture coordinates.
		assertEquals(72, data.get(0)[2]);
		assertEquals(72, data.get(1)[2]);
		assertEquals(48, data.get(2)[2]);
		// Six char indices at 2 bytes each.
		assertEquals(12, data.get(3)[2]);
		// Corner 3 is "3/3/1" and corner 4 is "1/1/1": OBJ counts from 1.
		FloatBuffer vertices = (FloatBuffer) data.get(0)[3];
		// Corner 3 starts at float 2 × 3 = 6, so floats 6 and 7 are its x and y.
		assertEquals(8.5f, vertices.get(6), 0);
		assertEquals(16f, vertices.get(7), 0);
		assertEquals(-8.5f, vertices.get(9), 0);
		// Float 11 is 3 × 3 + 2, the normal's z for corner 4.
		assertEquals(1f, ((FloatBuffer) data.get(1)[3]).get(11), 0);
		FloatBuffer texCoords = (FloatBuffer) data.get(2)[3];
		// Corner 3's coordinates start at 2 × 2 = 4.
		assertEquals(1f, texCoords.get(4), 0);
		assertEquals(0f, texCoords.get(5), 0);
		assertEquals(5, ((CharBuffer) data.get(3)[3]).get(5));
	}

	@Test
	public void eglHelperFailsWithoutAContextOrAWindowSurface() {
		EglHelper noContext = new EglHelper(new GLWallpaperService.DepthConfigChooser(),
				new EGLContextFactory() {
					public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
						return EGL10.EGL_NO_CONTEXT;
					}

					public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
					}
				}, new GLWallpaperService.DefaultWindowSurfaceFactory(), null);
		// The message must match exactly, not just the exception type.
		assertFails("createContext failed", () -> noContext.start());
		EglHelper noSurface = new EglHelper(new GLWallpaperService.DepthConfigChooser(),
				new GLWallpaperService.DefaultContextFactory(), new EGLWindowSurfaceFactory() {
					public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
							EGLConfig config, Object window) {
						return null;
					}

					public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
					}
				}, null);
		// The default context factory lets start succeed, so only createSurface can fail.
		noSurface.start();
		assertFails("createWindowSurface failed", () -> noSurface.createSurface(null));
	}

	private static void assertFails(String message, Runnable call) {
		try {
			call.run();
			// fail throws an AssertionError, which is no RuntimeException, so a call that returns
			// passes through the catch and fails the test.
			fail(message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
