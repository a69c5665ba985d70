package com.renrevel.dollarsignlwp;

import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on their own GLRenderThread.
 */
public abstract class GLWallpaperService extends WallpaperService {

	/** Draws the wallpaper; every call comes from the render thread. */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void drawFrame(GL10 gl, boolean paused);
	}

	/** Hands the surface, its size and the visibility on to the render thread. */
	public class GLEngine extends Engine {
		GLRenderThread renderThread;

		public void setRenderer(Renderer renderer) {
			renderThread = new GLRenderThread(renderer, new DepthConfigChooser(),
					new DefaultContextFactory(), new DefaultWindowSurfaceFactory(), null);
			renderThread.start();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				renderThread.requestResume();
			} else {
				renderThread.requestPause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			renderThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			renderThread.setSize(width, height);
		}

		/** Returns once the render thread has released EGL. */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			renderThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		/** The interrupt wakes a waiting loop; the exited flag ends one that is drawing. */
		@Override
		public void onDestroy() {
			super.onDestroy();
			renderThread.exited = true;
			renderThread.interrupt();
		}
	}

	/** The first config with a 16 bit depth buffer. */
	static class DepthConfigChooser implements EGLConfigChooser {
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			EGLConfig[] configs = new EGLConfig[1];
			egl.eglChooseConfig(display, new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE },
					configs, 1, new int[1]);
			return configs[0];
		}
	}

	static class DefaultContextFactory implements EGLContextFactory {
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	static class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {
		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
				Object nativeWindow) {
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}

		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}
}
