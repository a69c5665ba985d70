package com.renrevel.dollarsignlwp;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Most state is static, so every instance shares one set of buffers, textures and GL handle; the
 * last constructed instance's context wins.
 */
class ObjModel implements Serializable {

	// переменные
	public static boolean enabled = false;
	public static GL11 gl = null; // GL
	/**
	 * Used as all four color components in draw(); under MODULATE, 0.5 halves both brightness and
	 * opacity.
	 */
	public static float alpha = 0.5f; // прозрачность
	private float rotationX = 0.0f; // поворот по х
	private float rotationY = 0.0f; // поворот по у
	private static int faceCount = 0;
	private class FaceIndex { // рабочие грани
		public int vertexIndex;
		public int texCoordIndex, normalIndex;

		// конструктор
		public FaceIndex(int vertexIndex, int texCoordIndex, int normalIndex) {
			this.vertexIndex = vertexIndex;
			this.texCoordIndex = texCoordIndex;
			this.normalIndex = normalIndex;
		}
	}

	// переменные (еще)
	private static int mode; // режим отображения
	private static String modeName; // имя режима
	// Для передачи через VBO
	private static int vertexBuffer;
	private static int texCoordBuffer;
	private static int normalBuffer;
	private static int indexBuffer;
	private int indexCount;
	private static FloatBuffer vertices;
	private static FloatBuffer texCoords;
	private static FloatBuffer normals;
	private static CharBuffer indices;
	// Текстура
	private static TextureTwo texture;
	private static TextureArray textures;
	// Контекст
	private static Context context;

	// конструктор
	public ObjModel(Context context) {
		// Parsing needs no GL; the GL upload waits for upload(gl).
		ObjModel.context = context;
		loadModel(); // загрузка модели
		Log.e("Model2", "LOADED");
	}

	// функция загрузки текстур
	public static final Runnable loader = new Runnable() {
		@Override
		public void run() {
			loadTextures();
		}
	};

	/**
	 * ObjModel.gl and ObjModel.context must already be set, because both texture objects are built
	 * from them.
	 */
	public static void loadTextures() {
		ObjModel.mode = 3;
		// метод режима
		setMode(1);
		texture = new TextureTwo(ObjModel.gl, "null");
		texture.load();
		// инициализируем массив текстур
		textures = new TextureArray(ObjModel.gl, ObjModel.context);
		// добавляем в массив
		textures.addResource(R.drawable.texture2);
		textures.load(); // поднимаем массив
	}

	// "передача моделей"
	public void upload(GL10 gl) {
		if (gl != null) {
			// gl is stored before loadTextures(), which reads it.
			ObjModel.gl = (GL11) gl;
			loadTextures();
			int[] buffers = new int[1];
			// создаем буфер для вершин
			ObjModel.gl.glGenBuffers(1, buffers, 0); // 1 буфер для вершинки
			vertexBuffer = buffers[0];
			// привязываем к ОепенГЛ как к вершинке, GL_STATIC_DRAW= нельзя
			// изменить
			ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
			// гружаем в Опенгл
			ObjModel.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity()
					* 4, vertices, GL11.GL_STATIC_DRAW); // 4 байта =
															// соответственно,
															// размер копируемой
			// инфы
			Log.e("Vertex", "ok");
			ObjModel.gl.glGenBuffers(1, buffers, 0); // создаем буфер для
														// нормалей
			normalBuffer = buffers[0];
			// в опенгл инфа типа нормали
			ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
			// Sizes are in bytes, 4 per float; e.g. 300 face corners give 900 normal floats, or
			// 3600 bytes.
			ObjModel.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normals.capacity()
					* 4, normals, GL11.GL_STATIC_DRAW);
			Log.e("Normal", "ok");
			ObjModel.gl.glGenBuffers(1, buffers, 0); // 1 для текстуры
			texCoordBuffer = buffers[0];
			// отсылаем, 34962= массив данных
			ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
			// копируем по номерам (ПАМЯТЬ)
			ObjModel.gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.capacity()
					* 4, texCoords, GL11.GL_STATIC_DRAW);
			Log.e("Texture", "ok");
			ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0); // уходим
			ObjModel.gl.glGenBuffers(1, buffers, 0); // индексы
			indexBuffer = buffers[0];
			// выгружаем, 34963= индексы
			ObjModel.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			// выгружаем по номерам (ПАМЯТЬ) ,индексы = 2 байта вес
			ObjModel.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER,
					indices.capacity() * 2, indices, GL11.GL_STATIC_DRAW);
			// Index data is 2 bytes per entry because indices holds chars, matching
			// GL_UNSIGNED_SHORT in draw().
			ObjModel.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			Log.e("VboCube", "Idx ok");
			// One index per face corner.
			indexCount = indices.capacity();
		}
	}

	// "загрузка модели"
	private void loadModel() {
		try {
			AssetManager am = context.getAssets();
			ArrayList<Float> v = new ArrayList<Float>();
			ArrayList<Float> vt = new ArrayList<Float>();
			ArrayList<Float> vn = new ArrayList<Float>();
			ArrayList<FaceIndex> f = new ArrayList<FaceIndex>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					am.open("model2.obj")), 1024);
				// читаем модель
				String s;
				while ((s = reader.readLine()) != null) {
					// Tokens must be separated by single spaces; a doubled space gives an empty
					// token that parseFloat rejects.
					String a[] = s.split(" ");
					// парсим
					if (a[0].equalsIgnoreCase("v")) { // если у нас в файла
														// обнаружилась строка с
														// координатами по X,Y и
														// Z
						for (int j = 1; j < 4; j++) { // то с ней и работаем
							v.add(Float.parseFloat(a[j]));
						}
					}
					if (a[0].equalsIgnoreCase("vn")) {
						for (int j = 1; j < 4; j++) {
							vn.add(Float.parseFloat(a[j]));
						}
					}
					if (a[0].equalsIgnoreCase("vt")) {
						for (int j = 1; j < 3; j++) {
							vt.add(Float.parseFloat(a[j]));
						}
					}
					// Only the first three corners are read, so faces must be triangles in v/vt/vn
					// form; a v//vn corner leaves ss[1] empty and fails to parse.
					if (a[0].equalsIgnoreCase("f")) {
						for (int j = 1; j < 4; j++) {
							String[] ss = a[j].split("/");
							// OBJ indices are 1-based; subtracting 1 turns them into list
							// positions.
							int vv = Integer.parseInt(ss[0]) - 1;
							int vtt = Integer.parseInt(ss[1]) - 1;
							int vnn = Integer.parseInt(ss[2]) - 1;
							f.add(new FaceIndex(vv, vtt, vnn));
						}
						// Static, so the count keeps growing across loads and instances.
						faceCount++;
					}
				}
			reader.close();
			// Every face corner gets its own copy of position, texture coordinate and normal; 100
			// triangles give 300 corners, which is 3600 bytes here, 2400 for texCoords and 3600
			// for normals.
			ByteBuffer vertexBytes = ByteBuffer.allocateDirect(f.size() * 4 * 3); // Создаем
																			// указатель
																			// на
																			// нужный
																			// размер
																			// памяти,
																			// размер
																			// выделяемой
																			// памяти
																			// =
																			// кол-во
																			// вершин
																			// граней*4(4
																			// байта)*3(x,y,z)
			vertexBytes.order(ByteOrder.nativeOrder()); // задаем тот-самый-нужный
			// Direct buffers handed to GL need native byte order.
			vertices = vertexBytes.asFloatBuffer();
			ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(f.size() * 4 * 2);
			texCoordBytes.order(ByteOrder.nativeOrder());
			texCoords = texCoordBytes.asFloatBuffer();
			ByteBuffer normalBytes = ByteBuffer.allocateDirect(f.size() * 4 * 3);
			normalBytes.order(ByteOrder.nativeOrder());
			normals = normalBytes.asFloatBuffer();
				for (int j = 0; j < f.size(); j++) {
					vertices.put(v.get(f.get(j).vertexIndex * 3));
					vertices.put(v.get((f.get(j).vertexIndex * 3) + 1));
					vertices.put(v.get((f.get(j).vertexIndex * 3) + 2));
					texCoords.put(vt.get((f.get(j).texCoordIndex * 2)));
					texCoords.put(vt.get((f.get(j).texCoordIndex * 2) + 1));
					normals.put(vn.get(f.get(j).normalIndex * 3));
					normals.put(vn.get((f.get(j).normalIndex * 3) + 1));
					normals.put(vn.get((f.get(j).normalIndex * 3) + 2));
				}
			// Vertices are already expanded per corner, so the index list is just 0..n-1; the char
			// cast limits n to 65536.
			indices = CharBuffer.allocate(f.size());
			for (int j = 0; j < f.size(); j++) {
				indices.put((char) j);
			}
			// Rewound so GL reads from the start.
			vertices.position(0);
			texCoords.position(0);
			normals.position(0);
			indices.position(0);
		} catch (FileNotFoundException e) {
			// On a read failure the static buffers keep their previous values, which are null on
			// the first load.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// "рисователь"
	public void draw(GL10 gl, boolean isTextured) {
		// если все объекты существуют
		if (ObjModel.gl != null) {

			// Перемещаем и крутим
			gl.glPushMatrix();
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// Работаем с массивом вершин которые задают все верные
				// координаты для текстурирования
				texture.bind();
				// Both texture units take their coordinates from this one buffer; the pointer
				// offset refers to whichever VBO is bound at the call.
				ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
			// Координаты для первого слоя текстурирования
				ObjModel.gl.glClientActiveTexture(GL11.GL_TEXTURE0);
				ObjModel.gl.glEnableClientState(
						GL11.GL_TEXTURE_COORD_ARRAY);
				ObjModel.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			// Координаты для второго слоя текстурирования
				ObjModel.gl.glClientActiveTexture(GL11.GL_TEXTURE1);
				ObjModel.gl.glEnableClientState(
						GL11.GL_TEXTURE_COORD_ARRAY);
				ObjModel.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			// Первый слой текстурирования.
				ObjModel.gl.glActiveTexture(GL11.GL_TEXTURE0);
				ObjModel.gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
						GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				ObjModel.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				ObjModel.gl.glEnable(GL11.GL_TEXTURE_2D);
				// Второй слой текстурирования
				ObjModel.gl.glActiveTexture(GL11.GL_TEXTURE1);
				ObjModel.gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
						GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
				ObjModel.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				ObjModel.gl.glEnable(GL11.GL_TEXTURE_2D);
				// Задаем прозрачность
				ObjModel.gl.glColor4f(ObjModel.alpha,
						ObjModel.alpha, ObjModel.alpha, ObjModel.alpha);
				// Режимы смешивания слоев текстурирования
				ObjModel.gl.glActiveTexture(GL11.GL_TEXTURE1);
				ObjModel.gl.glTexEnvi(GL11.GL_TEXTURE_ENV,
						GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
				ObjModel.gl.glActiveTexture(GL11.GL_TEXTURE0);
				ObjModel.gl.glTexEnvi(GL11.GL_TEXTURE_ENV,
						GL11.GL_COMBINE_RGB, GL10.GL_TEXTURE);

			// Each pointer is captured from the buffer bound at that moment, so every bind must
			// come before its pointer call.
			ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
			ObjModel.gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
			ObjModel.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
			ObjModel.gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);
			ObjModel.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER,
					indexBuffer); // Работаем с массивом индексов которые
									// задают порядок соединения точек
			ObjModel.gl.glDrawElements(GL11.GL_TRIANGLES, indexCount,
					GL11.GL_UNSIGNED_SHORT, 0);
			// Заканчиваем перемещатъ и крутитъ
			gl.glPopMatrix();
		}
	}

	public static void setMode(int mode) {
		ObjModel.mode = mode;
		switch (1) {
			case 0:
				modeName = "0";
				break;
			default:
				break;
		}
	}
}
