/*
 * Batches textured quads in native code and draws them in one flush per run of quads sharing a
 * texture. flush binds that texture, passes its size, unbinds vertex buffers and resets the matrix
 * before drawing.
 */
package platforms.Android.tools;

import platforms.Android.GLContext;

public class BatchPainter {

	static {
		System.loadLibrary("glutils");
	}

	/**
	 * Read from native code during class initialization, which works because the static block
	 * above has already loaded the library.
	 */
	public final static int MAX_QUADS = jniGetMaxQuads();

	private int quadCount = 0;
	Texture currentTexture;

	public native void glProjectionChanged();

	public native void setTextureSize(int width, int height);

	private native void jniFlushGeometry();

	private native void jniDraw(float posX, float posY, float posZ,
			float width, float height, short u0, short v0, short u1,
			short v1, float degrees, int flipFlags);

	private static native int jniGetMaxQuads();

	public void flush() {
		if (quadCount == 0) {
			return;
		}

		// bind the texture
		currentTexture.bind();
		setTextureSize(currentTexture.width, currentTexture.height);

		// unbind vertex buffers and reset the matrix
		VertexBuffer.unbindAll();
		GLContext.gl.glLoadIdentity();

		jniFlushGeometry();
		quadCount = 0;
	}

	public void drawQuad(Texture tex, float posX, float posY, float posZ,
			float width, float height, short u0, short v0, short u1,
			short v1, float degrees, int flipFlags) {

		if (currentTexture != tex) {
			flush();
		}

		// Set only after the flush above, so quads queued earlier are drawn with the texture they
		// were queued with.
		currentTexture = tex;

		jniDraw(posX, posY, posZ, width, height, u0, v0, u1, v1,
				degrees, flipFlags);
		++quadCount;

		if (quadCount == MAX_QUADS) {
			flush();
		}
	}
}
