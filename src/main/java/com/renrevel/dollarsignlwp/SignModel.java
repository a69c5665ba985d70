/*
 * Reads a triangle mesh from an asset when constructed, expanding it so every face corner carries
 * its own position, texture coordinate and normal, then draws it from GL buffer objects. upload
 * must run with a current context before draw, as draw uses the texture and buffer names that
 * upload sets.
 */
package com.renrevel.dollarsignlwp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The sign: an OBJ asset read by the same rules as ObjModel (triangles in v/vt/vn form, one
 * vertex per face corner), kept in vertex buffer objects and textured by TextureOne. Unlike
 * ObjModel its state belongs to the instance.
 */
class SignModel {
	private static final String ASSET = "sign.obj";

	private FloatBuffer vertices, texCoords, normals;
	private CharBuffer indices;
	// Vertex, normal, texture coordinate and index buffers.
	private final int[] buffers = new int[4];
	private TextureOne texture;

	public SignModel(Context context) {
		loadModel(context);
	}

	private void loadModel(Context context) {
		ArrayList<float[]> v = new ArrayList<float[]>();
		ArrayList<float[]> vt = new ArrayList<float[]>();
		ArrayList<float[]> vn = new ArrayList<float[]>();
		ArrayList<String> corners = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(ASSET)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] a = line.split(" ");
				if (a[0].equalsIgnoreCase("v")) {
					v.add(floats(a, 3));
				} else if (a[0].equalsIgnoreCase("vt")) {
					vt.add(floats(a, 2));
				} else if (a[0].equalsIgnoreCase("vn")) {
					vn.add(floats(a, 3));
				} else if (a[0].equalsIgnoreCase("f")) {
					// Only the first three corners of a face are kept, so faces must be triangles.
					corners.addAll(Arrays.asList(a).subList(1, 4));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + ASSET, e);
		}
		vertices = floatBuffer(corners.size() * 3);
		texCoords = floatBuffer(corners.size() * 2);
		normals = floatBuffer(corners.size() * 3);
		// One 16-bit index per corner, matching GL_UNSIGNED_SHORT in draw, so a model holds at
		// most 65536 corners.
		indices = CharBuffer.allocate(corners.size());
		for (String corner : corners) {
			// OBJ indices are 1-based.
			String[] i = corner.split("/");
			// Each corner needs all three indices, as an empty vt field fails to parse; "3/3/1"
			// copies v[2], vt[2] and vn[0].
			vertices.put(v.get(Integer.parseInt(i[0]) - 1));
			texCoords.put(vt.get(Integer.parseInt(i[1]) - 1));
			normals.put(vn.get(Integer.parseInt(i[2]) - 1));
			// Each index equals its corner's position, so indices run 0, 1, 2 and so on, and every
			// corner is drawn once, in file order.
			indices.put((char) indices.position());
		}
		// put left each position at the end, and glBufferData reads from the position.
		vertices.position(0);
		texCoords.position(0);
		normals.position(0);
		indices.position(0);
	}

	private static float[] floats(String[] a, int count) {
		float[] values = new float[count];
		for (int j = 0; j < count; j++) {
			values[j] = Float.parseFloat(a[j + 1]);
		}
		return values;
	}

	private static FloatBuffer floatBuffer(int floats) {
		// Direct and in native byte order, at 4 bytes a float: three corners of vertices take 9
		// floats, 36 bytes.
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Runs on every new EGL context: the texture and the buffers are uploaded again. */
	public void upload(GL10 gl) {
		GL11 gl11 = (GL11) gl;
		texture = new TextureOne(gl, "texture1");
		texture.load();
		// Four fresh names replace any from an earlier context.
		gl11.glGenBuffers(4, buffers, 0);
		bufferData(gl11, GL11.GL_ARRAY_BUFFER, buffers[0], vertices.capacity() * 4, vertices);
		bufferData(gl11, GL11.GL_ARRAY_BUFFER, buffers[1], normals.capacity() * 4, normals);
		bufferData(gl11, GL11.GL_ARRAY_BUFFER, buffers[2], texCoords.capacity() * 4, texCoords);
		bufferData(gl11, GL11.GL_ELEMENT_ARRAY_BUFFER, buffers[3], indices.capacity() * 2, indices);
	}

	private static void bufferData(GL11 gl, int target, int buffer, int bytes, Buffer data) {
		gl.glBindBuffer(target, buffer);
		gl.glBufferData(target, bytes, data, GL11.GL_STATIC_DRAW);
		// While a buffer is bound, gl*Pointer arguments are offsets into it, so unbinding leaves
		// later client-array drawing unaffected.
		gl.glBindBuffer(target, 0);
	}

	public void draw(GL10 gl, boolean isTextured) {
		GL11 gl11 = (GL11) gl;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		texture.bind();
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[0]);
		gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[1]);
		gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);
		// The background leaves the client texture unit at 1; the sign's coordinates go to 0.
		gl11.glClientActiveTexture(GL10.GL_TEXTURE0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[2]);
		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, buffers[3]);
		// Every three indices form one triangle, read as unsigned shorts from offset 0 of the
		// element buffer.
		gl11.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
