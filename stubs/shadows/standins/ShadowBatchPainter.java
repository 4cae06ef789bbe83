package standins;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import platforms.Android.tools.BatchPainter;

/**
 * STAND-IN (tests only, not shipped): the batching half of the native library glutils, which the
 * machines lack. Quads are queued and counted, and a flush "draws" them by adding them to
 * quadsDrawn (and their texture to texturesDrawn); nothing reaches the screen.
 */
@Implements(BatchPainter.class)
public class ShadowBatchPainter
{
	public static final int MAX_QUADS = 256;
	public static int quadsDrawn;
	public static int flushes;
	public static final Set<Object> texturesDrawn = Collections.synchronizedSet(new HashSet<Object>());
	private int queued;
	@RealObject
	private BatchPainter real;

	@Resetter
	public static void reset()
	{
		quadsDrawn = 0;
		flushes = 0;
		texturesDrawn.clear();
	}

	@Implementation
	protected static int jniGetMaxQuads()
	{
		return MAX_QUADS;
	}

	@Implementation
	protected void jniDraw(float posX, float posY, float posZ, float width, float height, short u0, short v0,
			short u1, short v1, float degrees, int flipFlags)
	{
		queued++;
	}

	@Implementation
	protected void jniFlushGeometry()
	{
		quadsDrawn += queued;
		flushes++;
		texturesDrawn.add(ReflectionHelpers.getField(real, "currentTexture"));
		queued = 0;
	}

	@Implementation
	protected void setTextureSize(int width, int height)
	{
	}

	@Implementation
	protected void glProjectionChanged()
	{
	}
}
