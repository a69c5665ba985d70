/*
 * Renders a textured sign model, with an optional background model, rotating about the vertical
 * axis, and turns touch and settings calls into that rotation. The render thread calls
 * onSurfaceCreated to upload both models and set up four lights, then onSurfaceChanged to set the
 * projection, then drawFrame once per frame. drawFrame draws at the current angle and then
 * advances the angle for the next frame. onSwipe asks for a boost that drawFrame turns into a fast
 * spin decaying back to normal, and applySettings fills the spin, color, zoom and offset fields
 * the GL callbacks read.
 */
package com.renrevel.dollarsignlwp;

import android.content.Context;
import android.opengl.GLU;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DollarSignRenderer implements GLWallpaperService.Renderer, WallpaperControl {
	// Context
	public Context context;
	
	// Instances of models
	private SignModel model;
	private ObjModel background;
	
	// Settings
	private boolean continuousSpin = true;
	/**
	 * Degrees per frame in normal spin are speedFactor * maxSpeed * direction, so the defaults
	 * give 0.4 * 5 * 1 = 2; maxSpeed is also the speed below which a boost starts to settle.
	 */
	private int maxSpeed = 5;
	private int direction = 1;
	/**
	 * Set by applySettings; zoom scales the model and, with the offsets, shifts it within spacingX
	 * and spacingY.
	 */
	private float zoom, offsetY, offsetX;
	/**
	 * Channels on a 0 to 255 scale, divided by 255 when passed to glClearColor.
	 */
	private int clearRed = 0, clearGreen = 0, clearBlue = 0, clearAlpha = 255;
	/**
	 * Only the value 2 makes drawFrame draw the background model.
	 */
	private int backgroundMode = 2;
	
	// Angle parameters
	public float angle = 90;
	public float previousAngle;
	public float normalizedAngle;
	/**
	 * Scales every per-frame step, both in normal spin and during a boost.
	 */
	private float speedFactor = 0.4f;
	private float speed = 1;
	private float angleStep;
	private boolean spinning = true;
	private boolean boostRequested = false;
	/**
	 * True while a boost is decaying; normal spin and toggleSpin are suspended until it clears.
	 */
	private boolean settling = false;
	/**
	 * At zoom 1 the offsets have no effect, since each translation term is spacing minus spacing
	 * times zoom.
	 */
	private float spacingX = 8.5f, spacingY = 16.0f;
	 
	// Speed decay parameters
	private int counter = 0;
	private double decayedSpeed = 0;
	private double decayRate = 0.995;
	
	// Touch and swipe dynamics
	private int touchAction = 0;
	/**
	 * Set to -1 or +1 by onSwipe for the boost direction; every normal-spin frame resets it to 0.
	 */
	private int swipeDirection = 0;

	/** Constructor */
	public DollarSignRenderer() {
        // Takes its context from GLExample, so that must be set before construction for the models
        // to load with it.
        GLExample.renderer = this;
        context = GLExample.context;
		model = new SignModel(context);
		background = new ObjModel(context);
		Log.e("LoadTex", "Konstruktor");
	}
	
	/** Load model and textures */
	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	
		Log.e("Renderer", "Create");

    	// Runs on each new EGL context, because the render thread calls onSurfaceCreated again
    	// after it starts a new one.
    	model.upload(gl);
		Log.e("Renderer", "Create1");
		background.upload(gl);
		
		Log.e("Renderer", "Create2");
		
		// Enabling things
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glEnable(GL10.GL_LIGHT1);
		gl.glEnable(GL10.GL_LIGHT2);
		gl.glEnable(GL10.GL_LIGHT3);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);
    	gl.glClearColor((float) clearRed/255, (float) clearGreen/255, (float) clearBlue/255, (float) clearAlpha/255);
	    gl.glClearDepthf(1.0f);
	    gl.glEnable(GL10.GL_DEPTH_TEST);
	    gl.glDepthFunc(GL10.GL_LEQUAL);
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		
	    float[] ambi = {0.07568f, 0.61424f, 0.07568f, 1.0f};
	    float[] specu = {3.0f, 2.0f, 3.0f, 1.0f};
	    float[] ambi2 = {0.07568f, 0.61424f, 0.07568f, 0.1f};
	    float[] specu2 = {0.633f, 0.727811f, 0.633f, 0.01f};
	    float[] ambi22 = {0.07568f, 0.61424f, 0.07568f, 0.01f};
	    float[] specu22 = {0.633f, 0.727811f, 0.633f, 0.001f};
	    float[] lmodel_ambient = { 0.0315f, 0.1445f, 0.0515f, 1.0f };
	    float[] lmodel_spec = { 0.0115f, 0.0745f, 0.0115f, 0.3f };
	    float[] lmodel_fog = { 0.2f, 0.2f, 0.2f, 0.5f};
		// A fourth component of 0 makes a light directional in fixed-function GL, so only the
		// direction of these vectors counts.
		float[] pos1 = { 15, 47, 27, 0 };
		float[] pos2 = { -19, 100, 15 , 0 };
		float[] pos3 = { 7, -6f, -10f , 0 };
		float[] direct = { 0, 0, 0 , 0 };
		float[] pos4 = { 0, 0, -1000, 0 };

		gl.glLoadIdentity();
		
		gl.glPushMatrix();
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, ambi2, 0);
        gl.glLightModelfv(GL10.GL_DIFFUSE, ambi2, 2);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, specu2, 0);
        gl.glLightModelfv(GL10.GL_SPECULAR, specu2, 2);
        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_DIFFUSE, ambi22, 0);
        gl.glLightModelfv(GL10.GL_DIFFUSE, ambi22, 2);
        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_SPECULAR, specu22, 0);
        gl.glLightModelfv(GL10.GL_SPECULAR, specu22, 2);
        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_AMBIENT, lmodel_spec, 0);
        gl.glLightModelfv(GL10.GL_AMBIENT, lmodel_ambient, 1);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SHININESS,  lmodel_fog,0);
        gl.glLightModelfv(GL10.GL_SHININESS, lmodel_fog, 1);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, lmodel_ambient, 0);
        gl.glLightModelfv(GL10.GL_AMBIENT, lmodel_ambient, 1);
        gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_DIFFUSE, specu, 0);
        gl.glLightModelfv(GL10.GL_DIFFUSE, specu, 2);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, pos1, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, direct, 0);
        gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_POSITION, pos3, 0);
        gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_SPOT_DIRECTION, pos4, 0);
        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_POSITION, pos2, 0);
        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_SPOT_DIRECTION, direct, 0);
		gl.glPopMatrix();
        
		gl.glLoadIdentity();
		
		Log.e("Renderer", "CreateKraj");
    }
    
	 /** Draws current frame to the screen */
    @Override
    public void drawFrame(GL10 gl, boolean paused) {
    	float restAngle = 90.0f;
    	if (gl==null) return;

	   	// A paused frame shows the rest pose and cancels settling, so the last frame before EGL is
	   	// released is at 90 degrees.
	   	if (paused) {
	   		settling = false;
	   		angle = restAngle;
	   	}
    	
    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT
				  |GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (backgroundMode == 2) {
			gl.glPushMatrix();		
				background.draw(gl, false);
			gl.glPopMatrix();
		}
		gl.glPushMatrix();
			gl.glScalef(0.2f, 0.2f, 0.2f);
			// With zoom 0.5 and offsetX 1, x is (8.5 - 4.25) * 1 = 4.25 in the already scaled
			// space; at zoom 1, x and y are both 0.
			gl.glTranslatef((spacingX-spacingX*zoom)*offsetX, (spacingY-spacingY*zoom)*offsetY, -37.0f);
			gl.glRotatef(angle, 0.0f, 1.0f, 0.0f); 
			gl.glScalef(zoom, zoom, zoom);
			model.draw(gl, false);
		gl.glPopMatrix();
			
		gl.glLoadIdentity();
		
		// Normal spin runs only when no boost or settling is pending; with continuousSpin off the
		// sign is held at the rest angle.
		if (!boostRequested && !settling) {
			if (spinning) {
				speed = 1;
				swipeDirection = 0;
				angleStep = speedFactor * maxSpeed * direction;
				angle = continuousSpin ? angle+angleStep : restAngle;
			}
		} else {
		
			// A new boost starts at speed 50, so with the default speedFactor the first step is 20
			// degrees in the swipe direction.
			if (boostRequested) {
				boostRequested = false;
				settling = true;
				speed = 50;
			}
			
			angleStep = speedFactor * speed * swipeDirection;								
			
			// Touch-triggered rotation
			previousAngle = angle;
			angle+=angleStep;
			if (angle < 0) { angle += 360; }
			angle = angle%360;
			
			// Normalized angle
			normalizedAngle = angle%360;
			if (normalizedAngle < 0) normalizedAngle = 360-normalizedAngle;
			        	        
			// Raising speed to the power 0.995 shrinks it slowly: 50 becomes about 49.04, and it
			// takes many frames to fall to the default maxSpeed of 5.
			decayedSpeed = Math.pow(speed, decayRate);
			speed = (float) decayedSpeed;

			// After boost check if speed is low enough and angle in rest position
			// to resume autorotation.
			if (speed>maxSpeed) {
				settling = true;
			} else {
				
				// With continuousSpin, normal spin resumes from the current angle; otherwise the
				// sign keeps turning at maxSpeed until a step crosses 90 degrees, then snaps to
				// it.
				if (continuousSpin) {
					settling = false;
				} else {
					if ((previousAngle<restAngle && normalizedAngle>= restAngle && normalizedAngle - previousAngle <angleStep+1) // Clockwise
						||
					    (previousAngle>restAngle && normalizedAngle<= restAngle && normalizedAngle - previousAngle >angleStep-1)) // CCWs 
					{
						angle = restAngle;
						settling = false;
					} else {
						settling = true;
						speed = maxSpeed;
					}
				} 				
			}
		}
		
		// Also wraps the normal-spin path, which adds angleStep without wrapping.
		if (angle < 0) { angle += 360; }
		angle = angle%360;

    }
    
    /** Adjusts GL for surface size */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	
    	// A resize cancels settling, so the next frame goes straight back to normal spin.
    	settling = false;
    	gl.glClearColor((float) clearRed/255, (float) clearGreen/255, (float) clearBlue/255, (float) clearAlpha/255);
	    gl.glViewport(0, 0, w, h);
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();
	    // Aspect ratio is the surface width over its height, so the image is not stretched when
	    // the size changes.
	    GLU.gluPerspective(gl, 45.0f, (float) w / h, 0.1f, 100.0f);
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();
		
    }
  
    /** Updates settings for renderer */
    @Override
    public void applySettings(SettingsSource s) {
    	// The source is cast to GLExample.Settings, so any other SettingsSource throws
    	// ClassCastException.
    	GLExample.Settings settings = (GLExample.Settings) s;
    	continuousSpin = settings.isContinuousSpin();
    	maxSpeed = settings.getMaxSpeed();
    	direction = settings.getDirection();
    	clearRed = settings.getColor(0);
    	clearGreen = settings.getColor(1);
    	clearBlue = settings.getColor(2);
    	clearAlpha = settings.getColor(3);
    	backgroundMode = settings.getBackgroundMode();
    	// A zoom setting of 100 gives 1.0 and 0 gives about 0.17, so once settings apply the model
    	// never scales to nothing.
    	zoom  = (float)(settings.getZoom()+20)/120;
    	// An offset setting of 50 gives 0 (centered), while 0 and 100 give -1 and 1.
    	offsetY = (float)(settings.getOffsetY()-50)/50;
    	offsetX = (float)(settings.getOffsetX()-50)/50;
    }

    /** Pause/resume autorotation */
    @Override
	public void toggleSpin() {
    	// Ignored while a boost is settling, so a tap cannot stop the decay part way.
    	if (!settling) {
	    	spinning = !spinning;
    	}
	}
	
    /** Process swipe event occurred on canvas and boost autorotation */
    @Override
	public void onSwipe(int action) {
    	touchAction = action;
		// Only positive actions count: 1 boosts in the negative direction, 2 in the positive;
		// spinning is forced on so a stopped spin resumes after settling.
		if (touchAction>0) {
			if (touchAction==1) {
				swipeDirection = -1;
			}
			if (touchAction==2) {
				swipeDirection = 1;
			}
			spinning = true;
			boostRequested = true;
		}
    }
}
