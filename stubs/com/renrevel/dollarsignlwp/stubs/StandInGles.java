package com.renrevel.dollarsignlwp.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Stand-in for EGL and OpenGL ES 1.x, the renderer and device that Robolectric lacks. It draws
 * nothing: it hands out a display, a config, window surfaces and contexts, records every EGL and
 * GL call with its arguments, hands out fresh names from glGen*, lets each swap wait one 60 Hz
 * frame, as a display does, and reports a lost context once when a test sets {@link #contextLost}.
 * ShadowEGLContext hands out {@link #current}.
 */
public final class StandInGles implements InvocationHandler {
	public static volatile StandInGles current = new StandInGles();

	public final EGL10 egl = (EGL10) proxy(EGL11.class);
	public final GL gl = (GL) proxy(GL10.class, GL11.class, GL11Ext.class);
	private final List<Object[]> calls = new ArrayList<Object[]>();
	private int nextName = 1;
	/** Set by a test: the next swap finds the context lost, as after the device sleeps. */
	public volatile boolean contextLost;

	/** Starts afresh: later EGL and GL calls go to a new stand-in. */
	public static StandInGles reset() {
		return current = new StandInGles();
	}

	private Object proxy(Class<?>... types) {
		return Proxy.newProxyInstance(GL.class.getClassLoader(), types, this);
	}

	@Override
	public Object invoke(Object self, Method method, Object[] args) {
		String name = method.getName();
		args = args == null ? new Object[0] : args;
		if (name.equals("eglSwapBuffers")) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			Object[] call = new Object[args.length + 1];
			call[0] = name;
			System.arraycopy(args, 0, call, 1, args.length);
			calls.add(call);
			if (name.startsWith("glGen")) {
				int[] names = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) {
					names[(Integer) args[2] + i] = nextName++;
				}
			}
			notifyAll();
		}
		if (name.equals("eglGetDisplay")) {
			return new EGLDisplay() {};
		} else if (name.equals("eglChooseConfig")) {
			((EGLConfig[]) args[2])[0] = new EGLConfig() {};
			((int[]) args[4])[0] = 1;
		} else if (name.equals("eglCreateContext")) {
			return new EGLContext() {
				@Override
				public GL getGL() {
					return gl;
				}
			};
		} else if (name.equals("eglCreateWindowSurface")) {
			return new EGLSurface() {};
		} else if (name.equals("eglGetError")) {
			boolean lost = contextLost;
			contextLost = false;
			return lost ? EGL11.EGL_CONTEXT_LOST : EGL10.EGL_SUCCESS;
		} else if (name.equals("toString")) {
			return "StandInGles";
		}
		Class<?> type = method.getReturnType();
		return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
	}

	/** The recorded calls with one of these names (all with none), oldest first: name, arguments. */
	public synchronized List<Object[]> calls(String... names) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls) {
			if (names.length == 0 || Arrays.asList(names).contains(call[0])) {
				found.add(call);
			}
		}
		return found;
	}

	/** Waits until count calls so named have been recorded; 10 s at most. */
	public synchronized List<Object[]> await(String name, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		List<Object[]> found;
		while ((found = calls(name)).size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("only " + found.size() + " of " + count + " " + name);
			}
			wait(left);
		}
		return found;
	}

	/** Waits for more frames to be shown, and returns the count shown so far. */
	public int awaitFrames(int more) throws InterruptedException {
		return await("eglSwapBuffers", calls("eglSwapBuffers").size() + more).size();
	}
}
