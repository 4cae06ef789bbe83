package platforms.Android;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import platforms.Android.tools.BatchPainter;
import platforms.render.ResourceManager;

/**
 * The OpenGL ES 1.1 context of the game thread, set up through EGL on the Canvas's surface by
 * SurfaceRenderer: gl, gl10 and gl11 are the same GL11 object while a context is current; batch is
 * the shared quad batcher.
 */
public class GLContext
{
	public static GL11 gl;
	public static GL11 gl10;
	public static GL11 gl11;
	public static BatchPainter batch;
	private static Boolean drawTexture;

	private static EGL10 egl;
	private static EGLDisplay display;
	private static EGLConfig config;
	private static EGLContext context;
	private static EGLSurface surface;

	public static boolean isDrawTextureSupported()
	{
		if (drawTexture == null)
		{
			// With no GL yet this caches false until attach clears the cache.
			String extensions = gl10 != null ? gl10.glGetString(GL10.GL_EXTENSIONS) : null;
			drawTexture = Boolean.valueOf(extensions != null && extensions.contains("GL_OES_draw_texture"));
		}
		return drawTexture.booleanValue();
	}

	/**
	 * Makes a context (once) and a window surface on the holder (when there is none) and makes
	 * them current on this thread; false if that cannot be done now.
	 */
	static boolean attach(SurfaceHolder holder)
	{
		if (context == null)
		{
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			// A 5-6-5 RGB config with no other attributes.
			int[] attributes = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (egl.eglChooseConfig(display, attributes, configs, 1, count) && count[0] > 0)
			{
				config = configs[0];
				context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
			}
			// On failure the display is terminated and context stays null, so the next attach
			// starts over.
			if (context == null || context == EGL10.EGL_NO_CONTEXT)
			{
				context = null;
				egl.eglTerminate(display);
				return false;
			}
		}
		if (surface == null)
		{
			surface = egl.eglCreateWindowSurface(display, config, holder, null);
			// A failed surface keeps the context; only the surface is retried.
			if (surface == null || surface == EGL10.EGL_NO_SURFACE)
			{
				surface = null;
				return false;
			}
			if (!egl.eglMakeCurrent(display, surface, surface, context))
			{
				detach();
				return false;
			}
			// The extension check is repeated for this context; the batcher survives across
			// contexts.
			gl = gl10 = gl11 = (GL11) context.getGL();
			drawTexture = null;
			if (batch == null)
				batch = new BatchPainter();
		}
		return true;
	}

	/**
	 * Shows the frame; false if the surface or the context is gone, which is then let go.
	 */
	static boolean present()
	{
		if (egl.eglSwapBuffers(display, surface))
			return true;
		// A lost context frees everything; any other failure lets only the surface go.
		if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
			release();
		else
			detach();
		return false;
	}

	/** Lets the window surface go; the context and its textures stay. */
	static void detach()
	{
		if (surface != null)
		{
			// Unbinds before destroying, so the surface is not current when it is destroyed.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, surface);
			surface = null;
		}
	}

	/** Lets the surface and the context go; textures are uploaded again when next bound. */
	static void release()
	{
		// The cached shapes' buffer objects go with the context.
		if (gl != null)
			platforms.Android.tools.GLShape.clearCaches();
		detach();
		if (context != null)
		{
			egl.eglDestroyContext(display, context);
			egl.eglTerminate(display);
			context = null;
		}
		gl = gl10 = gl11 = null;
		// Images are flagged for upload again, since their textures went with the context.
		ResourceManager.invalidateImages();
	}
}
