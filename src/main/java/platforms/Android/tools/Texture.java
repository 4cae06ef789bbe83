/*
 * Wraps one OpenGL ES texture whose pixels come either from an asset path or from a Bitmap given
 * by the caller. Construction decodes only the image bounds; the GL texture is generated and
 * filled on the first bind(), which also skips redundant binds through the static boundTexture.
 * invalidate() forgets the id so the next bind() uploads again, dispose() deletes it and forbids
 * further loads, and uploads add width times height to ResourceManager.memoryUsed while both
 * release paths subtract it.
 */
package platforms.Android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import platforms.Android.GLContext;
import platforms.Android.SolonGame;
import platforms.render.ResourceManager;

public class Texture
{
	/**
	 * Scratch arrays shared by every texture for the texture-name and crop-rectangle calls.
	 */
	private static int[] nameBuffer = new int[1];
	private static int[] cropRect = new int[4];
	private static Texture boundTexture;
	private int glId = -1;
	private Bitmap bitmap = null;
	public final int width;
	public final int height;
	private static BitmapFactory.Options boundsOptions;
	private static BitmapFactory.Options bitmapOptions;
	private static final byte[] tempStorage = new byte[16384];
	private final String path;
	private boolean disposed;
	
	private Texture(String path) throws IOException
	{
		if (boundsOptions == null)
		{
			boundsOptions = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
			boundsOptions.inJustDecodeBounds = true;
			boundsOptions.inTempStorage = tempStorage;
		}
		
		InputStream is = SolonGame.openAsset(path);
		
		BitmapFactory.decodeStream(is, null, boundsOptions);
		is.close();
		this.width = boundsOptions.outWidth;
		this.height = boundsOptions.outHeight;
		this.path = path;
		this.disposed = false;
	}
	
	private Texture(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.path = null;
		this.disposed = false;
	}

	public static Texture fromBitmap(Bitmap bitmap)
	{
		return new Texture(bitmap);
	}

	public static Texture fromFile(String path) throws IOException
	{
		return new Texture(path);
	}
	
	private void load()
	{
		if (disposed)
			throw new RuntimeException("load() was called on a disposed texture! (" + path + ")");
		
		GL10 gl10 = GLContext.gl10;
		
		gl10.glGenTextures(1, nameBuffer, 0);
		this.glId =  nameBuffer[0];
		
		gl10.glBindTexture(GL10.GL_TEXTURE_2D,  this.glId);
		
		gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// set the texture wrapping parameters
		gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
				
		gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		
		// uploadBitmap is static and shared; when there is no caller bitmap, the lines after
		// runWithMemory expect it to have been set.
		this.uploadBitmap = this.bitmap;
        if (uploadBitmap == null)
        {
        	// The memory figure is in pixels, e.g. 256 by 128 gives 32768.
        	int memoryUsed = width * height;
        	ResourceManager.runWithMemory("Texture.getBitmap()", memoryUsed, new BackgroundLoader(this), false);
        }
        ResourceManager.memoryUsed += uploadBitmap.getWidth() * uploadBitmap.getHeight();
        
        // Reading the error first clears any earlier error, so the check below sees only the
        // upload's.
        gl10.glGetError();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.uploadBitmap, 0);
        int error = gl10.glGetError();
        if (error != 0)
    		throw new RuntimeException("Unable to load texture " + path + " (" + android.opengl.GLU.gluErrorString(error) + ")");
        
        // Only a bitmap decoded here is recycled; a caller's bitmap is kept so a reload after
        // invalidate() can upload it again.
        if (bitmap == null)
        {
        	this.uploadBitmap.recycle();
        	this.uploadBitmap = null;
        }

        if (GLContext.isDrawTextureSupported())
		{
			// The crop starts at row height with a negative height, so glDrawTex output is flipped
			// vertically to match GL's bottom-up rows.
			cropRect[0] = 0;
			cropRect[1] = height;
			cropRect[2] = width;
			cropRect[3] = -height;
			((GL11)gl10).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
		}	
	}

	static Bitmap uploadBitmap = null;
	
	public void bind()
	{
		if (glId == -1)
		{
			load();
			// load() bound the new id directly, so boundTexture is reset to make the check below
			// record this texture as bound.
			boundTexture = null;
		}
		if (boundTexture != this && glId != -1)
		{
			GLContext.gl10.glBindTexture(GL10.GL_TEXTURE_2D, glId);
			boundTexture = this;
		}
	}
	
	public void invalidate()
	{
		// Drops the id without deleting it, for use when the GL context and its textures are
		// already gone. Memory is given back only for an uploaded texture, as in dispose().
		if (glId != -1)
	        ResourceManager.memoryUsed -= width * height;
		glId = -1;
		boundTexture = null;
	}
	
	public Bitmap decodeBitmap() throws IOException {
		if (bitmapOptions == null)
		{
			bitmapOptions = new BitmapFactory.Options();
			// Shares the static 16 KB temp buffer with boundsOptions.
			bitmapOptions.inTempStorage = tempStorage;
		}
		
		Bitmap loadedBitmap = null;
		InputStream is = SolonGame.openAsset(path);
		
		loadedBitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
		is.close();

		return loadedBitmap;
	}
	
	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}
	
	public void dispose()
	{
		GL10 gl10 = GLContext.gl10;
				
		if (path != null)
		{
		}
		ResourceManager.untrackImage(this);
		
		if (glId != -1)
		{
			nameBuffer[0] = glId;
			gl10.glDeleteTextures(1, nameBuffer, 0);
			glId = -1;
			boundTexture = null;
	        ResourceManager.memoryUsed -= width * height;
		}
		// A later bind() that reaches load() on this texture throws.
		disposed = true;
	}
}
