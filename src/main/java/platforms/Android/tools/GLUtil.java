/*
 * GL helpers: one clears the pending GL error, the other reports, computed once per process,
 * whether the renderer string names the software renderer.
 */
package platforms.Android.tools;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.GLContext;

public class GLUtil
{
	public static void logGlError(String message)
	{
		// The error code is read and discarded, which clears the pending GL error flag.
		GLContext.gl11.glGetError();
	}
	
	private static boolean initialized = false;
	private static boolean isSoftware = false;
	private static Boolean softwareOverride = null;
	public static boolean isSoftwareRenderer()
	{
		if (GLContext.gl10 == null)
			throw new RuntimeException("Fatal Error: Attempted to use isSoftwareRenderer() before initializing GLGraphicsEx.GL!");
		
		if (!initialized)
		{			
			isSoftware = GLContext.gl10.glGetString(GL10.GL_RENDERER).contains("PixelFlinger");
			initialized = true;
		}
		
		return isSoftware;
	}
	
}
