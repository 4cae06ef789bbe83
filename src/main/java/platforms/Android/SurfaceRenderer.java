package platforms.Android;

import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import platforms.Android.tools.GLShape;
import platforms.Android.tools.ShapeBuilder;
import platforms.Android.tools.Texture;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

/**
 * The CanvasGraphics of the game: OpenGL ES 1.1 through EGL on the Canvas's surface. The game
 * thread makes the context current in attachSurface, draws, and presents in showFrame(); the UI
 * thread only reports the surface and sizes, which the game thread applies at its next attach.
 * Drawing is in the coordinates given to setViewPort, scaled evenly to fill the surface.
 */
public class SurfaceRenderer extends CanvasGraphics
{
	/**
	 * The single renderer, made on the first getInstance call.
	 */
	private static SurfaceRenderer instance;

	public int targetWidth, targetHeight;

	private boolean attached;
	private GL11 gl;

	private boolean surfaceAvailable;
	private boolean started;
	private boolean destroyRequested;
	/**
	 * Starts true so that the first attach sets up the projection even if no size or viewport was
	 * ever reported.
	 */
	private boolean projectionDirty = true;
	private int surfaceWidth, surfaceHeight;
	private int viewX, viewY, viewWidth, viewHeight;
	/** Surface pixels per drawing unit, and the drawing size that covers the surface. */
	private float scale = 1;
	private int width, height;
	private int frameCount;
	/**
	 * Plain 0xRRGGBB. The setters never store any alpha bits.
	 */
	private int color = 0xFFFFFF;

	/**
	 * Built lazily in the current context and dropped whenever the context changes, so they never
	 * outlive their GL objects.
	 */
	private GLShape unitFilledRect, unitRect, unitFilledEllipse, unitEllipse, unitLine;

	private SurfaceRenderer()
	{
	}

	/**
	 * The one renderer; the fonts are made with it, as the game's screens need them before the
	 * first frame.
	 */
	public static synchronized SurfaceRenderer getInstance()
	{
		// The fonts are created only if nothing else created them first.
		if (instance == null)
		{
			instance = new SurfaceRenderer();
			if (TextRenderer.renderers == null)
				TextRenderer.createAll();
		}
		return instance;
	}

	// ---- life cycle (UI thread) ----

	public synchronized void onSurfaceAvailable()
	{
		surfaceAvailable = true;
	}

	public synchronized void onSurfaceLost()
	{
		surfaceAvailable = false;
	}

	public synchronized void setSurfaceSize(int width, int height)
	{
		// Only recorded here. The game thread applies it at its next attachSurface.
		surfaceWidth = width;
		surfaceHeight = height;
		projectionDirty = true;
	}

	public synchronized void setViewPort(int x, int y, int width, int height)
	{
		// A width or height of 0 means the target size, or the surface size before start(), is
		// used instead.
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		projectionDirty = true;
	}

	/**
	 * The game's size is known (targetWidth/Height); drawing may begin.
	 */
	public synchronized void start()
	{
		started = true;
		projectionDirty = true;
	}

	/**
	 * Unlike start(), this leaves the projection as it is.
	 */
	public synchronized void resume()
	{
		started = true;
	}

	/**
	 * The EGL context and surface are let go by the game thread at its next attach; the textures
	 * are then uploaded again when next drawn.
	 */
	public synchronized void destroy()
	{
		destroyRequested = true;
	}

	public synchronized boolean isReady()
	{
		return attached && surfaceAvailable;
	}

	// ---- game thread ----

	/**
	 * Sets up EGL on the holder's surface when there is none, makes it current on this thread and
	 * applies a changed size.
	 */
	public synchronized void attachSurface(SurfaceHolder holder)
	{
		// The old context is released before anything else, so this same call can attach a fresh
		// one.
		if (destroyRequested)
		{
			releaseContext();
			destroyRequested = false;
		}
		if (!surfaceAvailable)
		{
			// The context is only detached, not released, so it can be made current again when the
			// surface returns.
			if (attached)
				GLContext.detach();
			attached = false;
			return;
		}
		if (!attached)
		{
			// No size yet (a holder without a frame): surfaceChanged brings it.
			if (surfaceWidth == 0 && holder.getSurfaceFrame() == null)
				return;
			// On failure attached stays false, and the next call tries again.
			if (!GLContext.attach(holder))
				return;
			attached = true;
			// A width of 0 means setSurfaceSize has not been called yet. The check above ensures
			// the frame is not null here.
			if (surfaceWidth == 0)
			{
				surfaceWidth = holder.getSurfaceFrame().width();
				surfaceHeight = holder.getSurfaceFrame().height();
			}
			projectionDirty = true;
		}
		// A different GLContext.gl means the context was recreated and needs its state set up
		// again.
		if (projectionDirty || gl != GLContext.gl)
			applyProjection();
	}

	private void releaseContext()
	{
		GLContext.release();
		attached = false;
		gl = null;
		// These shapes belonged to the released context. They are rebuilt when next drawn.
		unitFilledRect = unitRect = unitFilledEllipse = unitEllipse = unitLine = null;
	}

	private void applyProjection()
	{
		if (gl != GLContext.gl)
		{
			// A new context: its state is set up once.
			gl = GLContext.gl;
			// The cached unit shapes belong to the old context.
			unitFilledRect = unitRect = unitFilledEllipse = unitEllipse = unitLine = null;
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDisable(GL10.GL_DITHER);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
		// The viewport size wins. Next comes the target size once started, and otherwise the
		// surface size, which gives a scale of 1.
		int w = viewWidth > 0 ? viewWidth : (started && targetWidth > 0 ? targetWidth : surfaceWidth);
		int h = viewHeight > 0 ? viewHeight : (started && targetHeight > 0 ? targetHeight : surfaceHeight);
		// Uniform scale so that the whole drawing size fits. Example: a 1280x720 surface with a
		// 640x480 view gives min(2, 1.5) = 1.5, so width 853 and height 480.
		scale = (w > 0 && h > 0) ? Math.min((float) surfaceWidth / w, (float) surfaceHeight / h) : 1;
		// Keeps a zero-sized surface from giving a zero scale, which would make the divisions
		// below fail.
		if (scale <= 0)
			scale = 1;
		width = (int) (surfaceWidth / scale);
		height = (int) (surfaceHeight / scale);
		gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Bottom and top are swapped so that y grows downwards from viewY.
		gl.glOrthof(viewX, viewX + width, viewY + height, viewY, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GLContext.batch.glProjectionChanged();
		projectionDirty = false;
		// Resets the clip to the whole drawing area. With gl set, this also flushes the batch.
		setClip(viewX, viewY, width, height);
	}

	/**
	 * Presents the frame drawn since the last call.
	 */
	public synchronized void showFrame()
	{
		// While detached, a frame is dropped and frameCount does not advance.
		if (!attached)
			return;
		// Queued quads must reach the surface before it is presented.
		GLContext.batch.flush();
		if (!GLContext.present())
		{
			// Attached again, with a new context if it was lost, at the next attachSurface.
			attached = false;
			return;
		}
		// Counts only frames that were actually presented.
		frameCount++;
	}

	// ---- CanvasGraphics ----

	public void setColor(int rgb)
	{
		// Any alpha or higher bits are dropped.
		color = rgb & 0xFFFFFF;
	}

	public int getColor()
	{
		return color;
	}

	public void setColorComponents(int red, int green, int blue)
	{
		color = (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getFrameCount()
	{
		return frameCount;
	}

	public int getColorDepth()
	{
		return 16;
	}

	public int getTextSize()
	{
		// Needs TextRenderer.renderers, which getInstance creates.
		return TextRenderer.renderers[0].getLineHeight();
	}

	public void setClip(int x, int y, int w, int h)
	{
		// The clip edges are kept even without a context. Right and bottom are exclusive.
		clipLeft = x;
		clipTop = y;
		clipRight = x + w;
		clipBottom = y + h;
		if (gl == null)
			return;
		// Queued quads are drawn under the clip they were queued with.
		GLContext.batch.flush();
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		// Converts drawing units to surface pixels, with GL's scissor origin at the bottom left.
		// Example: scale 2, viewY 0, height 480, clip y 100, h 50 gives bottom (480 - 150) * 2 =
		// 660.
		int left = Math.round((x - viewX) * scale);
		int bottom = Math.round((viewY + height - (y + h)) * scale);
		gl.glScissor(left, bottom, Math.max(0, Math.round(w * scale)), Math.max(0, Math.round(h * scale)));
	}

	public void clipRect(int x, int y, int w, int h)
	{
		// Intersects with the current clip. A clip with no overlap becomes 0 by 0.
		int left = Math.max(x, clipLeft);
		int top = Math.max(y, clipTop);
		int right = Math.min(x + w, clipRight);
		int bottom = Math.min(y + h, clipBottom);
		setClip(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	public void clipRectTransformed(int x, int y, int w, int h, int degrees, int alpha)
	{
		// A scissor box cannot turn, so the clip is the rectangle as if unrotated.
		clipRect(x, y, w, h);
	}

	/**
	 * Loads the 2x3 matrix for the shapes drawn after it; sprites and text load their own.
	 */
	public void setTransform(int m00, int m01, int m10, int m11, int m02, int m12)
	{
		if (gl == null)
			return;
		// Queued quads must be drawn under the matrix that was current when they were queued.
		GLContext.batch.flush();
		// glLoadMatrixf takes column-major order: columns (m00, m10), (m01, m11), z, then the
		// translation (m02, m12).
		gl.glLoadMatrixf(new float[] { m00, m10, 0, 0, m01, m11, 0, 0, 0, 0, 1, 0, m02, m12, 0, 1 }, 0);
	}

	public void fillRect(int x, int y, int w, int h)
	{
		if (unitFilledRect == null && gl != null)
			unitFilledRect = GLShape.createRect(0, 0, 1, 1, true);
		drawUnitShape(unitFilledRect, x, y, w, h, 0);
	}

	public void drawRect(int x, int y, int w, int h)
	{
		if (unitRect == null && gl != null)
			unitRect = GLShape.createRect(0, 0, 1, 1, false);
		drawUnitShape(unitRect, x, y, w, h, 0);
	}

	public void drawTransformedRect(int x, int y, int w, int h, int degrees, int alpha)
	{
		if (unitRect == null && gl != null)
			unitRect = GLShape.createRect(0, 0, 1, 1, false);
		drawUnitShape(unitRect, x, y, w, h, degrees);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		if (unitLine == null && gl != null)
		{
			ShapeBuilder builder = new ShapeBuilder(GL10.GL_LINES);
			builder.addVertex(0, 0, 0);
			builder.addVertex(1, 1, 0);
			unitLine = builder.build();
		}
		// The unit line runs from (0,0) to (1,1). Scaling by dx, dy turns it into the segment, and
		// negative deltas work too.
		drawUnitShape(unitLine, x1, y1, x2 - x1, y2 - y1, 0);
	}

	public void drawLineTransformed(int x1, int y1, int x2, int y2, int degrees, int alpha)
	{
		// Degrees and alpha are not applied to lines.
		drawLine(x1, y1, x2, y2);
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		// A full turn or more uses the cached ellipse. Partial arcs are built on every call and
		// disposed after drawing.
		if (Math.abs(arcAngle) >= 360)
		{
			if (unitFilledEllipse == null && gl != null)
				unitFilledEllipse = GLShape.createFilledEllipse(0, 0, 1, 1);
			drawUnitShape(unitFilledEllipse, x, y, w, h, 0);
		}
		else
			drawArcShape(GL10.GL_TRIANGLE_FAN, x, y, w, h, startAngle, arcAngle);
	}

	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		if (Math.abs(arcAngle) >= 360)
		{
			if (unitEllipse == null && gl != null)
				unitEllipse = GLShape.createOval(0, 0, 1, 1);
			drawUnitShape(unitEllipse, x, y, w, h, 0);
		}
		else
			drawArcShape(GL10.GL_LINE_STRIP, x, y, w, h, startAngle, arcAngle);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		if (gl != null)
			drawShape(GLShape.createRoundRect(x, y, w, h, arcWidth / 2f, arcHeight / 2f), false);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		if (gl != null)
			drawShape(GLShape.createRoundRectOutline(x, y, w, h, arcWidth / 2f, arcHeight / 2f), false);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		if (gl == null)
			return;
		ShapeBuilder builder = new ShapeBuilder(GL10.GL_TRIANGLES);
		builder.addVertex(x1, y1, 0);
		builder.addVertex(x2, y2, 0);
		builder.addVertex(x3, y3, 0);
		drawShape(builder.build(), true);
	}

	/**
	 * Image key id of the "images" dir, placed by a J2ME anchor (1 h-centre, 2 v-centre, 8 right,
	 * 0x20 bottom; default top left).
	 */
	public void drawImage(int id, int x, int y, int anchor)
	{
		drawImageTransformed(id, x, y, anchor, 0, 255);
	}

	public void drawImageTransformed(int id, int x, int y, int anchor, int degrees, int alpha)
	{
		if (gl == null)
			return;
		Texture texture = ResourceManager.getImage(id, "images", true);
		if (texture == null)
			return;
		int w = texture.getWidth();
		int h = texture.getHeight();
		// Right (8) wins over horizontal centre (1), and bottom (0x20) over vertical centre (2).
		// Example: w 40 with anchor 1 gives x - 20.
		if ((anchor & 8) != 0)
			x -= w;
		else if ((anchor & 1) != 0)
			x -= w / 2;
		if ((anchor & 0x20) != 0)
			y -= h;
		else if ((anchor & 2) != 0)
			y -= h / 2;
		// Sprites are queued under the identity modelview. The texture range 0..0x4000 covers the
		// whole image.
		gl.glLoadIdentity();
		GLContext.batch.drawQuad(texture, x, y, 0, w, h, (short) 0, (short) 0, (short) 0x4000, (short) 0x4000, degrees, 0);
		// Released at once. releaseImage keeps the texture cached at count 0, so the queued quad
		// can still use it.
		ResourceManager.releaseImage(id);
	}

	private void drawArcShape(int mode, int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		if (gl == null)
			return;
		ShapeBuilder builder = new ShapeBuilder(mode);
		float cx = x + w / 2f, cy = y + h / 2f;
		if (mode == GL10.GL_TRIANGLE_FAN)
			builder.addVertex(cx, cy, 0);
		// One segment per 15 degrees, at least 1. Example: a 90-degree arc gives 6 segments, so 7
		// points on the curve.
		int steps = Math.max(1, Math.abs(arcAngle) / 15);
		for (int i = 0; i <= steps; i++)
		{
			// Screen y grows downwards, so counter-clockwise angles go up.
			double a = Math.toRadians(startAngle + (double) arcAngle * i / steps);
			builder.addVertex(cx + (float) (w / 2.0 * Math.cos(a)), cy - (float) (h / 2.0 * Math.sin(a)), 0);
		}
		drawShape(builder.build(), true);
	}

	/**
	 * Draws a shape built in the unit square over the box x, y, w, h, turned by degrees about its
	 * centre.
	 */
	private void drawUnitShape(GLShape shape, int x, int y, int w, int h, int degrees)
	{
		if (gl == null)
			return;
		shape.setColor(color);
		shape.uploadBuffers();
		shape.beginDraw();
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Turns about the box centre, then moves back by half the size so that the unit shape's
		// corner lands on the box corner.
		if (degrees != 0)
		{
			gl.glTranslatef(x + w / 2f, y + h / 2f, 0);
			gl.glRotatef(degrees, 0, 0, 1);
			gl.glTranslatef(-w / 2f, -h / 2f, 0);
		}
		else
			gl.glTranslatef(x, y, 0);
		gl.glScalef(w, h, 1);
		shape.draw();
		gl.glPopMatrix();
		shape.unbindBuffers();
		// GL_TEXTURE_2D is turned on again, as applyProjection set it for sprites and text.
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Callers check gl first. The shape is in drawing coordinates, so it is drawn under the
	 * identity modelview. A shape drawn once is disposed.
	 */
	private void drawShape(GLShape shape, boolean once)
	{
		shape.setColor(color);
		shape.uploadBuffers();
		shape.beginDraw();
		gl.glLoadIdentity();
		shape.draw();
		shape.unbindBuffers();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		if (once)
			shape.dispose();
	}
}
