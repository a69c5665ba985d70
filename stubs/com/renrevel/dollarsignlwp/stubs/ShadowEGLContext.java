package com.renrevel.dollarsignlwp.stubs;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the platform's EGL entry point: EGLContext.getEGL() hands out StandInGles. */
@Implements(EGLContext.class)
public class ShadowEGLContext {
	@Implementation
	protected static EGL getEGL() {
		return StandInGles.current.egl;
	}
}
