/*
 * Runs a dedicated render loop that owns an EGL context and surface through EglHelper and drives a
 * GLWallpaperService.Renderer. Other threads report surface creation and loss, size, pause, resume
 * and render mode by changing flags under the monitor lock and calling notifyAll. The loop waits
 * on that monitor until it can draw, then, outside the lock, creates the surface if needed, calls
 * onSurfaceCreated, onSurfaceChanged and drawFrame in that order, and swaps. A pause draws one
 * last frame with paused set and then releases EGL, which restarts only after resume while a
 * surface exists; surfaceDestroyed blocks its caller until EGL has been released.
 */
package com.renrevel.dollarsignlwp;

import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GLRenderThread extends Thread {
    private GLWallpaperService.Renderer renderer;
    private EGLConfigChooser configChooser;
    private EGLContextFactory contextFactory;
    private EGLWindowSurfaceFactory surfaceFactory;
    private GLWrapper glWrapper;
    /**
     * Lock and wait/notify object for the flags below, shared by the render loop and the request
     * methods called from other threads.
     */
    private final GLRenderMonitor monitor = new GLRenderMonitor();
    private int width = 0;
    private int height = 0;
    /**
     * Forces one frame in RENDERMODE_WHEN_DIRTY; cleared when the loop picks a frame.
     */
    private boolean needsRedraw = true;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean surfaceReady;
    /**
     * Starts true so that the first frame creates the surface and reports its size.
     */
    private boolean sizeChanged = true;
    private boolean paused = false;
    public SurfaceHolder surfaceHolder;
    /**
     * Thread granted EGL by GLRenderMonitor.acquireEgl; null when EGL is free.
     */
    private GLRenderThread eglOwner;
    /**
     * Set after EGL was released because the surface went away; the next frame with a surface
     * clears it and recreates the surface, and surfaceDestroyed waits for it to become true.
     */
    private boolean eglReleased;
    /**
     * Set after a paused frame so that the next wait pass releases EGL; pause and resume requests
     * clear it.
     */
    private boolean eglReleaseRequested;
    /**
     * True from eglHelper.start until releaseEgl.
     */
    private boolean eglContextHeld;
    private boolean eventsPending;
    private EglHelper eglHelper;
    private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
    /**
     * Set by GLRenderMonitor.threadExit when run ends; the loop and surfaceDestroyed stop waiting
     * on it.
     */
    public boolean exited = false;
    private static final boolean LOG_THREADS = false;
    public static final int DEBUG_CHECK_GL_ERROR = 1;
    public static final int DEBUG_LOG_GL_CALLS = 2;


    GLRenderThread(GLWallpaperService.Renderer renderer,
                   EGLConfigChooser configChooser,
                   EGLContextFactory contextFactory,
                   EGLWindowSurfaceFactory surfaceFactory,
                   GLWrapper glWrapper) {

        this.renderer = renderer;
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
        this.glWrapper = glWrapper;
    }

    @Override
    public void run() {
        setName("GLThread " + getId());

        try {
            renderLoop();
        } catch (InterruptedException e) {
            // Interrupted: let the thread end
        } finally {
            // Runs however renderLoop ends, so EGL ownership is dropped and any caller blocked in
            // surfaceDestroyed is woken.
            monitor.threadExit(this);
        }
    }

    /**
     * Each call site holds the monitor lock; it does nothing unless a context is held, so repeated
     * calls have no further effect.
     */
    private void releaseEgl()  {
        if (eglContextHeld) {
            eglContextHeld = false;
            eglHelper.destroySurface();
            eglHelper.finish();
            monitor.releaseOwner(this);
        }
    }

    private void renderLoop() throws InterruptedException {
        eglHelper = new EglHelper(configChooser, contextFactory, surfaceFactory, glWrapper);

        // These mean that onSurfaceCreated and onSurfaceChanged must run on this pass; the field
        // sizeChanged records a pending resize from setSize.
        boolean notifySurfaceCreated = true;
        boolean notifySizeChanged = true;
        int w = 0;
        int h = 0;
        // Copied from paused when a frame is picked, so a pause that arrives during drawing does
        // not change the frame already chosen.
        boolean pausedFrame = false;

        GL10 gl = null;

        try {
            mainLoop:
            while (true) {
                if (isExited()) {
                    break;
                }

                boolean createEgl;
                boolean createSurface;
                boolean runEvents;
                // Decides under the lock what this pass does: release EGL, start EGL, draw, or
                // wait again; it leaves the block only to run events, to draw, or to exit.
                synchronized(monitor) {
                    createEgl = false;
                    while (true) {
                        if (eglReleaseRequested) {
                            releaseEgl();
                        }
                        // The surface is gone, so EGL is released once and anyone waiting on
                        // eglReleased in surfaceDestroyed is woken.
                        if (!surfaceReady) {
                            if (! eglReleased) {
                                eglReleased = true;
                                releaseEgl();
                                monitor.notifyAll();
                            }
                        }
                        // EGL starts only when a surface exists, the wallpaper is not paused and
                        // the monitor grants ownership. A new context forces surface creation and
                        // onSurfaceCreated below.
                        if (! eglContextHeld && surfaceReady && ! paused) {
                            if (monitor.acquireEgl(this)) {
                                eglContextHeld = true;
                                eglHelper.start();
                                needsRedraw = true;
                                createEgl = true;
                            }
                        }
                        if (exited) {
                            break mainLoop;
                        }
                        if (eventsPending) {
                            eventsPending = false;
                            runEvents = true;
                            createSurface = false;
                            w = 0;
                            h = 0;
                            break;
                        }
                        // Draws only with a positive size, and either in continuous mode or
                        // when a redraw is pending.
                        if (!eglReleaseRequested && surfaceReady && eglContextHeld && width > 0 && height > 0 && (needsRedraw || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            createSurface = this.sizeChanged;
                            w = width;
                            h = height;
                            pausedFrame = paused;
                            this.sizeChanged = false;
                            needsRedraw = false;
                            // The surface came back after a release, so the EGL surface must be
                            // recreated, and waiters on eglReleased are told.
                            if (surfaceReady && eglReleased) {
                                eglReleased = false;
                                monitor.notifyAll();
                                createSurface = true;
                            }
                            runEvents = false;
                            break;
                        }
                        // Woken by notifyAll from any request method; an InterruptedException here
                        // ends the thread through run.
                        monitor.wait();
                    }
                }
                if (runEvents) {
                    do {
                        Runnable event = pollEvent();
                        if (event == null) {
                            continue mainLoop;
                        }
                        event.run();
                    } while (!isExited());
                    break;
                }

                // A new context needs a new surface and a new onSurfaceCreated, so the renderer
                // can redo its GL setup, such as uploading models.
                if (createEgl) {
                    createSurface = true;
                    notifySurfaceCreated = true;
                }

                if (createSurface)  {
                    gl = (GL10) eglHelper.createSurface(surfaceHolder);
                    // A new surface always reports its size, even if the size is unchanged.
                    notifySizeChanged = true;
                }

                if (notifySurfaceCreated) {
                    renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    notifySurfaceCreated = false;
                }

                if (notifySizeChanged) {
                    renderer.onSurfaceChanged(gl, w, h);
                    notifySizeChanged = false;
                }

                // A paused frame sets eglReleaseRequested, unless a resume came while it was drawn,
                // so the next pass through the wait block releases EGL. A lost context is released
                // at once, so that pass starts a new one.
                if ((w > 0 && h > 0) || pausedFrame) {
                    renderer.drawFrame(gl, pausedFrame);
                    synchronized(monitor) {
                        if (pausedFrame && paused) { eglReleaseRequested = true; Log.e("Test", "Draw"+paused); }
                    }
                    if (! eglHelper.swap()) {
                        synchronized(monitor) {
                            releaseEgl();
                        }
                    }
                }
            }
        } finally {
            synchronized(monitor) {
                releaseEgl();
            }
        }
    }

    /**
     * exited is written by threadExit under the monitor, so it is read under the same lock.
     */
    private boolean isExited() {
        synchronized(monitor) {
            return exited;
        }
    }

    public void setRenderMode(int renderMode) {
        // 0 renders on request, 1 renders continuously
        if (renderMode < GLSurfaceView.RENDERMODE_WHEN_DIRTY || renderMode > GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized(monitor) {
            this.renderMode = renderMode;
            // Only continuous mode wakes the loop, since it can draw at once; in on-request mode
            // the loop waits for a redraw request.
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                monitor.notifyAll();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    	// Stored outside the lock; the loop reads it when it creates a surface.
    	this.surfaceHolder = surfaceHolder;
        synchronized(monitor) {
            surfaceReady = true;
            monitor.notifyAll();
        }
    }

    public void surfaceDestroyed() {
        synchronized(monitor) {
            surfaceReady = false;
            monitor.notifyAll();
            // Blocks the caller until the loop has released EGL for this surface or the thread has
            // ended, so the EGL surface is gone before this returns.
            while((! eglReleased) && (isAlive()) && (! exited)) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

        }
    }


    /**
     * One frame is drawn with paused set. It requests an EGL release, and EGL is not started
     * again until resume.
     */
    public void requestPause() {
        synchronized(monitor) {
            // A pending release request would block drawing, so clearing it lets the loop draw one
            // frame with paused set before EGL goes.
            eglReleaseRequested = false;
            paused = true;
            Log.e("Test", "Pause");
            monitor.notifyAll();
        }
    }

    public void requestResume() {
        synchronized(monitor) {
        	Log.e("Pause", "Resume");
            // Cancels a release that a paused frame requested but the loop has not yet done;
            // needsRedraw gives a frame even in RENDERMODE_WHEN_DIRTY.
            eglReleaseRequested = false;
            paused = false;
            needsRedraw = true;
            monitor.notifyAll();
        }
    }

    public void setSize(int w, int h) {
        synchronized(monitor) {
            width = w;
            height = h;
            // The next drawn frame recreates the surface and calls onSurfaceChanged with these
            // values.
            sizeChanged = true;
            monitor.notifyAll();
        }
    }

    private Runnable pollEvent() {
        // Locks the thread object, not the monitor; it removes from the front, so events run in
        // the order they were added.
        synchronized(this) {
            if (eventQueue.size() > 0) {
                return eventQueue.remove(0);
            }
            return null;
        }
    }

    /**
     * Inner class whose synchronized methods lock the monitor object itself, the same lock as the
     * synchronized(monitor) blocks, and share the outer thread's eglOwner.
     */
    private class GLRenderMonitor {

        public synchronized void threadExit(GLRenderThread thread) {
            thread.exited = true;
            if (eglOwner == thread) {
                eglOwner = null;
            }
            notifyAll();
        }

        /**
         * Grants EGL when it is free or already held by this thread, so a repeated request from
         * the owner succeeds.
         */
        public synchronized boolean acquireEgl(GLRenderThread thread) {
            if (eglOwner == thread || eglOwner == null) {
                eglOwner = thread;
                notifyAll();
                return true;
            }
            return false;
        }

        public synchronized void releaseOwner(GLRenderThread thread) {
            if (eglOwner == thread) {
                eglOwner = null;
            }
            // Notifies even when the caller was not the owner.
            notifyAll();
        }
    }


}
