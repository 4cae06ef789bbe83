/*
 * Builds and draws 2D outlines and filled shapes (ovals, rectangles, rounded rectangles) with
 * OpenGL ES 1.1. The static factories produce vertices through ShapeBuilder, with addArc laying
 * points along elliptical arcs, and the two rounded-rect factories memoize their results in
 * bounded caches keyed by a hash of their six float arguments. Drawing an instance takes
 * setBuffers(), uploadBuffers(), beginDraw(), then draw() or drawElements(), then unbindBuffers();
 * dispose() frees the buffer objects.
 */
package platforms.Android.tools;

import app.cache.Trig;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.GLContext;

public class GLShape
{
	private int primitiveMode;
	private FloatBuffer  vertexBuffer;
	private ShortBuffer indexBuffer;
	private int indexCount;
	private int color;
	private float alpha, red, green, blue;
	private VertexBuffer vertexBufferObject;
	private VertexBuffer indexBufferObject;
	
	public GLShape(int primitiveType)
	{
		this.primitiveMode = primitiveType;
	}
	
	public static GLShape createOval(float x, float y, float width, float height)
	{
		ShapeBuilder builder = new ShapeBuilder(GL11.GL_LINE_LOOP);
		// 24 segments of 15 degrees; addArc emits 25 points, the last repeating the first, and the
		// line loop closes the ring.
		addArc(24, width / 2.0f, height / 2.0f, x + width / 2.0f, y + height / 2.0f, 0, 360, builder);
		return builder.build();
	}
	
	public static GLShape createRoundRect(float x, float y, float width, float height, float arcWidth, float arcHeight)
	{
		int key = roundRectKey(x, y, width, height, arcWidth, arcHeight);
		GLShape result = (GLShape)roundRectCache.get(key);
		if (result == null)
		{
			// When a corner radius reaches half the width or height the corners meet, so a pill or
			// circle is built instead; e.g. width 40 with arcWidth 20 takes this path.
			boolean arcFilledRect = (arcWidth * 2 >= width || arcHeight * 2 >= height);
			if (arcFilledRect)
			{
				result = createRoundedRectFilled(x, y, width, height);	
			}
			else
			{
				ShapeBuilder builder = new ShapeBuilder(GL11.GL_TRIANGLE_FAN);
				int pointCount = 6;
				// The fan is centred on the middle of the rectangle; each corner adds 7 points (6
				// segments of 15 degrees), starting on the left edge at 180 degrees.
				builder.addVertex(x + width / 2, y + height / 2, 0);		
				addArc(pointCount, arcWidth, arcHeight, x + arcWidth, y + arcHeight, 180, 270, builder);
				addArc(pointCount, arcWidth, arcHeight, x + width - arcWidth, y + arcHeight, 270, 360, builder);
				addArc(pointCount, arcWidth, arcHeight, x + width - arcWidth, y + height - arcHeight, 0, 90, builder);
				addArc(pointCount, arcWidth, arcHeight, x + arcWidth, y + height - arcHeight, 90, 180, builder);
				// Repeats the first arc point, the 180-degree point of the first corner, so the
				// fan closes.
				builder.addVertex(x, y + arcHeight, 0);
				result = builder.build();
			}
			
			roundRectCache.put(key, result);
		}
		
		return result;
	}
	
	public static GLShape createRect(int x, int y, int width, int height, boolean filled)
	{
		int type = filled ? GL11.GL_TRIANGLE_FAN : GL11.GL_LINE_LOOP;
		ShapeBuilder builder = new ShapeBuilder(type);
		
		builder.addVertex(x, y, 0);
		builder.addVertex(x + width, y, 0);
		builder.addVertex(x + width, y + height, 0);
		builder.addVertex(x, y + height, 0);
		
		return builder.build();
	}
	
	public static void clearCaches()
	{
		shapeCache.clear();
		roundRectCache.clear();
	}
	
	private static void addArc(int pointCount, float rx, float ry, float x, float y, int angleStart, int angleEnd, ShapeBuilder builder)
	{
		// The span is divided in whole degrees before conversion, so steps are exact only when
		// pointCount divides it; every call here does, as 90/6, 180/12 and 360/24 all give 15.
		float deltaA = (float)Math.toRadians((angleEnd - angleStart) / pointCount);
		float a = (float)Math.toRadians(angleStart);
		
		// Runs pointCount + 1 times so both end angles are emitted; e.g. 180 to 270 with 6 steps
		// gives 7 points at 180, 195 and so on up to 270.
		for ( int i = 0; i <= pointCount; i++, a += deltaA )
		{
			double cos = Math.cos(a);
			double sin = Math.sin(a);
		    float px = x + (float)(rx * cos);
		    float py = y + (float)(ry * sin);
		    
		    builder.addVertex(px, py, 0);
		}
	}
	
	public static GLShape createFilledEllipse(float x, float y,	float width, float height)
	{		
		// 360 / 24.0f gives a 15-degree step; after the centre vertex the loop emits rim points at
		// 0 through 345 degrees.
		float pointCount = 24;
		float deltaA = (float)Math.toRadians(360 / pointCount);
		float a = 0;
		ShapeBuilder builder = new ShapeBuilder(GL11.GL_TRIANGLE_FAN);
		
		float xc = x + width / 2;
		float yc = y + height / 2;
		
		builder.addVertex(xc, yc, 0);
		
		for ( int i = 0; i < pointCount; i++, a += deltaA )
		{
			double cos = Math.cos(a);
			double sin = Math.sin(a);
		    float px = xc + (float)(width * cos / 2);
		    float py = yc + (float)(height * sin / 2);
		    
		    builder.addVertex(px, py, 0);
		}
		
		// Repeats the 0-degree rim point so the last triangle of the fan meets the first.
		builder.addVertex(x + width, yc, 0);
		
		return builder.build();
	}
	
	public static GLShape createRoundRectOutline(float x, float y,
			float width, float height, float arcWidth, float arcHeight)
	{
		int key = roundRectKey(x, y, width, height, arcWidth, arcHeight);
		// Uses shapeCache, not roundRectCache: outline and filled shapes with equal arguments get
		// equal keys, so they are kept in separate caches.
		GLShape result = (GLShape)shapeCache.get(key);
		if (result == null)
		{
			boolean arcFilledRect = (arcWidth * 2 >= width || arcHeight * 2 >= height);
			if (arcFilledRect)
			{
				result = createRoundedRect(x, y, width, height);	
			}
			else
			{
				ShapeBuilder builder = new ShapeBuilder(GL11.GL_LINE_LOOP);						
				addArc(6, arcWidth, arcHeight, x + arcWidth, y + arcHeight, 180, 270, builder);
				addArc(6, arcWidth, arcHeight, x + width - arcWidth, y + arcHeight, 270, 360, builder);
				addArc(6, arcWidth, arcHeight, x + width - arcWidth, y + height - arcHeight, 0, 90, builder);
				addArc(6, arcWidth, arcHeight, x + arcWidth, y + height - arcHeight, 90, 180, builder);
				result = builder.build();
			}
			
			shapeCache.put(key, result);
		}
		
		return result;
	}
	
	private static int roundRectKey(float x, float y, float width,float height, float arcWidth, float arcHeight)
	{
		// Hashes the exact bit patterns, so 0.0f and -0.0f, or values that differ only in the last
		// bit, give different keys.
		int hash = Trig.hashInt(Float.floatToIntBits(x));
		hash = Trig.fnvHash(hash, Float.floatToIntBits(y));
		hash = Trig.fnvHash(hash, Float.floatToIntBits(width));
		hash = Trig.fnvHash(hash, Float.floatToIntBits(height));
		hash = Trig.fnvHash(hash, Float.floatToIntBits(arcWidth));
		hash = Trig.fnvHash(hash, Float.floatToIntBits(arcHeight));
		
		return hash;
	}

	private static BoundedCache shapeCache = new BoundedCache(new ThrottleListener()); 
	private static BoundedCache roundRectCache = new BoundedCache(new ThrottleListener());;
	
	private static GLShape createRoundedRect(float x, float y,
			float width, float height)
	{
		GLShape result;
		if (width == height)
			result = createOval(x, y, width, height);					
		else
		{					
			ShapeBuilder builder = new ShapeBuilder(GL11.GL_LINE_LOOP);
			// A wider shape gets semicircles of radius height/2 at both ends; e.g. width 100 and
			// height 40 centre them at x+20 and x+80, 13 points each, and the loop draws the
			// straight edges between them.
			if (width > height)
			{
				addArc(12, height / 2, height / 2, height / 2 + x, height / 2 + y, 90, 270, builder);
				addArc(12, height / 2, height / 2, x + width - height / 2, height / 2 + y, 270, 450, builder);
			}
			else
			{
				addArc(12, width / 2, width / 2, width / 2 + x, width / 2 + y, 180, 360, builder);
				addArc(12, width / 2, width / 2, width / 2 + x, y + height - width / 2, 0, 180, builder);
			}
			
			result = builder.build();
		}
		return result;
	}
	
	private static GLShape createRoundedRectFilled(float x, float y,
			float width, float height)
	{
		GLShape result;
		if (width == height)
			result = createFilledEllipse(x, y, width, height);
		else
		{
			ShapeBuilder builder = new ShapeBuilder(GL11.GL_TRIANGLE_FAN);			
			builder.addVertex(x + width / 2, y + height / 2, 0);
			if (width > height)
			{
				addArc(12, height / 2, height / 2, height / 2 + x, height / 2 + y, 90, 270, builder);
				addArc(12, height / 2, height / 2, x + width - height / 2, height / 2 + y, 270, 450, builder);
				// Repeats the 90-degree start point of the left arc, (x + height/2, y + height),
				// to close the fan.
				builder.addVertex(height / 2 + x, y + height, 0);
			}
			else
			{
				addArc(12, width / 2, width / 2, width / 2 + x, width / 2 + y, 180, 360, builder);
				addArc(12, width / 2, width / 2, width / 2 + x, y + height - width / 2, 0, 180, builder);
				// Repeats the 180-degree start point of the top arc, (x, y + width/2), to close
				// the fan.
				builder.addVertex(x, width / 2 + y, 0);
			}
			result = builder.build();
		}
		return result;
	}
	
	public void setColor(int color)
	{
		this.color = color;
		// Unpacks an ARGB int into 0..1 channels; e.g. 0x80FF0000 gives alpha 128/255, about
		// 0.502, red 1, green 0 and blue 0. The 0xFF mask drops the sign bits the shift carries
		// in.
		this.alpha = ((color >> 24) & 0xFF) / 255.0f;
		this.red = ((color >> 16) & 0xFF) / 255.0f;
		this.green = ((color >> 8) & 0xFF) / 255.0f;
		this.blue = (color & 0xFF) / 255.0f;
	}

	public void setBuffers(FloatBuffer vertexBuffer,
			ShortBuffer indexBuffer)
	{
		this.vertexBuffer = vertexBuffer;
		this.indexBuffer = indexBuffer;
		// indexCount comes from limit(), so the index buffer must have its limit set to the number
		// of indices before it is passed in.
		this.indexCount = indexBuffer.limit();
	}
	
	public void uploadBuffers()
	{
		// Each buffer object is created only while its field is null, so buffers set after an
		// upload are not sent until dispose() has cleared the fields.
		if (vertexBufferObject == null)
		{
			vertexBufferObject = VertexBuffer.create(vertexBuffer);
		}
		if (indexBufferObject == null)
		{
			indexBufferObject = VertexBuffer.create(indexBuffer);
		}
	}
	
	public void drawElements(int primitive)
	{		
		GL11 gl = GLContext.gl11;
		
		// Offset 0 reads from the bound vertex buffer object, so buffers must be bound first (see
		// beginDraw).
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		GLUtil.logGlError("GLShape::draw()");
		
		gl.glColor4f(red, green, blue, 1);
		
		// Draws indexCount unsigned-short indices starting at offset 0 of the bound index buffer
		// object.
		gl.glDrawElements(primitive, indexCount, GL11.GL_UNSIGNED_SHORT, 0);
		
		GLUtil.logGlError("GLShape::draw()");
	}
	
	public void draw()
	{	
		drawElements(primitiveMode);
	}
	

	public void beginDraw()
	{
		// Pending batched drawing is flushed before the shared GL state below is changed.
		GLContext.batch.flush();
		
		GL11 gl = GLContext.gl11;
		
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		gl.glDisable(GL11.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		// Both buffer objects come from uploadBuffers(), which must run before beginDraw().
		vertexBufferObject.bind();
		indexBufferObject.bind();		
	}
	
	public void unbindBuffers()
	{
		// Undoes the bindings and vertex array state set in beginDraw.
		vertexBufferObject.unbind();
		indexBufferObject.unbind();
		
		GL11 gl = GLContext.gl11;
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}

	public void dispose() {
		// Fields are nulled after freeing, so a second dispose() does nothing more and a later
		// uploadBuffers() creates new objects.
		if (vertexBufferObject != null)
		{
			vertexBufferObject.dispose();
			vertexBufferObject = null;
		}
		if (indexBufferObject != null)
		{
			indexBufferObject.dispose();
			indexBufferObject = null;
		}
	}
}
