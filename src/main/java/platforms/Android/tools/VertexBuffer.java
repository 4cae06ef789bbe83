/*
 * Wraps an OpenGL ES 1.1 buffer object holding vertex or index data, which is uploaded once at
 * creation. Static fields record which buffer is bound to each of the two targets, so bind skips
 * redundant calls and unbindAll only issues calls for targets that hold a buffer. These records
 * match GL state as long as binds of these targets go through this class.
 */
package platforms.Android.tools;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import platforms.Android.GLContext;

public class VertexBuffer {

	private int bufferName;
	private int usage = 0;
	private int target;
	
	/**
	 * Scratch array shared by all instances, used to pass a single buffer name to glGenBuffers and
	 * glDeleteBuffers.
	 */
	private static int[] tempNames = new int[1];
	private static VertexBuffer boundArrayBuffer = null;
	private static VertexBuffer boundIndexBuffer = null;

	private VertexBuffer(int target, Buffer data, int bufSize) {
		javax.microedition.khronos.opengles.GL11 gl = GLContext.gl11;
		
		this.target = target;
		gl.glGenBuffers(1, tempNames, 0);
		bufferName = tempNames[0];
		
		assert bufferName != 0;
		
		// Binding comes first because glBufferData fills whichever buffer is bound to the target;
		// afterwards the new buffer stays bound and recorded.
		VertexBuffer.bind(this.target, this);
		gl.glBufferData(this.target, bufSize, data, javax.microedition.khronos.opengles.GL11.GL_STATIC_DRAW);
		GLUtil.logGlError("VBO::VBO()");
	}

	/**
	 * Creates a new buffer and sets its contents with the given data.
	 */
	public static VertexBuffer create(FloatBuffer data) {
		// The byte size is the remaining element count times 4 for floats, e.g. 12 floats give 48
		// bytes; the short version below uses 2 bytes per element.
		int bufSize = data.remaining() * 4;
		return new VertexBuffer(javax.microedition.khronos.opengles.GL11.GL_ARRAY_BUFFER, data, bufSize);
	}
	
	/**
	 * Creates a new buffer and sets its contents with the given data.
	 */
	public static VertexBuffer create(ShortBuffer data) {
		int bufSize = data.remaining() * 2;
		return new VertexBuffer(javax.microedition.khronos.opengles.GL11.GL_ELEMENT_ARRAY_BUFFER, data, bufSize);
	}
	
	private static void bind(int target, VertexBuffer buffer) {
		javax.microedition.khronos.opengles.GL11 gl = GLContext.gl11;

		if (buffer != null) {
			gl.glBindBuffer(target, buffer.bufferName);
			GLUtil.logGlError("VBO::bindBuffer()");
		} else {
			gl.glBindBuffer(target, 0);
			GLUtil.logGlError("VBO::bindBuffer()");
		}
		
		if (target == javax.microedition.khronos.opengles.GL11.GL_ARRAY_BUFFER) {
			boundArrayBuffer = buffer;
		} else if (target == javax.microedition.khronos.opengles.GL11.GL_ELEMENT_ARRAY_BUFFER) {
			boundIndexBuffer = buffer;
		}
	}
	
	public static void unbindAll() {
		if (boundArrayBuffer != null) {
			bind(javax.microedition.khronos.opengles.GL11.GL_ARRAY_BUFFER, null);
		}
		if (boundIndexBuffer != null) {
			bind(javax.microedition.khronos.opengles.GL11.GL_ELEMENT_ARRAY_BUFFER, null);
		}
	}
	
	public void sync() {
	}
	
	public void unbind() {
		bind(target, null);
	}
	
	public void bind() {
		javax.microedition.khronos.opengles.GL11 gl = GLContext.gl11;
		
		if (target == javax.microedition.khronos.opengles.GL11.GL_ARRAY_BUFFER &&
			boundArrayBuffer != this) {
			bind(target, this);
		} else if (target == javax.microedition.khronos.opengles.GL11.GL_ELEMENT_ARRAY_BUFFER &&
			boundIndexBuffer != this) {
			bind(target, this);
		}
	}
	
	public void dispose() {
		javax.microedition.khronos.opengles.GL11 gl = GLContext.gl11;
		bind(target, null);
	    // The name is deleted only on a hardware renderer and only once, because it is set to 0
	    // afterwards, so a second dispose skips the delete.
	    if (!GLUtil.isSoftwareRenderer() && bufferName != 0) {
	        tempNames[0] = bufferName;
	        gl.glDeleteBuffers(1, tempNames, 0);
	    }
	    bufferName = 0;
	}

}
