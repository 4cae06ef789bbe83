package platforms.Android;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import platforms.Android.tools.BatchPainter;

/**
 * The current OpenGL ES 1.1 context of the game thread, filled by SurfaceRenderer once EGL is
 * current: gl, gl10 and gl11 are the same GL11 object; batch is the shared quad batcher.
 */
public class GLContext
{
	public static GL11 gl;
	public static GL11 gl10;
	public static GL11 gl11;
	public static BatchPainter batch;
	private static Boolean drawTexture;

	static void set(GL11 current)
	{
		gl = gl10 = gl11 = current;
		drawTexture = null;
		if (batch == null)
			batch = new BatchPainter();
	}

	public static boolean isDrawTextureSupported()
	{
		if (drawTexture == null)
		{
			String extensions = gl10 != null ? gl10.glGetString(GL10.GL_EXTENSIONS) : null;
			drawTexture = Boolean.valueOf(extensions != null && extensions.contains("GL_OES_draw_texture"));
		}
		return drawTexture.booleanValue();
	}
}
