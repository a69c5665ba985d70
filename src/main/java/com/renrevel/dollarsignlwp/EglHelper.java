/*
 * Sets up EGL so GL can draw into a SurfaceHolder window. start() gets and initializes the default
 * display, asks the config chooser for a config and the context factory for a context.
 * createSurface() then builds or rebuilds the window surface, makes it current with that context
 * and returns the GL, wrapped when a wrapper was given. swap() presents each frame, while
 * destroySurface() and finish() release the surface and then the context and display. start() must
 * run before the other methods, because they all use the egl, display, config and context it
 * stores.
 */
package com.renrevel.dollarsignlwp;

import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

class EglHelper {
	//переменные
	private GLWrapper glWrapper;
	private EGLContextFactory contextFactory;
	private EGLWindowSurfaceFactory surfaceFactory;
	private EGLConfigChooser configChooser;

	private EGLContext eglContext;
	private EGLSurface eglSurface;
	/**
	 * Set by start(); createSurface() uses it for every surface it builds.
	 */
	EGLConfig eglConfig;
	private EGLDisplay eglDisplay;
	private EGL10 egl;

	//конструктор
	public EglHelper(EGLConfigChooser configChooser,
			EGLContextFactory contextFactory,
			EGLWindowSurfaceFactory surfaceFactory, GLWrapper glWrapper) {
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.glWrapper = glWrapper;
	}

	// инициализация
	public void start() {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// eglInitialize writes the major and minor EGL version into this array; the values are not
		// read afterwards.
		int[] version = { 0, 0 };
		egl.eglInitialize(eglDisplay, version);
		eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig);
		// A factory may report failure either as null or as EGL_NO_CONTEXT, so both are checked.
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			throw new RuntimeException("createContext failed");
		}
		// Clearing it keeps the next createSurface() from trying to destroy a surface from an
		// earlier start.
		eglSurface = null;
	}

	// создание либо пересоздание поверхности
	public GL createSurface(SurfaceHolder holder) {
		//нужно ли убивать старую поверхность?
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			// Unbinds the old surface from the context before the factory destroys it, so a
			// current surface is never destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
		}

		//создание
		eglSurface = surfaceFactory.createWindowSurface(egl, eglDisplay,
				eglConfig, holder);

		//проверка успешности создания
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			throw new RuntimeException("createWindowSurface failed");
		}

		//создание поверхности текущей
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			// Fails if the new surface cannot be bound, so a GL with no current surface is never
			// returned.
			throw new RuntimeException("eglMakeCurrent failed.");
		}

		//получение GL
		GL gl = eglContext.getGL();
		// The wrapper is optional; with null, the context's GL is returned as is.
		if (glWrapper != null) {
			gl = glWrapper.wrap(gl);
		}

		return gl;
	}

	public boolean swap() {
		egl.eglSwapBuffers(eglDisplay, eglSurface);
		// Reads the error left by the swap; only a lost context gives false, and every other error
		// still returns true.
		return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}

	public void destroySurface() {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
			// Nulling it makes a second call a no-op and keeps createSurface() from destroying it
			// again.
			eglSurface = null;
		}
	}

	/**
	 * Destroys only the context and display, so destroySurface() should come first; the null
	 * checks make repeated calls harmless.
	 */
	public void finish() {
		if (eglContext != null) {
			contextFactory.destroyContext(egl, eglDisplay, eglContext);
			eglContext = null;
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
