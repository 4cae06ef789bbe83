package standins;

import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import platforms.Android.GLContext;
import platforms.Android.tools.BatchPainter;
import platforms.render.ResourceManager;

/**
 * STAND-IN (tests only, not shipped): EGL for machines without one. Under Robolectric
 * javax.microedition.khronos.egl cannot load (its EGLImpl is native), so this shadow takes the
 * place of GLContext's EGL steps: attach makes a StubGL current, present shows nothing and
 * succeeds, detach and release let it go. Counts presented frames.
 */
@Implements(GLContext.class)
public class ShadowGLContext
{
	public static int framesPresented;

	@Resetter
	public static void reset()
	{
		framesPresented = 0;
	}

	@Implementation
	protected static boolean attach(SurfaceHolder holder)
	{
		if (GLContext.gl == null)
		{
			GLContext.gl = GLContext.gl10 = GLContext.gl11 = StubGL.create();
			if (GLContext.batch == null)
				GLContext.batch = new BatchPainter();
		}
		return true;
	}

	@Implementation
	protected static boolean present()
	{
		framesPresented++;
		return true;
	}

	@Implementation
	protected static void detach()
	{
	}

	@Implementation
	protected static void release()
	{
		GLContext.gl = GLContext.gl10 = GLContext.gl11 = null;
		ResourceManager.invalidateImages();
	}
}
