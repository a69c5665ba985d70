/*
 * Loads the drawable texture1 into one GL texture. The constructor keeps the GL and takes its
 * context from GLExample.context. load() decodes the resource, and upload() generates a texture
 * name, sets linear filtering and repeat wrapping, copies the pixels into GL and frees the bitmap.
 * bind() makes that texture current for drawing. load() must run before bind(), or bind() uses
 * texture name 0.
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

public class TextureOne {

	// переменные
	private static BitmapFactory.Options options = new BitmapFactory.Options();
	private GL10 gl;
	private Bitmap bitmap; // текстура
	private String name; // "наличие" текстуры
	/**
	 * A one-element array, because glGenTextures writes the new name into an array.
	 */
	private int[] textureIds = new int[1]; // имя текстуры
	public Context context; // контекст

	// конструктор
	public TextureOne(GL10 gl, String name) {
		// With a null GL, every field stays unset, and load() would then fail on the null context.
		if (gl != null) {
			this.gl = gl;
			this.name = name;
			TextureOne.options.inPreferredConfig = Bitmap.Config.RGB_565;
			this.context = GLExample.context;
			
				Log.e("LoadTex", "FileTexture");
			
		}
	}

	// погрузка
	public void load() {
		// The stream is closed by try-with-resources whether or not decoding succeeds.
		try (InputStream is = context.getResources().openRawResource(R.drawable.texture1)) {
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
		// GL keeps its own copy after texImage2D, so the bitmap is freed at once.
		bitmap.recycle();

		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			// The error is only logged, with an empty tag.
			Log.w("", "" + error);
		}
	}

	public void bind() {
		// Rebinds the stored name on the current texture unit; it creates no texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
	}
}
