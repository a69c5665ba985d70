/*
 * Turns a list of drawable resources into GL textures. addResource() collects resource ids in call
 * order, and load() then generates one texture name per id. For each id, load() decodes the bitmap
 * as RGB_565, uploads it with linear filtering and repeat wrapping, and records the id's index in
 * idMap. If the constructor got a null GL, nothing is stored and load() does nothing. load() needs
 * at least one addResource() call first, because resourceIds stays null until then.
 */
package com.renrevel.dollarsignlwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class TextureArray {

	// переменные
	private static BitmapFactory.Options options = new BitmapFactory.Options();
	private Context context;
	private int[] resourceIds; // идентификаторы ресурсов
	private HashMap<Integer, Integer> idMap; // ресурс -> номер в массиве
	private int[] textureIds; // имена текстур
	/**
	 * Passed to the crop-rect call in load(); nothing here writes its four values.
	 */
	private int[] params; // параметры (4)
	private GL10 gl; // "сам" GL

	public TextureArray(GL10 gl, Context context) {
		if (gl != null) {
			this.gl = gl;
			this.context = context;
			this.idMap = new HashMap<Integer, Integer>();
			this.params = new int[4];
			// Sets the shared options, so it also affects other instances.
			TextureArray.options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
	}

	// погрузка..
	public void load() {
		if (gl != null) {
			textureIds = new int[resourceIds.length];
			gl.glGenTextures(resourceIds.length, textureIds, 0);
			for (int i = 0; i < resourceIds.length; i++) {
				// If an id was added twice, the later index overwrites the earlier one in the map.
				idMap.put(resourceIds[i], i);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
				// An alignment of 1 lets bitmap rows of any width upload without padding.
				gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_REPEAT);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
						GL10.GL_MODULATE);
				InputStream is = context.getResources().openRawResource(
						resourceIds[i]);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(is, null, options);
				} finally {
					// Closes the stream even if decoding throws.
					try {
						is.close();
					} catch (IOException e) {
						// Ла-а-адно, проехали!
					}
				}
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				// The pixels are copied into GL by texImage2D, so the bitmap can be freed here.
				bitmap.recycle();
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
						GL11Ext.GL_TEXTURE_CROP_RECT_OES, this.params, 0);
				// Errors are checked once per texture and only logged, so loading goes on.
				int error = gl.glGetError();
				if (error != GL10.GL_NO_ERROR) {
					Log.w("VboCube", "Texture Load GLError: " + error);
				}
			}
		}
	}

	public void addResource(int id) {
		if (resourceIds == null) {
			resourceIds = new int[1];
			resourceIds[0] = id;
		} else {
			// Grows the array by one on each call, copying the old ids: the third call copies two
			// ids into a new array of three.
			int[] tmp = new int[resourceIds.length + 1];
			for (int j = 0; j < resourceIds.length; j++) {
				tmp[j] = resourceIds[j];
			}
			tmp[resourceIds.length] = id;
			resourceIds = tmp;
		}
	}
}
