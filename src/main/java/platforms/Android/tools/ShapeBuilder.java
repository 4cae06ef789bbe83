/*
 * Gathers vertices in a growable float array; build() then copies them into native-order direct
 * buffers and hands a GLShape the primitive mode and the sequential indices 0..n-1.
 */
package platforms.Android.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Collects x, y, z vertices for one GLShape; build() gives the shape with native-order buffers and
 * indices 0..n-1.
 */
public class ShapeBuilder
{
	private final int primitiveMode;
	/**
	 * Three floats per vertex, with starting room for 16 vertices.
	 */
	private float[] vertices = new float[3 * 16];
	private int count = 0;

	public ShapeBuilder(int primitiveMode)
	{
		this.primitiveMode = primitiveMode;
	}

	public void addVertex(float x, float y, float z)
	{
		// Doubles the array when the next triple does not fit; for example, the 17th vertex grows
		// it from 48 to 96 floats.
		if (3 * count + 3 > vertices.length)
		{
			float[] grown = new float[vertices.length * 2];
			System.arraycopy(vertices, 0, grown, 0, 3 * count);
			vertices = grown;
		}
		vertices[3 * count] = x;
		vertices[3 * count + 1] = y;
		vertices[3 * count + 2] = z;
		count++;
	}

	public GLShape build()
	{
		// Four bytes per float; flip readies each buffer to be read from position 0.
		FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(3 * count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertices, 0, 3 * count);
		vertexBuffer.flip();
		ShortBuffer indexBuffer = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int i = 0; i < count; i++)
			indexBuffer.put((short)i);
		indexBuffer.flip();
		GLShape shape = new GLShape(primitiveMode);
		shape.setBuffers(vertexBuffer, indexBuffer);
		return shape;
	}
}
