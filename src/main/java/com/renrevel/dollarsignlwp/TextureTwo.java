/*
 * Loads the drawable texture2 into one GL texture. The constructor keeps the GL and takes its
 * context from GLExample.context. load() decodes the resource and hands it to upload(). upload()
 * generates a texture name, sets linear filtering, repeat wrapping and modulate mode, copies the
 * pixels into GL and frees the bitmap. bind() later makes this texture current on the active unit,
 * so load() has to come first.
 */
package com.renrevel.dollarsignlwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureTwo {

	// переменные
	private static BitmapFactory.Options options = new BitmapFactory.Options();
	private GL10 gl;
	private Bitmap bitmap; // текстура
	private String name; // "наличие" текстуры
	/**
	 * A one-element array for the single name that glGenTextures fills in.
	 */
	private int[] textureIds = new int[1]; // имя текстуры
	public Context context; // контекст

	// конструктор
	public TextureTwo(GL10 gl, String name) {
		// With a null GL, nothing is stored, so later calls would fail on null fields.
		if (gl != null) {
			this.gl = gl;
			this.name = name;
			TextureTwo.options.inPreferredConfig = Bitmap.Config.RGB_565;
			this.context = GLExample.context;
		}
	}

	// погрузка
	public void load() {
		// The stream is closed by try-with-resources after decoding.
		try (InputStream is = context.getResources().openRawResource(R.drawable.texture2)) {
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			// Only closing the stream throws, after the bitmap is decoded.
		}
		// конвертируем битмап в текстуру
		upload();
	}

	// "конвертация"
	private void upload() {
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		// An alignment of 1 means rows of any width upload unpadded.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL keeps its own copy after texImage2D, so the bitmap can be released.
		bitmap.recycle();

		// Only the first pending GL error is read, and it is just logged.
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.w("", "" + error);
		}
	}

	public void bind() {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
	}
}
