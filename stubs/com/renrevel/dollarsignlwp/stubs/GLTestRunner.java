package com.renrevel.dollarsignlwp.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, as the host that runs the wallpaper, with EGL and GL handed in: the sandbox also
 * loads and instruments javax.microedition.khronos (so ShadowEGLContext takes effect and the GL
 * interfaces are the sandbox's own) and the platform's GL classes, whose natives then do nothing.
 */
public class GLTestRunner extends RobolectricTestRunner {
	private static final String KHRONOS = "javax.microedition.khronos.";

	public GLTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b =
				new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
						.addInstrumentedPackage(KHRONOS)
						.addInstrumentedPackage("com.google.android.gles_jni.");
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
				b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith(KHRONOS) || super.shouldAcquire(name);
			}
		};
	}
}
